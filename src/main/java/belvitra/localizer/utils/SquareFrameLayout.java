/*
 * A FrameLayout that measures normally, then replaces its height with its measured width, so it
 * lays out square.
 */
package belvitra.localizer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SquareFrameLayout extends FrameLayout {

    public SquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Snap to width
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Width wins: 300 px wide gives 300x300.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
