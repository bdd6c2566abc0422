/*
 * Holds the app's shared values: the server address, cache subdirectory names, request, result and
 * notification codes, HTTP header and method names, request parameter and response field keys,
 * error suffixes, and shared-preference names and keys. Every member except urlDebug,
 * webDomainPuerto and setUrlDebug is a const val, which Kotlin inlines into each caller, so a
 * changed value reaches callers only when they are rebuilt. The only mutable state is the private
 * debug URL: setUrlDebug stores it, and webDomainPuerto returns it instead of the default while it
 * is non-empty.
 */
package com.velvavik.util

object Constantes {

    const val WEB_DOMAIN: String = "https://secure.appstore.example"

    /**
     * This is shared by the whole process. It starts empty, which makes webDomainPuerto fall back
     * to the default domain.
     */
    private var urlDebug: String = ""

    @JvmStatic
    val webDomainPuerto: String
        get() = if (urlDebug.length > 0) urlDebug else WEB_DOMAIN + ":443"

    /**
     * Affects every later read of webDomainPuerto. Passing an empty string restores the default
     * domain.
     */
    @JvmStatic
    fun setUrlDebug(url: String) {
        urlDebug = url
    }

    // CACHE
    const val SUBDIR_APPS_DOWNLOADED = "/Apps/"
    /**
     * These names, like SUBDIR_APPS_DOWNLOADED above, begin and end with a slash, so "/files" +
     * SUBDIR_TMP + "a.apk" gives "/files/tmp/a.apk".
     */
    const val SUBDIR_BACKUP = "/backup/"
    const val SUBDIR_UPDATES_DOWNLOADED = "/Updates/"
    const val SUBDIR_TMP = "/tmp/"
    const val SUBDIR_LOG = "/log/"

    // ARRANCAR LA APP
    const val MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 831

    // GDPR
    const val REQUEST_CODE_GDPR = 1004

    // APP DETALLE
    const val RESULT_LANGUAGE_CHANGED = 1003

    // MENU
    const val REQUEST_CODE_SETTINGS = 1002
    /**
     * The request and result codes 831 and 1002 to 1005 are all distinct. Keep them distinct when
     * adding another.
     */
    const val RESULT_FLOATING_QUEUE_CHANGED = 1005
    const val HIGHLIGHTED_BY_X_ROWS = 3

    // DOWNLOAD
    const val INTERVALO_PORCENTAJE_DESCARGA = 10
    const val INTERVALO_TIEMPO_DESCARGA = 1000

    // NOTIFICATIONS
    const val NOTIFICATION_CUSTOM_ID        = 258
    /**
     * The notification IDs 258, 259, 260, 270 and 600 are all distinct. Posting with an ID already
     * in use replaces the notification that holds it.
     */
    const val NOTIFICATION_UPDATE_UPTODOWN  = 259
    const val NOTIFICATION_APP_INSTALLED    = 260
    const val NOTIFICATION_DOWNLOAD_FAILED  = 270

    // APK UPLOAD
    const val NOTIFICATION_APK_UPLOAD = 600

    // PUSH NOTIFICATIONS
    const val SENDER_ID = "YOUR_SENDER_ID"

    // NETWORK
    const val USER_AGENT = "appstoreandroid"

    // HEADERS
    const val EXTRA_HEADER_IDENTIFICADOR = "Identificador";
    const val EXTRA_HEADER_IDENTIFICADOR_VALUE = "AppStore_Android";
    const val EXTRA_HEADER_IDENTIFICADOR_VERSION = "Identificador-Version";
    const val EXTRA_HEADER_APIKEY = "APIKEY";
    const val EXTRA_HEADER_UTOKEN = "UTOKEN";

    // METODOS
    const val METHOD_GET = "GET"
    const val METHOD_POST = "POST"

    // CONSTANTES PARA PARAMETROS Y FIELDS
    const val DESARROLLO = "www.xxxyyyxxx.com"
    const val DESARROLLO_FIELD = ""
    const val DESARROLLO_VALUE = ""
    const val DESARROLLO_VALUE_PREFIX = ""

    //PARAMETROS COMUNES
    const val PARAM_LANG = "lang"
    const val PARAM_PLATAFORMA = "id_plataforma"
    /**
     * This is held as a string like every other parameter value here.
     */
    const val PARAM_PLATAFORMA_VALUE = "13"
    /**
     * "email" is also the value of PARAM_SUGGESTION_EMAIL and PARAM_RECUPERAR_PASS_EMAIL. Each is
     * a separate constant, so changing one leaves the others as they are.
     */
    const val PARAM_EMAIL = "email"
    const val PARAM_USERNAME = "username"
    const val PARAM_PASSWORD = "password"
    const val PARAM_PROVIDER = "provider"
    const val PARAM_SUGGESTION_EMAIL = "email"
    const val PARAM_SUGGESTION_MSG = "msg"
    const val PARAM_SUGGESTION_DEVICE = "device"
    const val PARAM_SUGGESTION_MEMORY_TOTAL = "total_memory"
    const val PARAM_SUGGESTION_MEMORY_FREE = "free_memory"
    const val PARAM_SUGGESTION_MEMORY_TOTAL_RAM = "total_ram_memory"
    const val PARAM_SUGGESTION_MEMORY_FREE_RAM = "free_ram_memory"
    const val PARAM_SUGGESTION_MEMORY = "memory"
    const val PARAM_RECUPERAR_PASS_EMAIL = "email"
    const val PARAM_RECUPERAR_PASS_EMAIL2 = "email2"
    const val PARAM_APK_FILE = "apk_file"
    const val PARAM_SHA256 = "sha256"

    //GOOGLE
    const val PROVIDER_GOOGLE_PLUS = "google"

