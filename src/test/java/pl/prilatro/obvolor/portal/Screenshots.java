/*
 * Draws an activity's decor view into an ARGB_8888 bitmap and can write it out as a PNG.
 */
package pl.prilatro.obvolor.portal;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws an activity's window (decor view) into a bitmap; needs @GraphicsMode(NATIVE). */
public final class Screenshots {
    private Screenshots() {}

    public static Bitmap capture(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // The size comes from the decor's laid-out width and height; before layout these are 0 and
        // createBitmap throws.
        Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bmp));
        return bmp;
    }

    public static File save(Activity activity, File out) throws IOException {
        // getAbsoluteFile gives a bare relative name a parent to create.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream fos = new FileOutputStream(out)) {
            capture(activity).compress(Bitmap.CompressFormat.PNG, 100, fos);
        }
        return out;
    }
}
