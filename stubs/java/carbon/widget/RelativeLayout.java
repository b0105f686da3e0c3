/* Stand-in for Carbon's carbon.widget.RelativeLayout (Carbon is not served by any registry):
 * the framework RelativeLayout, usable from layouts. */
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RelativeLayout extends android.widget.RelativeLayout {

    public RelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
