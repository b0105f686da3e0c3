/* Stand-in for Carbon's carbon.widget.TextView (Carbon is not served by any registry):
 * the framework TextView, keeping the show/hide animation styles it is given. */
package carbon.widget;

import android.content.Context;
import android.util.AttributeSet;

import carbon.animation.AnimUtils;

public class TextView extends android.widget.TextView {

    private AnimUtils.Style inAnimation = AnimUtils.Style.None;
    private AnimUtils.Style outAnimation = AnimUtils.Style.None;

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInAnimation(AnimUtils.Style style) {
        inAnimation = style;
    }

    public void setOutAnimation(AnimUtils.Style style) {
        outAnimation = style;
    }
}
