package belvitra.localizer.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The header declared in the layouts that ViewBehavior moves along with the app bar.
 * Written from its callers (ViewBehavior and the layouts use only the View API).
 */
public class HeaderView extends LinearLayout {

    public HeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
