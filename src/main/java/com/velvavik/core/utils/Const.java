/*
 * Shared constants: request codes, fixed names and keys, interval values, status codes for install
 * and uninstall results, and error message strings. A private constructor plus a single INSTANCE
 * means no other instance can be created.
 */
package com.velvavik.core.utils;

import org.jetbrains.annotations.NotNull;

public final class Const {

    /**
     * Request codes have distinct values, so a result handler can tell apart which request it
     * belongs to.
     */
    public static final int REQUEST_CODE_ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION = 999;
    public static final int REQUEST_CODE_WRITE_EXTERNAL_STORAGE = 645;
    public static final int REQUEST_CODE_SDCARD_STORAGE_PERMISSION = 1011;
    public static final int REQUEST_CODE_DELETE_APP = 1001;
    public static final int REQUEST_CODE_INSTALL_XAPK = 1122;
    public static final int REQUEST_CODE_INSTALL_APK = 1123;

    @NotNull public static final String PACKAGENAME = "com.velvavik.core";
    /**
     * Slashes on both sides let it sit between a directory path and a file name without adding
     * separators.
     */
    @NotNull public static final String SUBDIR_TMP = "/tmp/";

    @NotNull public static final String NOTIFICATION_ID_TO_CANCEL = "notificationId";
    @NotNull public static final String NOTIFICATION_ACTION = "action";
    @NotNull public static final String NOTIFICATION_ACTION_DELETE = "delete";

    /**
     * The interval constants come in pairs, one of 1000 and one percentage step of 10 or 5.
     */
    public static final int INTERVALO_TIEMPO_DESCARGA = 1000;
    public static final int INTERVALO_PORCENTAJE_DESCARGA = 10;

    public static final int INTERVALO_PORCENTAJE_TRANSFERENCIA_NSD = 5;
    public static final int INTERVALO_TIEMPO_TRANSFERENCIA_NSD = 1000;

    public static final int INSTALL_SUCCEEDED = 1;
    public static final int INSTALL_REPLACE_EXISTING = 2;

    /**
     * Status codes are grouped in ranges, 301 to 307 for root install and uninstall and 351 to 353
     * for system install, with no value shared, so one handler can switch on them.
     */
    public static final int AS_ROOT_INSTALLING = 301;
    public static final int AS_ROOT_INSTALL_OK = 302;
    public static final int AS_ROOT_INSTALL_FAILED = 303;
    public static final int AS_ROOT_INSTALL_FAILED_INVALID_VERSIONCODE = 304;

    public static final int UNINSTALLING = 305;
    public static final int UNINSTALL_OK = 306;
    public static final int UNINSTALL_FAILED = 307;

    public static final int AS_SYSTEM_INSTALLING = 351;
    public static final int AS_SYSTEM_INSTALL_OK = 352;
    public static final int AS_SYSTEM_INSTALL_FAILED = 353;

    @NotNull public static final String SHARED_PREFERENCES_NAME = "SettingsPreferences";

    /**
     * Built through the private constructor; all other members are static, so this instance
     * carries no state of its own.
     */
    @NotNull public static final Const INSTANCE = new Const();

    /**
     * Each message starts with its own number, 101 through 108, so logs can be matched to a
     * failing step.
     */
    @NotNull public static final String ERROR_CODE_101 = "ERROR 101";
    @NotNull public static final String ERROR_CODE_CREATE_SESSION = "ERROR 102: Cannot create session";
    @NotNull public static final String ERROR_CODE_OPEN_SESSION = "ERROR 103: Cannot open session";
    @NotNull public static final String ERROR_CODE_COPY_STREAM = "ERROR 104: Copy stream failed";
    @NotNull public static final String ERROR_CODE_FSYNC_FAILED = "ERROR 105: Fsync failed";
    @NotNull public static final String ERROR_CODE_CALLBACK_INTENT = "ERROR 106: Cannot create callback intent";
    @NotNull public static final String ERROR_CODE_PENDING_INTENT_GET_SERVICE = "ERROR 107: Get service failed";
    @NotNull public static final String ERROR_CODE_SESSION_COMMIT = "ERROR 108: Session commit failed";

    /**
     * Private, so INSTANCE is the only object of this class.
     */
    private Const() {}

}
