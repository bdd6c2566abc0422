/*
 * Stateless click listener shared through INSTANCE, since the private constructor blocks other
 * instances; each click goes to MainActivity.ignoreSlideBridge with only the clicked view.
 */
package com.velvavik.activities;

import android.view.View;

public final class MainActivityStaticClickListenerSecond
implements View.OnClickListener {
    public static final MainActivityStaticClickListenerSecond INSTANCE = new MainActivityStaticClickListenerSecond();

    private MainActivityStaticClickListenerSecond() {
    }

    @Override
    public final void onClick(View view) {
        MainActivity.ignoreSlideBridge(view);
    }
}
