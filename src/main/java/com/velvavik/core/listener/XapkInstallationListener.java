/*
 * Callbacks that follow an XAPK install through unzipping the APK and OBB files, installing,
 * integer progress, and failure or lack of space.
 */
package com.velvavik.core.listener;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public interface XapkInstallationListener {
    void unzippingApk();
    void unzippingObb(@Nullable File obbDirInternal);
    void unzippedApk(@Nullable File apkDirInternal);
    void installingApk();
    void installationFailed(@Nullable String message);
    void notEnoughSpace();
    void updateProgress(int progress);
}
