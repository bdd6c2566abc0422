/*
 * Single callback for a split item click, with view and position.
 */
package com.velvavik.core.listener;

import android.view.View;

import org.jetbrains.annotations.Nullable;

public interface SplitClickListener {
    void onSplitClicked(@Nullable View view, int position);
}
