/*
 * Turns a horizontal swipe on a MyDownloads row into that screen's onSwiped with the row's adapter
 * position, and holds the Undo handler that puts the row back through undoDelete. Dragging is off,
 * so rows never reorder.
 */
package com.velvavik.activities;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Swipe a row of MyDownloads left or right to delete its file; the Snackbar's Undo keeps it.
 */
public final class MyDownloadsItemTouchCallback extends ItemTouchHelper.SimpleCallback {
    private final MyDownloads myDownloads;

    public MyDownloadsItemTouchCallback(MyDownloads myDownloads) {
        // Drag directions 0 and swipe directions LEFT or RIGHT, so either horizontal swipe starts
        // a delete.
        super(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
        this.myDownloads = myDownloads;
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
        // The position can be RecyclerView.NO_POSITION (-1) if the row is already gone; onSwiped's
        // getOrNull then returns without acting.
        myDownloads.onSwiped(viewHolder.getAdapterPosition());
    }

    public static void onUndoClick(MyDownloads myDownloads, View view) {
        myDownloads.undoDelete();
    }
}
