/*
 * Static helpers that turn objects into debugging or transport text: JSON through either a
 * pretty-printing or a compact Gson, a key-by-key dump of a Bundle, URL encoding and fixed date
 * formats. wrap and unwrap round-trip a Tracking through the compact JSON form.
 */
package pl.prilatro.obvolor.portal.utils;

import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import pl.prilatro.obvolor.portal.models.Tracking;

public class ToStringHelper {
    private static final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private static final Gson gsonShort = new GsonBuilder().create();
    static final SimpleDateFormat hour = new SimpleDateFormat("HH:mm");
    static final SimpleDateFormat dayAndHourDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");


    public static Gson getGson() {
        return gson;
    }

    /**
     * A null source gives the four-character text "null", not a null reference.
     */
    public synchronized static String toJson(Object src) {
        return src == null ? "null" : gson.toJson(src);
    }

    public synchronized static String toJsonShort(Object src) {
        return src == null ? "null" : gsonShort.toJson(src);
    }

    /**
     * Writes one "key: name -> value" line per entry, each ending in a newline. A null bundle
     * returns null and an empty one returns "".
     */
    public static String toString(Bundle extras) {
        if (extras == null) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        for (String key : extras.keySet()) {
            sb.append("key: ").append(key).append(" -> ").append(extras.get(key)).append('\n');
        }

        return sb.toString();
    }

    /**
     * UTF-8 is always supported, so the checked exception is rethrown unchecked rather than
     * declared.
     */
    public static String urlEncode(String rtspUrl) {
        try {
            return URLEncoder.encode(rtspUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }

    }

    public static String formatSinceTillTime(Date since, Date till) {
        return hour.format(since) + " - " + hour.format(till);
    }

    public static String formatDateAndTime(Date since) {
        return dayAndHourDateFormat.format(since);
    }

    public static String formatDateAndPeriod(Date since, Date till) {
        return dayAndHourDateFormat.format(since) + " - " + hour.format(till);
    }

    public static String wrap(Tracking t) {
        return gsonShort.toJson(t);
    }

    public static Tracking unwrap(String s) {
        return gsonShort.fromJson(s, Tracking.class);
    }
}
