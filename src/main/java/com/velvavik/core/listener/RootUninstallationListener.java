/*
 * Callbacks for a root uninstall: start, completion, or failure reported with the package name.
 */
package com.velvavik.core.listener;

import org.jetbrains.annotations.NotNull;

public interface RootUninstallationListener {
    void uninstallationStarted(@NotNull String data);
    void uninstallationCompleted(@NotNull String data);
    void uninstallationFailed(@NotNull String packageName);
}
