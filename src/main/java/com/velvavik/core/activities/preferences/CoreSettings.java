package com.velvavik.core.activities.preferences;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.velvavik.core.utils.Const;

import java.io.File;

/**
 * Root and system install settings, kept in the shared preferences file. init() looks for root
 * (an su binary) once and stores the answer; installing as root/system is offered only while the
 * device is rooted or the app holds the system install permissions.
 */
public class CoreSettings {
    private static final String KEY_DEVICE_ROOTED = "device_rooted";
    private static final String KEY_INSTALL_AS_ROOT_SYSTEM = "install_as_root_system";
    private static final String SERVICES_PACKAGE = "com.velvavik.services";
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su",
            "/system/sd/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/su/bin/su"};

    private final Context context;
    private final SharedPreferences prefs;

    public CoreSettings(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences(Const.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /** Looks for an su binary and stores whether the device is rooted. */
    public void init() {
        boolean rooted = false;
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                rooted = true;
                break;
            }
        }
        prefs.edit().putBoolean(KEY_DEVICE_ROOTED, rooted).apply();
    }

    public boolean isDeviceRooted() {
        return prefs.getBoolean(KEY_DEVICE_ROOTED, false);
    }

    /** True when the user chose silent installs and the device can do them. */
    public boolean isInstallAsRootSystem() {
        return prefs.getBoolean(KEY_INSTALL_AS_ROOT_SYSTEM, false)
                && (isDeviceRooted() || hasSystemPermissions() || isUptodownServicesInstalledAsSystemAppAndEnabled());
    }

    /** True when this app may install and delete packages itself (installed as a system app). */
    public boolean hasSystemPermissions() {
        PackageManager pm = context.getPackageManager();
        String pkg = context.getPackageName();
        return pm.checkPermission(Manifest.permission.INSTALL_PACKAGES, pkg) == PackageManager.PERMISSION_GRANTED
                && pm.checkPermission(Manifest.permission.DELETE_PACKAGES, pkg) == PackageManager.PERMISSION_GRANTED;
    }

    /** True when the services package is installed as an enabled system app with this app's signature. */
    public boolean isUptodownServicesInstalledAsSystemAppAndEnabled() {
        PackageManager pm = context.getPackageManager();
        try {
            ApplicationInfo info = pm.getApplicationInfo(SERVICES_PACKAGE, 0);
            return (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0 && info.enabled
                    && pm.checkSignatures(context.getPackageName(), SERVICES_PACKAGE) == PackageManager.SIGNATURE_MATCH;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
