/*
 * Stateless click listener shared through INSTANCE, since the private constructor blocks other
 * instances; each click goes to RecordarPassword.onNoopClick.
 */
package com.velvavik.activities;

import android.view.View;

public final class RecordarPasswordClickListenerStatic
implements View.OnClickListener {
    public static final RecordarPasswordClickListenerStatic INSTANCE = new RecordarPasswordClickListenerStatic();

    private RecordarPasswordClickListenerStatic() {
    }

    @Override
    public final void onClick(View view) {
        RecordarPassword.onNoopClick(view);
    }
}
