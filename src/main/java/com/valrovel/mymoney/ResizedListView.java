/*
 * A ListView that asks for enough height to show every row rather than scrolling within its own
 * bounds.
 */
package com.valrovel.mymoney;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class ResizedListView extends ListView {

    public ResizedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ResizedListView(Context context) {
        super(context);
    }

    public ResizedListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // lets the list grow to the height of all its rows
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Integer.MAX_VALUE >> 2 is the largest size a MeasureSpec can hold; with AT_MOST the list
        // measures all its rows up to that bound.
        int newHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2,
                MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, newHeightSpec);
    }
}
