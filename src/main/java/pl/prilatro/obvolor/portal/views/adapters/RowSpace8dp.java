package pl.prilatro.obvolor.portal.views.adapters;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;

import pl.prilatro.obvolor.portal.R;

/**
 * Adds twice the 4dp size above every item, including the first, and no space below or to the
 * sides.
 */
@EBean
public class RowSpace8dp
        extends RecyclerView.ItemDecoration {
    @DimensionPixelSizeRes(R.dimen.size_4dp)
    protected  int    spaceSize;
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        outRect.top = 2 * spaceSize;
    }
}
