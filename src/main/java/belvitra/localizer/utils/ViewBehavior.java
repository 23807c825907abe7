/*
 * Positions a HeaderView inside a CoordinatorLayout according to an AppBarLayout sibling: each
 * time the app bar moves, its scrolled fraction sets the header's Y position and left margin. The
 * context kept by the constructor is used only to read the action bar size from the theme on every
 * update.
 */
package belvitra.localizer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;

/**
 * moves the headerView along with the appBar while it scrolls
 */

public class ViewBehavior extends CoordinatorLayout.Behavior<HeaderView>
{
    private int leftMarginScale;
    private int baseLeftMargin;
    private int rightMargin;
    private Context context;

    public ViewBehavior(Context context, AttributeSet attrs) {

        this.context=context;
    }


    /**
     * get height of action bar from the theme
     * @return the height in pixels, or 0 if the theme does not define it
     */
    public int getActionBarHeight() {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }


    @Override
    public boolean layoutDependsOn(final CoordinatorLayout parent, final HeaderView child, final View dependency)
    {
        return dependency instanceof AppBarLayout;
    }


    @Override
    public boolean onDependentViewChanged(final CoordinatorLayout parent, final HeaderView child, final View dependency) {
        onDependentChanged(child, dependency);

        float dependencyTotalScrollRange = ((AppBarLayout) dependency).getTotalScrollRange();
        float dependencyAbsoluteScroll = (Math.abs(dependency.getY()));

        // Scrolled fraction: range 400 and y -200 give 0.5; a zero scroll range makes this NaN or
        // infinite.
        float dependencyPercentageScrolled = dependencyAbsoluteScroll / dependencyTotalScrollRange;

        // Rests the header on the app bar's bottom edge, shifted by half of (action bar height
        // minus header height) times the fraction: bar 600 tall at y -200, header 100, action bar
        // 168, fraction 0.5 gives 300 - 17 = 283.
        float externalYFactor = (dependency.getHeight() + dependency.getY() - child.getHeight())
                - ((getActionBarHeight() - child.getHeight()) * dependencyPercentageScrolled) / (2f);

        final CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) child.getLayoutParams();

        // The left margin grows linearly with the fraction, from baseLeftMargin at 0 to
        // baseLeftMargin + leftMarginScale at 1.
        float externalXfactor=dependencyPercentageScrolled * leftMarginScale;

        layoutParams.leftMargin = (int) externalXfactor + baseLeftMargin;
        layoutParams.rightMargin= rightMargin;

        child.setY(externalYFactor);
        return true;
    }

    /**
     * empty
     */
    private void onDependentChanged(final HeaderView child, final View dependency) {

    }
}
