// Stand-in for com.cesards.cropimageview.CropImageView (an ImageView that crops its image to a
// chosen edge; no registry serves it): a plain ImageView, so layouts and Picasso can use it.
package com.cesards.cropimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class CropImageView extends ImageView {
    public CropImageView(Context context) {
        super(context);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
