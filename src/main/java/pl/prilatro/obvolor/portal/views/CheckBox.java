/*
 * A carbon check box tinted from the checkbox colour state list; while marked inactive,
 * performClick reports the click as unhandled.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

import pl.prilatro.obvolor.portal.R;

public class CheckBox extends carbon.widget.CheckBox {

    public void setInactive(boolean inactive) {
        this.inactive = inactive;
    }

    private boolean inactive;


    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        setTint(getResources().getColorStateList(R.color.checkbox_color));
    }

    @Override
    public boolean performClick() {
        // Returning before super means the parent's click handling does not run while inactive.
        if (inactive) {
            return false;
        }
        return super.performClick();
    }
}
