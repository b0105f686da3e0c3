/* Stand-in for the RenderScript support library (android.support.v8.renderscript, not served
 * by any registry): only create(Context), which the app calls to see that RenderScript can be
 * set up, and destroy(), which releases it; no scripts run. */
package android.support.v8.renderscript;

import android.content.Context;

public class RenderScript {

    private RenderScript() {
    }

    public static RenderScript create(Context context) {
        return new RenderScript();
    }

    public void destroy() {
    }
}
