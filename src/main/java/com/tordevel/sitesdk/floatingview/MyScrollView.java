package com.tordevel.sitesdk.floatingview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The log's ScrollView; scrollPosition follows its vertical scroll.
 */
public class MyScrollView extends ScrollView {

    public static int scrollPosition = 0;

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        scrollPosition = t;
    }
}
