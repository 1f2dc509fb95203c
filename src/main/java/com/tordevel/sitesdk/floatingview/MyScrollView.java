/*
 * A plain ScrollView subclass whose two-argument constructor lets layout XML inflate it.
 */
package com.tordevel.sitesdk.floatingview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The log's ScrollView.
 */
public class MyScrollView extends ScrollView {

    public MyScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