    const val NUM_ROWS = 15
    /**
     * This is typed Int, whose maximum is 2147483647, so a larger limit would need a Long.
     */
    const val MIN_STORAGE_AVAILABLE_LIMIT = 262144000 // (en bytes) Son 250 MB

    // CODIGOS DE ERROR
    const val ERROR_CODE_RESPONSECODE_WRONG = " (32)"
    /**
     * Each code starts with a space and wraps its number in parentheses, so "Error" +
     * ERROR_CODE_CANT_MKDIR gives "Error (30)". The numbers are not in order, and 31, 37, 39 and
     * 40 are not used here.
     */
    const val ERROR_CODE_CANT_MKDIR = " (30)"
    const val ERROR_CODE_LOCATION_IS_NULL = " (33)"
    const val ERROR_CODE_DOWNLOAD_URL_IS_NULL = " (38)"
    const val ERROR_CODE_DOWNLOAD_NAME_IS_NULL = " (34)"
    const val ERROR_CODE_CANT_ENQUEUE_DOWNLOAD = " (41)"
    const val ERROR_CODE_EXCEPTION = " (35)"
    const val ERROR_CODE_STATUS_NOT_200 = " (36)"

    //FIELDS
    const val FIELD_SUCCESS = "success"
    const val FIELD_CHANGES = "changes"
    const val FIELD_MESSAGE = "message"
    const val FIELD_DATA = "data"

    const val FIELD_UDATA = "udata"
    const val FIELD_UDATA_USERNAME = "username"
    const val FIELD_UDATA_AVATAR = "avatar"
    const val FIELD_UDATA_ID = "id"

    const val PARAM_TRACKING_ID_DEVICE = "id_device"
    const val PARAM_TRACKING_ID_USER = "id_user"
    const val PARAM_TRACKING_OPERADOR = "operador"
    const val PARAM_TRACKING_COUNTRY = "country"
    const val PARAM_TRACKING_LANGUAGE = "language"
    const val PARAM_TRACKING_BRAND = "brand"
    const val PARAM_TRACKING_MODEL = "model"
    const val PARAM_TRACKING_SDK = "sdk"
    const val PARAM_TRACKING_RAM = "ram"
    const val PARAM_TRACKING_DEVICE = "device"
    const val PARAM_TRACKING_MANUFACTURER = "manufacturer"
    const val PARAM_TRACKING_DISPLAY_WIDTH = "displayWidth"
    const val PARAM_TRACKING_DISPLAY_HEIGHT = "displayHeight"
    const val PARAM_TRACKING_DISPLAY_DENSITY = "displayDensity"
    const val PARAM_TRACKING_SUPPORTED_ABIS = "supported_abis"
    const val PARAM_TRACKING_SUPPORTED_32BITS_ABIS = "supported_32bits_abis"
    const val PARAM_TRACKING_SUPPORTED_64BITS_ABIS = "supported_64bits_abis"
    const val PARAM_TRACKING_UPDATE_FILEID = "fileID"

    /**
     * PARAM_TRACK_DEVICE, PARAM_TRACKING_DEVICE and PARAM_SUGGESTION_DEVICE all hold "device", and
     * PARAM_TRACK_APPS holds the same value as FIELD_APPS.
     */
    const val PARAM_TRACK_DEVICE = "device"
    const val PARAM_TRACK_APPS = "apps"
    const val FIELD_UPDATES = "updates"

    const val PARAM_TRACKING_APP_PACKAGENAME = "packagename"
    const val PARAM_TRACKING_APP_INSTALLER_PACKAGENAME = "installer_packagename"
    const val PARAM_TRACKING_APP_NAME = "name"
    /**
     * This is the same key as FIELD_SEND_APK_MD5.
     */
    const val PARAM_TRACKING_APP_MD5 = "md5"
    const val PARAM_TRACKING_APP_MD5SIGNATURE = "md5signature"
    const val PARAM_TRACKING_APP_ISSYSTEMAPP = "is_system_app"
    const val PARAM_TRACKING_APP_VERSION_CODE = "versioncode"
    const val PARAM_TRACKING_APP_VERSION_NAME = "versionname"
    const val PARAM_TRACKING_APP_SIZE = "tamano"
    const val PARAM_TRACKING_APP_MINSDKVERSION = "min_sdk_version"
    const val PARAM_TRACKING_APP_TARGETSDKVERSION = "target_sdk_version"

    // Param para el envío de la APK para análisis
    const val FIELD_SEND_APK = "send_apk"
    const val FIELD_SEND_APK_SIZE = "size"
    const val FIELD_SEND_APK_MD5 = "md5"

    // track clicks result
    const val FIELD_MAINTENANCE_SECONDS      = "seconds"
    const val FIELD_DOWNLOAD_URL             = "downloadURL"
    const val FIELD_URL_FICHA                = "app_url"
    const val FIELD_APPS                     = "apps"
    const val FIELD_REG_ERRORES              = "errorMsg"
    const val PARAM_TRACK1_APPCOUNT          = "appcount"
    const val PARAM_TRACK1_MD5STATUS         = "md5status"
    const val PREF_KEY_TRACKING_MAINTENANCE_TIME = "maintenance_time"

    // SHARED PREFERENCES
    const val SHARED_PREFERENCES_USER        = "SharedPreferencesUser"
    const val SHARED_PREFERENCES_TRACKING    = "SharedPreferencesTracking"

    const val PREF_KEY_LOGUEADO  = "logueado"
    const val PREF_KEY_USERID    = "user_id"
    const val PREF_KEY_NAME      = "user_name"
    const val PREF_KEY_PICTURE   = "user_picture"
    const val PREF_KEY_EMAIL     = "user_email"
}
