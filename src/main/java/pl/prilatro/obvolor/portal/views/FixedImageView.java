/*
 * Image view that ignores its parent's size limits and always takes the cover width and height
 * reported by the hosting MainActivity, with carbon's in and out transitions turned off.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

import carbon.animation.AnimUtils;
import carbon.widget.ImageView;

import pl.prilatro.obvolor.portal.activities.MainActivity;

public class FixedImageView extends ImageView {

	public FixedImageView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOutAnimation(AnimUtils.Style.None);
		setInAnimation(AnimUtils.Style.None);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int finalWidth;
		int finalHeight;

		// The view's context must itself be a MainActivity, or this cast throws
		// ClassCastException.
		MainActivity activity = (MainActivity) getContext();
		finalWidth = activity.getCoverWidth();
		finalHeight = activity.getCoverHeight();

		// EXACTLY with the activity's numbers means the incoming measure specs have no effect.
		super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
	}

}
