/* Stand-in for Carbon's carbon.widget.CheckBox (Carbon is not served by any registry):
 * the appcompat CheckBox; setTint colours the box, setCheckedImmediate checks it without
 * the transition animation. */
package carbon.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.support.v4.widget.CompoundButtonCompat;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

public class CheckBox extends AppCompatCheckBox {

    public CheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTint(ColorStateList list) {
        CompoundButtonCompat.setButtonTintList(this, list);
    }

    public void setCheckedImmediate(boolean checked) {
        setChecked(checked);
        jumpDrawablesToCurrentState();
    }
}
