/* Stand-in for Carbon's carbon.widget.ImageView (Carbon is not served by any registry):
 * the framework ImageView; setTint colours the image (following the view's state for a
 * ColorStateList), and the show/hide animation styles given are kept. */
package carbon.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.util.AttributeSet;

import carbon.animation.AnimUtils;

public class ImageView extends android.widget.ImageView {

    private ColorStateList tint;
    private AnimUtils.Style inAnimation = AnimUtils.Style.None;
    private AnimUtils.Style outAnimation = AnimUtils.Style.None;

    public ImageView(Context context) {
        super(context);
    }

    public ImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTint(int color) {
        setTint(ColorStateList.valueOf(color));
    }

    public void setTint(ColorStateList list) {
        tint = list;
        applyTint();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        applyTint();
    }

    private void applyTint() {
        if (tint != null) {
            setColorFilter(tint.getColorForState(getDrawableState(), tint.getDefaultColor()), PorterDuff.Mode.SRC_IN);
        }
    }

    public void setInAnimation(AnimUtils.Style style) {
        inAnimation = style;
    }

    public void setOutAnimation(AnimUtils.Style style) {
        outAnimation = style;
    }
}
