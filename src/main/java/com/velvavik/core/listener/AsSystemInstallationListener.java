/*
 * Callback set for an install-as-system attempt: start and completion carry a string, failure
 * carries the package name plus optional extras, and separate calls cover a not-system-app case
 * and three error cases keyed by file name.
 */
package com.velvavik.core.listener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface AsSystemInstallationListener {
    void installationStarted(@NotNull String data);
    void installationCompleted(@NotNull String data);
    void installationFailed(@NotNull String packageName, @Nullable String extras);
    void isNotSystemApp(@Nullable String dataToReturn);
    void errorFileNotFound(@NotNull String nameOfFile);
    void errorPackageCouldNotBeParsed(@NotNull String nameOfFile);
    void errorInvalidVersionCode(@NotNull String nameOfFile);
}
