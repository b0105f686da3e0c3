/*
 * FrameLayout that reports whether it can scroll horizontally from two flags, both true by
 * default. Any parent that consults canScrollHorizontally on its children then treats this view as
 * consuming the swipe in the allowed directions.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class PagerSwipeItemFrameLayout extends FrameLayout {

	private boolean canSwipeLeft = true;
	private boolean canSwipeRight = true;

	public PagerSwipeItemFrameLayout(final Context context) {
		super(context);
	}

	public PagerSwipeItemFrameLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public PagerSwipeItemFrameLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCanSwipeLeft(final boolean canSwipeLeft) {
		this.canSwipeLeft = canSwipeLeft;
	}

	public void setCanSwipeRight(final boolean canSwipeRight) {
		this.canSwipeRight = canSwipeRight;
	}

	@Override
	public boolean canScrollHorizontally(final int direction) {
		// && binds tighter than ||. A positive direction is governed by canSwipeLeft and a
		// negative one by canSwipeRight, while 0 always gives false. For example, with
		// canSwipeLeft false: direction 1 gives false and -1 gives true.
		return canSwipeLeft && direction > 0 || canSwipeRight && direction < 0;
	}
}
