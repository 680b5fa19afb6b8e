package com.appodeal.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

/**
 * Stand-in for the Appodeal ad SDK's banner: a plain solid block where the ad would be.
 */
public class BannerView extends View {
    public BannerView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(40, 90, 170));
    }
}
