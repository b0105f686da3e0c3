/*
 * Image view whose height is derived from the width given by its parent using the fixed ratio AR,
 * with carbon's transitions turned off.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;

import carbon.animation.AnimUtils;
import carbon.widget.ImageView;

import timber.log.Timber;

public class MovieCoverView extends ImageView {

	/**
	 * Width divided by height; the height is computed as width / AR.
	 */
	public static final float AR = 0.6972973F;

	public MovieCoverView(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOutAnimation(AnimUtils.Style.None);
		setInAnimation(AnimUtils.Style.None);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int finalWidth;
		int finalHeight;

		// Only the size is read and the mode is ignored, so an UNSPECIFIED spec of size 0 yields a
		// 0 by 0 view.
		finalWidth = MeasureSpec.getSize(widthMeasureSpec);
		// The cast truncates: a width of 300 gives 300 / 0.6972973 ≈ 430.23, so the height is 430.
		finalHeight = (int) (finalWidth / AR);
		Timber.i("ON MEASURE: finalWidth=" + finalWidth + ", finalHeight=" + finalHeight);

		super.onMeasure(MeasureSpec.makeMeasureSpec(finalWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(finalHeight, MeasureSpec.EXACTLY));
	}

}
