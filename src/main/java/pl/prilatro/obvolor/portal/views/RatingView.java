/*
 * Shows an integer rating as text and hides itself when there is nothing to show.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import carbon.widget.TextView;

/**
 * Shows a numeric rating. A missing or non-positive rating hides the view.
 */
public class RatingView extends TextView {

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRating(Integer rating) {
        // Example: null, 0 and -3 all hide the view through GONE, while 7 shows "7".
        if (rating == null || rating <= 0) {
            hide();
            return;
        }
        // Visibility is restored here because an earlier call may have hidden the view.
        setText("" + rating);
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
