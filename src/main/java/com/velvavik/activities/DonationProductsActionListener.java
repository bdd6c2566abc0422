/*
 * Click handler that holds a DonationProductsActivity and, whenever clicked, forwards that
 * activity and the clicked view to DonationProductsActivity.onToolbarNavigationClicked.
 */
package com.velvavik.activities;

import android.view.View;

public final class DonationProductsActionListener implements View.OnClickListener {
    public final DonationProductsActivity activity;

    public DonationProductsActionListener(DonationProductsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        DonationProductsActivity.onToolbarNavigationClicked(this.activity, view);
    }
}
