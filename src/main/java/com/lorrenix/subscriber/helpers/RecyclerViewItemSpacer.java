/*
 * Adds a fixed gap after every RecyclerView item except the last: to the right in horizontal lists
 * and below in vertical ones.
 */
package com.lorrenix.subscriber.helpers;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class RecyclerViewItemSpacer extends RecyclerView.ItemDecoration {

    private final int space;
    private final int orientation;

    public RecyclerViewItemSpacer(int space, int orientation) {
        this.space = space;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        boolean isLastItem = parent.getChildLayoutPosition(view) == parent.getAdapter().getItemCount() - 1;
        // The last item gets no offset, so the list ends flush with its edge; any side not set
        // here stays at zero.
        if (isLastItem) return;

        if (orientation == LinearLayoutManager.HORIZONTAL) {
            outRect.right = space;
        } else {
            outRect.bottom = space;
        }
    }
}
