/*
 * Spaces the tiles of a RecyclerView grid: a tile narrower than the row gets a bottom gap plus
 * side insets that leave one spacing at each outer edge and between neighbours, while a tile
 * spanning the whole row gets only the bottom gap.
 */
package com.sollavo.v2.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even gaps between the tiles of the home grid; full-width rows (the hero) get only a bottom gap.
 */
public class HomeTilesDivider extends RecyclerView.ItemDecoration {

    private static final int SPACING_DP = 4;

    private final int mSpacing;
    private final int mSpanCount;

    public HomeTilesDivider(Context context, int spanCount) {
        mSpacing = Math.round(SPACING_DP * context.getResources().getDisplayMetrics().density);
        mSpanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) view.getLayoutParams();
        // A span at least the grid's width means the tile fills its row, so side insets are
        // dropped.
        if (params.getSpanSize() >= mSpanCount) {
            outRect.set(0, 0, 0, mSpacing);
            return;
        }
        int column = params.getSpanIndex();
        // With 2 spans and 8 px spacing, column 0 gets left 8, right 4 and column 1 gets left 4,
        // right 8, so the middle gap is 8 like the edges.
        outRect.left = mSpacing - column * mSpacing / mSpanCount;
        outRect.right = (column + 1) * mSpacing / mSpanCount;
        outRect.bottom = mSpacing;
    }
}
