package com.adincube.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the AdinCube SDK's banner, which no registry here serves: an empty view that
 * layouts can hold. It shows no ad.
 */
public class BannerView extends View {

    public BannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
