package pl.prilatro.obvolor.portal.views.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import pl.prilatro.obvolor.portal.R;

/**
 * Adds spaceSize pixels to the left of every item, including the first column, and no space above
 * or below.
 */
@EBean
public class ColSpace4dp
        extends RecyclerView.ItemDecoration {
    @DimensionPixelSizeRes(R.dimen.size_4dp)
    protected  int    spaceSize;
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        outRect.left = spaceSize;
    }
}
