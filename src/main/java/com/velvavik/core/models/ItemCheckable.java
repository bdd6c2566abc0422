/*
 * Mutable holder pairing a file and a string key with display text and two flags, checked and
 * compatible. Each field has a plain getter and setter with no checks, so any value, including
 * null, is stored as given; the flags start false and the object fields start null.
 */
package com.velvavik.core.models;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public final class ItemCheckable {
    private boolean checked;
    /**
     * Kept apart from checked; nothing in this class ties one flag to the other.
     */
    private boolean compatible;
    @Nullable private File file;
    @Nullable private String key;
    @Nullable private String displayableText;

    public final boolean getChecked() {
        return checked;
    }

    public final void setChecked(boolean checked) {
        this.checked = checked;
    }

    public final boolean getCompatible() {
        return compatible;
    }

    public final void setCompatible(boolean compatible) {
        this.compatible = compatible;
    }

    @Nullable
    public final File getFile() {
        return file;
    }

    public final void setFile(@Nullable File file) {
        this.file = file;
    }

    @Nullable
    public final String getKey() {
        return key;
    }

    public final void setKey(@Nullable String key) {
        this.key = key;
    }

    @Nullable
    public final String getDisplayableText() {
        return displayableText;
    }

    public final void setDisplayableText(@Nullable String displayableText) {
        this.displayableText = displayableText;
    }

}
