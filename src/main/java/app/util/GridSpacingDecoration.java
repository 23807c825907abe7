package app.util;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

    private int spacing;
    private int spanCount;


    /**
     * spanCount must be at least 1, because the integer division in getItemOffsets throws on zero.
     */
    public GridSpacingDecoration(int spacing, int spanCount){
        this.spacing    = spacing;
        this.spanCount  = spanCount;
    }


    /**
     * This flag carries state between calls; the middle-column branch reads the position
     * instead, so items may be measured in any order.
     */
    private boolean wasLeftEdge     = false;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int space = (int)((parent.getWidth() - (float) spacing * (spanCount - 1)) / spanCount);

        // remainder1 is what each item gives up so that gaps equal spacing. For example, width
        // 1000, 3 spans and spacing 30 give space 313 and remainder1 333-313 = 20. Columns get
        // left/right 0/20, 10/10 and 20/0, leaving 30 between each.
        int remainder1 = parent.getWidth() / spanCount - space;

        int currentPos = ((RecyclerView.LayoutParams) view.getLayoutParams())
                .getViewLayoutPosition();

        //set outRect spaces to items (top)
        if (currentPos < spanCount) //first row
            outRect.top = 0;
        else
            outRect.top = spacing;


        //set outRect spaces to items (horizontal)
        if((currentPos % spanCount) == 0) {
            outRect.left = 0;
            outRect.right = remainder1;
            wasLeftEdge = true;
        } else if(((currentPos + 1) % spanCount) == 0) {
            wasLeftEdge = false;
            outRect.right = 0;
            outRect.left = remainder1;
        } else if (((currentPos - 1) % spanCount) == 0) {
            wasLeftEdge = false;
            outRect.left = spacing - remainder1;
            if((currentPos + 2) % spanCount == 0)
                outRect.right = spacing - remainder1;
            else
                outRect.right = spacing / 2;
        } else {
            wasLeftEdge = false;
            if((currentPos + 2) % spanCount == 0) {
                outRect.left = spacing / 2;
                outRect.right = spacing - remainder1;
            } else {
                outRect.left = spacing / 2;
                outRect.right = spacing / 2;
            }
        }

        //set outRect spaces to items (bottom)
        outRect.bottom = 0;
    }
}
