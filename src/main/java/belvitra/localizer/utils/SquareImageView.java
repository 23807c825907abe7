/*
 * An image view that runs the normal measurement, then sets its height equal to the measured
 * width, making it square.
 */
package belvitra.localizer.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Snap to width
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Any measured height from super is discarded.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }

}
