/* Stand-in for Carbon's carbon.widget.ProgressBar (Carbon is not served by any registry):
 * a view that draws a bar filled to the progress given with setProgress(float) (0..1), or,
 * when the layout sets android:indeterminate="true", a turning arc. setTint sets the colour
 * it draws in (the theme's accent colour until then); the show/hide animation styles given
 * are kept. */
package carbon.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import carbon.animation.AnimUtils;

public class ProgressBar extends View {

    private final boolean indeterminate;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arc = new RectF();
    private float progress;
    private AnimUtils.Style inAnimation = AnimUtils.Style.None;
    private AnimUtils.Style outAnimation = AnimUtils.Style.None;

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, new int[] { android.R.attr.indeterminate });
        indeterminate = a.getBoolean(0, false);
        a.recycle();
        TypedArray theme = context.obtainStyledAttributes(new int[] { android.R.attr.colorAccent });
        paint.setColor(theme.getColor(0, Color.GRAY));
        theme.recycle();
    }

    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    public float getProgress() {
        return progress;
    }

    public void setTint(int color) {
        paint.setColor(color);
        invalidate();
    }

    public void setInAnimation(AnimUtils.Style style) {
        inAnimation = style;
    }

    public void setOutAnimation(AnimUtils.Style style) {
        outAnimation = style;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Without a size from the layout: a 48dp spinner, or a 4dp high bar as wide as allowed.
        int size = (int) (getResources().getDisplayMetrics().density * (indeterminate ? 48 : 4));
        int width = indeterminate ? resolveSize(size, widthMeasureSpec) : getDefaultSize(size, widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float left = getPaddingLeft();
        float top = getPaddingTop();
        float right = getWidth() - getPaddingRight();
        float bottom = getHeight() - getPaddingBottom();
        if (indeterminate) {
            float size = Math.min(right - left, bottom - top);
            float stroke = Math.max(1, size / 10);
            float cx = (left + right) / 2;
            float cy = (top + bottom) / 2;
            float r = (size - stroke) / 2;
            arc.set(cx - r, cy - r, cx + r, cy + r);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(stroke);
            // One turn a second, redrawn on every frame while the view is drawn.
            canvas.drawArc(arc, SystemClock.uptimeMillis() % 1000 * 0.36f, 270, false, paint);
            postInvalidateOnAnimation();
        } else {
            paint.setStyle(Paint.Style.FILL);
            float filled = Math.max(0, Math.min(1, progress));
            canvas.drawRect(left, top, left + (right - left) * filled, bottom, paint);
        }
    }
}
