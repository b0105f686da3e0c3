/* Stand-in for Carbon's carbon.widget.LinearLayout (Carbon is not served by any registry):
 * the framework LinearLayout, usable from layouts. */
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

public class LinearLayout extends android.widget.LinearLayout {

    public LinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
