/*
 * Click and long-click callbacks carrying a possibly null view and list position.
 */
package com.velvavik.core.listener;

import android.view.View;

import org.jetbrains.annotations.Nullable;

public interface FileClickListener {
    void onClick(@Nullable View view, int position);
    void onLongClick(@Nullable View view, int position);
}
