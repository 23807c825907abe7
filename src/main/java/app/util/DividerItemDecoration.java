/*
 * Draws a divider drawable under each visible child of a RecyclerView, spanning the list's width
 * inside its padding. It paints in onDrawOver, so the line goes on top of the items. Because
 * getItemOffsets is not overridden, no space is reserved for it.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import belvitra.localizer.R;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {

    private Drawable divider;


    public DividerItemDecoration(Resources resources) {
        divider = resources.getDrawable(R.drawable.line_divider);
    }


    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();

        for (int i = 0; i < childCount; i++) {
            // Get the item
            View child = parent.getChildAt(i);

            // The cast assumes RecyclerView layout params, and bottomMargin places the line below
            // the child's bottom margin rather than its edge.
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            //Draw the divider
            int top = child.getBottom() + params.bottomMargin;
            // The divider's height is the drawable's own intrinsic height.
            int bottom = top + divider.getIntrinsicHeight();
            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }

    }

}
