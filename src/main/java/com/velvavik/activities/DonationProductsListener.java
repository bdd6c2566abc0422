/*
 * Click handler that holds a DonationProductsActivity and, whenever clicked, forwards that
 * activity and the clicked view to DonationProductsActivity.onBackResultClicked.
 */
package com.velvavik.activities;

import android.view.View;

public final class DonationProductsListener implements View.OnClickListener {
    public final DonationProductsActivity activity;

    public DonationProductsListener(DonationProductsActivity activity) { // 初始化 activity.
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        DonationProductsActivity.onBackResultClicked(this.activity, view);
    }
}
