/*
 * Click handler that holds a MoreInfo together with one ImageView and one RelativeLayout. Each
 * click passes all three, plus the clicked view, to MoreInfo.onPermissionsToggleClick, so the
 * handler acts on the pair fixed at construction rather than on whatever view was clicked.
 */
package com.velvavik.activities;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public final class MoreInfoLayoutListener implements View.OnClickListener {
    public final MoreInfo info;
    public final ImageView imageView;
    public final RelativeLayout layout;

    public MoreInfoLayoutListener(MoreInfo info, ImageView imageView, RelativeLayout layout) {
        this.info = info;
        this.imageView = imageView;
        this.layout = layout;
    }

    @Override
    public final void onClick(View view) {
        MoreInfo.onPermissionsToggleClick(this.info, this.imageView, this.layout, view);
    }
}
