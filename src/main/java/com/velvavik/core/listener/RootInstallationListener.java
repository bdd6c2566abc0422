/*
 * Callbacks for a root install: the same start, completion, failure and three file-name error
 * cases as the install-as-system listener, without its not-system-app case.
 */
package com.velvavik.core.listener;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface RootInstallationListener {
    void installationStarted(@NotNull String data);
    void installationCompleted(@NotNull String data);
    void installationFailed(@NotNull String packageName, @Nullable String extras);
    void errorFileNotFound(@NotNull String nameOfFile);
    void errorPackageCouldNotBeParsed(@NotNull String nameOfFile);
    void errorInvalidVersionCode(@NotNull String nameOfFile);
}
