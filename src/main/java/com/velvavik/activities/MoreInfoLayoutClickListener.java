/*
 * Click listener that forwards to LanguagesDisplayCoroutine.onLanguageToggleClick, passing the
 * LinearLayout, ImageView, MoreInfo and RelativeLayout captured at construction, followed by the
 * clicked view.
 */
package com.velvavik.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

public final class MoreInfoLayoutClickListener implements View.OnClickListener {

    public final LinearLayout layout;
    public final ImageView imageView;
    public final MoreInfo moreInfo;
    public final RelativeLayout container;

    /**
     * The four references are fixed for this listener's lifetime, so each distinct layout and
     * image pairing needs its own instance.
     */
    public MoreInfoLayoutClickListener(LinearLayout layout, ImageView imageView,
                                      MoreInfo moreInfo, RelativeLayout container) {
        this.layout = layout;
        this.imageView = imageView;
        this.moreInfo = moreInfo;
        this.container = container;
    }

    @Override
    public void onClick(View v) {
        LanguagesDisplayCoroutine.onLanguageToggleClick(layout, imageView, moreInfo, container, v);
    }
}
