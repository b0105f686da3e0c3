/*
 * Turns dates, durations, prices and type codes into the Polish display text shown across the app,
 * as one shared bean. The context and the strike-through color are injected before setup runs, and
 * setup builds the three "available" formatters; until then get, formatAvailableDate and the live
 * branch of dateHoursAndTitle cannot work. The price methods all go through one private formatter
 * that reads a format string resource. The discount variants wrap its output in spans that mark
 * only the old price.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StrikethroughSpan;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.res.ColorRes;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Recording;

@EBean(scope = EBean.Scope.Singleton)
public class Strings {
    private final SimpleDateFormat hourMin = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat fullDateAndTime = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
    private final SimpleDateFormat fullDateAndTimeNoSec = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    private final SimpleDateFormat hourAndMinutes = new SimpleDateFormat("HH:mm");
    private final SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Left null until setup runs after injection.
     */
    SimpleDateFormat availableFormatIn;
    SimpleDateFormat availableFormatOut;
    SimpleDateFormat availableFormatOutFull;
    @RootContext
    protected Context context;
    /**
     * Color applied to the struck-out old price in both discount layouts.
     */
    @ColorRes(R.color.odl_price)
    protected int strikethColor;

    /**
     * Null-safe comparison: two nulls are equal, and a null never equals a non-null value. It
     * relies on a.equals(b), so a String and a StringBuilder holding the same text are not equal.
     */
    public static boolean equals(CharSequence a, CharSequence b) {
        return a == null ? b == null : a.equals(b);
    }

    @AfterInject
    protected void setup() {
        availableFormatIn = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        availableFormatOut = new SimpleDateFormat("dd.MM HH:mm");
        availableFormatOutFull = new SimpleDateFormat("dd.MM.yyyy HH:mm");
    }

    public String get(int res) {
        return context.getString(res);
    }

    /**
     * Drops the year when the date falls in the current calendar year, so this year's dates give
     * dd.MM HH:mm and other years give dd.MM.yyyy HH:mm. A null date yields null rather than an
     * empty string.
     */
    public String formatAvailableDate(Date date) {
        if (date == null) {
            return null;
        }

        Date now = new Date();
        if (date.getYear() == (now.getYear())) {
            return availableFormatOut.format(date);

        }

        return availableFormatOutFull.format(date);
    }

    public String formatDuration(int minutes) {
        return String.format("%d minut", minutes);
    }

    /**
     * Splits the seconds into whole days, leftover hours and leftover minutes, and drops the
     * remaining seconds. Example: 90061 gives 1 day, 25-24=1 hour and 1501-25*60=1 minute, so the
     * result is "pozostało: 1 dni 1 godz. 1 min. ". Hours are printed whenever days are non-zero,
     * even when the hour count is 0. A value under 60 yields only the prefix, a negative value
     * yields "", and the result keeps a trailing space.
     */
    public String formatLongDuration(int seconds) {
        if (seconds < 0) {
            return "";
        }

        log("CONVERT: " + seconds);

        int dd = (int) TimeUnit.SECONDS.toDays(seconds);
        long hh = TimeUnit.SECONDS.toHours(seconds) - (dd * 24);
        long mm = TimeUnit.SECONDS.toMinutes(seconds) - (TimeUnit.SECONDS.toHours(seconds) * 60);
        TimeUnit.SECONDS.toSeconds(seconds);
        TimeUnit.SECONDS.toMinutes(seconds);


        StringBuilder sb = new StringBuilder(32);
        sb.append("pozostało: ");
        if (dd != 0) {
            sb.append(dd).append(" dni ");
        }
        if (dd != 0 || hh != 0) {
            sb.append(hh);
            sb.append(" godz. ");
        }
        if (mm != 0) {
            sb.append(mm);
            sb.append(" min. ");
        }

        log("Conv result: " + sb.toString());

        return sb.toString();
    }

    private void log(String s) {
    }

    /**
     * Clock-style length: 3725 gives ss=5, mm=62%60=2 and hh=1, so "1:02:05". Under an hour the
     * hour field is left out, so 125 gives "2:05".
     */
    public String formatDurationFromSeconds(int seconds) {
        int ss = seconds % 60;
        int mm = seconds / 60 % 60;
        int hh = seconds / 3600;
        if (hh > 0) {
            return String.format("%d:%02d:%02d", hh, mm, ss);
        }

        return String.format("%d:%02d", mm, ss);
    }

    //prices helpers
    public String formatPrice(int price) {
        return formatPrice(price, true);
    }

    /**
     * Prices arrive in hundredths, so 1999 is formatted as 19.99. Every '.' in the whole formatted
     * text, including any in the resource pattern's fixed text, is then turned into ','.
     */
    private String formatPrice(int price, boolean includeCurrency) {
        return String.format(get(includeCurrency ? R.string.price_format : R.string.price_format_no_currency), price / 100.0).replace('.', ',');
    }

    /**
     * Trims, then upper-cases the first character and lower-cases the rest using the default
     * locale, so "  aBC " becomes "Abc". Null comes back as null, and a blank string comes back as
     * "".
     */
    public String toFirstLetterUpperCase(String name) {
        if (name == null) {
            return name;
        } else {
            String trimmed = name.trim();
            if (trimmed.length() == 1) {
                return trimmed.toUpperCase();
            } else if (trimmed.length() >= 2) {
                String s = trimmed.substring(0, 1).toUpperCase();
                s += trimmed.substring(1).toLowerCase();

                return s;
            }

            return trimmed;
        }
    }

    /**
     * Removes the platform name from the model in its given, lower-case and upper-case spellings,
     * then trims. Both arguments must be non-null.
     */
    public String formatModel(String deviceModel_, String platformName_) {
        return deviceModel_.replace(platformName_, "").replace(platformName_.toLowerCase(), "").replace(platformName_.toUpperCase(), "").trim();
    }

    /**
     * Maps type codes to display labels and folds SERIAL and VOD_SERIAL together. Unknown codes
     * give "", and a null code throws NullPointerException from the string switch.
     */
    public String mapTypeName(String name) {
        switch (name) {
            case "VOD":
                return "VOD";
            case "SERIAL":
            case "VOD_SERIAL":
                return "SERIAL";
            case "LIVE":
                return "TV";
            case "PACKET":
                return "PAKIET";
        }

        return "";
    }

    public String formatFullDate(Date availability) {
        return availability == null ? "" : fullDateAndTimeNoSec.format(availability);
    }

    public String formatFullDateWithSec(Date date) {
        return date == null ? "" : fullDateAndTime.format(date);
    }

    public String formatFullDateNoSec(Date availability) {
        return availability == null ? "" : fullDateAndTimeNoSec.format(availability);
    }

    public CharSequence formatPrice(int price, Integer discountPrice) {
        return formatPrice(price, discountPrice, true);
    }

    /**
     * Without a discount this is just the plain price. With one, the text is "old new", and both
     * spans cover only characters 0 to oldPrice.length(), so the space and the new price stay
     * unstyled.
     */
    private CharSequence formatPrice(int price, Integer discountPrice, boolean includeCurrency) {
        if (discountPrice == null) {
            return formatPrice(price, includeCurrency);
        } else {
            String oldPrice = formatPrice(price, includeCurrency);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(oldPrice + " " + formatPrice(discountPrice, includeCurrency));
            spannableStringBuilder.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(strikethColor), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spannableStringBuilder;
        }
    }

    /**
     * A missing discount, or one equal to the price, is shown as the plain price prefixed with
     * "cena od: ". The Integer is unboxed for the equality test, so values are compared, not
     * references.
     */
    public CharSequence formatPriceLong(int price, Integer discountPrice) {
        if (discountPrice == null || discountPrice == price) {
            return "cena od: " + formatPriceLong(price, discountPrice, true);
        }

        return formatPriceLong(price, discountPrice, true);
    }

    /**
     * The newline at the start of newPrice puts the old and the new price on separate lines. Only
     * the old-price part is struck, shrunk to 95% size and colored.
     */
    private CharSequence formatPriceLong(int price, Integer discountPrice, boolean includeCurrency) {
        if (discountPrice == null || discountPrice == price) {
            return formatPrice(price, includeCurrency);
        } else {
            String oldPrice = "stara cena: " + formatPrice(price, includeCurrency);
            String newPrice = "\ncena od: " + formatPrice(discountPrice, includeCurrency);
            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(oldPrice + " " + newPrice);
            spannableStringBuilder.setSpan(new StrikethroughSpan(), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new RelativeSizeSpan(0.95f), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableStringBuilder.setSpan(new ForegroundColorSpan(strikethColor), 0, oldPrice.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

            return spannableStringBuilder;
        }
    }

    public CharSequence formatPriceNoCurrency(int price, Integer discountPrice) {
        return formatPrice(price, discountPrice, false);
    }

    /**
     * Example: 135 and 600 minutes give "Wykorzystano 2h15m z 10h".
     */
    public String formatRecStats(int minutesWatched, int totalMins) {
        return "Wykorzystano " + formatHM(minutesWatched) + " z " +
                formatHM(totalMins);
    }

    /**
     * Gives whole hours plus leftover minutes, leaving the minutes out when they are zero: 135
     * gives "2h15m", 120 gives "2h" and 0 gives "0h".
     */
    private String formatHM(int mins) {
        int hh = mins / 60;
        int remaining = mins % 60;

        return remaining > 0 ? (hh + "h" + remaining + "m") : (hh + "h");
    }

    /**
     * The end shows only its hour and minute, so a period crossing midnight shows no end date. A
     * null start gives "", and a null end leaves just the start.
     */
    public String formatDateAndTimePeriod(Date since, Date till) {
        if (since == null) {
            return "";
        }
        String s = fullDateAndTimeNoSec.format(since);
        if (till != null) {
            s += " - " + hourAndMinutes.format(till);
        }
        return s;
    }

    public CharSequence formatAvailTime(int days) {
        return days + " h";
    }

    public CharSequence formatPriceNoCurrency(int price) {
        return formatPriceNoCurrency(price, null);
    }

    public String formatTime(Date date) {
        if (date == null) {
            return null;
        } else {
            return hourAndMinutes.format(date);
        }
    }

    /**
     * Both ends are needed; if either one is null, the whole range is "".
     */
    public String formatHoursMinRange(Date since, Date till) {
        if (since == null || till == null) {
            return "";
        } else {
            return hourMin.format(since) + " - " + hourMin.format(till);
        }
    }

    /**
     * A program with null times still gets a result, and the empty range leaves a leading space
     * before the title.
     */
    public String timeRangeAndTitle(EpgProgram program) {
        if (program == null) {
            return null;
        } else {
            return formatHoursMinRange(program.getSince(), program.getTill()) + " " + program.getTitle();
        }
    }

    /**
     * With includeLive, the start gets its full date and the live item's title leads the text, so
     * getLive() must not return null. Otherwise only the hour range and the name are shown.
     */
    public String dateHoursAndTitle(Recording recording, boolean includeLive) {
        if (recording == null) {
            return null;
        } else {
            if (includeLive) {
                return recording.getLive().getTitle() + ": " + availableFormatOutFull.format(recording.getSince()) + " - " + hourMin.format(recording.getTill()) + " " + recording.getName();
            }
            return formatHoursMinRange(recording.getSince(), recording.getTill()) + " " + recording.getName();
        }
    }

    /**
     * Returns null for a null date, while the full-date formatters above return "".
     */
    public String formatDate(Date date) {
        return date == null ? null : ymd.format(date);
    }
}
