package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Carbon progress bar used for download and watching progress.
 */
public class ProgressBar extends carbon.widget.ProgressBar {

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
