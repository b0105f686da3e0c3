/*
 * Groups static helpers for device identity, the soft keyboard, screen orientation, connectivity
 * and platform icons. The device id is read from Settings.Secure.ANDROID_ID and can be hashed to
 * lowercase hex MD5. The orientation helpers lock the activity to its current orientation,
 * including the reversed variants, or release it back to the user setting. setupPlatforms and
 * setPlatformIcon work together to fill a row of icon views from a Platforms list.
 */
package pl.prilatro.obvolor.portal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.zplesac.connectionbuddy.ConnectionBuddy;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.Platform;
import pl.prilatro.obvolor.portal.models.Platforms;

import timber.log.Timber;

public class AndroidUtils {

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceIdMd5(Context context) {
        return md5(getDeviceId(context));
    }

    /**
     * Hashes the bytes of s in the platform default charset and returns 32 lowercase hex
     * characters, two per byte. If MD5 is unavailable, it returns an empty string.
     */
    public static final String md5(final String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF stops negative bytes from sign-extending, and short results
                // are padded. For example, byte 10 gives a, padded to 0a, and byte -1 gives ff.
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }


    /**
     * Asks for the keyboard 150 ms later, from a runnable posted to the view, and swallows any
     * failure.
     */
    public static void showKeyboard(final EditText text) {
        text.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                    // ignore
                }
            }
        }, 150);
    }

    public static void hideKeyboard(View view) {
        // Null views are logged and skipped.
        if (view == null) {
            Timber.i("Hide keyboard for: " + view);
            return;
        }
        try {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } catch (Exception e) {
            // ignore
        }
    }

    public static void lockOrientationLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    public static void lockOrientationPortrait(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    /**
     * Maps the rotation and current orientation to a fixed request. Rotation 0 or 90 keeps plain
     * portrait or landscape, and rotation 180 or 270 picks the reversed form; for example,
     * rotation 270 while in landscape locks REVERSE_LANDSCAPE. Any other orientation value leaves
     * the request unchanged.
     */
    public static void lockOrientation(Activity activity) {
        int oldOrientation = activity.getResources().getConfiguration().orientation;
        int rotation = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRotation();
        if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) && oldOrientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) && oldOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else if ((rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) && oldOrientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
        } else if ((rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) && oldOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        }
    }

    /**
     * USER hands rotation back to the sensor and the user's rotation setting.
     */
    public static void unlockOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
    }

    public static boolean isNetworkAvailable(Context ctx) {
        // Reads current connectivity from ConnectionBuddy's shared instance.
        return ConnectionBuddy.getInstance().hasNetworkConnection();
    }

    /**
     * Hides the whole holder for an empty list. Otherwise it makes every slot invisible while
     * keeping its space, then fills slots from the left in list order. With three slots and two
     * platforms, the third slot stays invisible; with four slots, a fifth platform gets no child
     * and setPlatformIcon skips it.
     */
    public static void setupPlatforms(Platforms platforms, ViewGroup platformsHolder, View holderView) {
        if (platforms.isEmpty()) {
            holderView.setVisibility(View.GONE);
        } else {
            int iconIndex = 0;
            holderView.setVisibility(View.VISIBLE);
            for (int i = 0; i < platformsHolder.getChildCount(); i++) {
                platformsHolder.getChildAt(i).setVisibility(View.INVISIBLE);
            }
            for (Platform p : platforms) {
                ImageView icon = (ImageView) platformsHolder.getChildAt(iconIndex);
                setPlatformIcon(p, icon);
                iconIndex++;
            }
        }
    }

    /**
     * An unknown platform name sets its slot to GONE, unlike unused slots, which stay INVISIBLE.
     */
    private static void setPlatformIcon(Platform platform, ImageView imageView) {
        if (imageView == null) {
            return;
        }
        imageView.setVisibility(View.VISIBLE);
        switch (platform.getName()) {
            case "ANDROID":
                imageView.setImageResource(R.drawable.ic_platform_android);
                break;
            case "IOS":
                imageView.setImageResource(R.drawable.ic_platform_ios);
                break;
            case "BROWSER":
                imageView.setImageResource(R.drawable.ic_platform_web);
                break;
            case "SAMSUNG_STV":
                imageView.setImageResource(R.drawable.ic_platform_smarttv);
                break;
            default:
                imageView.setVisibility(View.GONE);
        }
    }
}
