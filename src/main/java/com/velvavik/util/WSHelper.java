/*
 * Sends blocking HTTP calls to the store's API and wraps each reply in a RespuestaJson. Each
 * endpoint method turns its arguments into a path plus name/value pairs and hands them to get or
 * post, which both go through request. request adds the platform and language pairs, encodes
 * everything once, and sends the result in the URL for GET or as the form body for POST, with the
 * shared headers from setHeaders. When the status is 400 or more, the body is read from the error
 * stream. An exception sets error to true and keeps any status read before it. The static helpers
 * need no instance.
 */
package com.velvavik.util;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.velvavik.BuildConfig;
import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.models.AppInfo;
import com.velvavik.models.DeviceInfo;
import com.velvavik.models.Memory;
import com.velvavik.models.RespuestaJson;
import com.velvavik.models.SettingsUTD;
import com.velvavik.models.Review;
import com.velvavik.models.User;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the store's web API at Constantes.getWebDomainPuerto(). Every call blocks and returns
 * the reply as a RespuestaJson: its body, its HTTP status, and error = true when the status is
 * 400 or more or no reply came (statusCode 0). A debug receiver, when given, gets each request
 * and reply as a "msg" (code 137).
 */
public class WSHelper {
    /**
     * The result code of every debug message sent to the receiver.
     */
    private static final int RESULT_CODE_MSG = 137;
    /**
     * In milliseconds: 30 s to connect and, separately, 30 s for each read.
     */
    private static final int TIMEOUT = 30000;

    private final Context context;
    private final ResultReceiver debugReceiver;

    /**
     * With no receiver, debug() does nothing.
     */
    public WSHelper(Context context) {
        this(context, null);
    }

    public WSHelper(Context context, ResultReceiver debugReceiver) {
        this.context = context;
        this.debugReceiver = debugReceiver;
    }

    // ---- apps

    public RespuestaJson getProgram(int idPrograma) { return get("/eapi/apps/" + idPrograma); }

    public RespuestaJson getProgramDay() { return get("/eapi/program-day"); }

    public RespuestaJson getIdProgram(String packagename) { return getIdProgram(packagename, null); }

    public RespuestaJson getIdProgram(String packagename, String md5signature) {
        // Uri.encode escapes characters such as "/" or spaces in the package name; a null
        // md5signature is dropped by request, so the one-argument overload sends only the package.
        return get("/eapi/package/" + Uri.encode(packagename), "md5signature", md5signature);
    }

    public RespuestaJson getUrlByPackagenameMd5signature(String packagename, String md5signature) {
        return get("/eapi/package/" + Uri.encode(packagename) + "/url", "md5signature", md5signature);
    }

    public RespuestaJson search(String query, int limit, int offset) {
        // limit and offset page the results: limit 20 with offset 40 asks for the third page of
        // 20.
        return get("/eapi/search", "q", query, "limit", limit, "offset", offset);
    }

    /**
     * Category 0 is still sent, as category=0, together with featured=0.
     */
    public RespuestaJson getTop(int limit, int offset) { return apps("top", false, 0, limit, offset); }

    public RespuestaJson getTopFeatured(int limit, int offset) { return apps("top", true, 0, limit, offset); }

    public RespuestaJson getRecent(int limit, int offset) { return apps("recent", false, 0, limit, offset); }

    public RespuestaJson getRecentFeatured(int limit, int offset) { return apps("recent", true, 0, limit, offset); }

    public RespuestaJson getTopByCategory(int categoryId, int limit, int offset) { return apps("top", false, categoryId, limit, offset); }

    /**
     * Sends the same request as getTopByCategory for the same id.
     */
    public RespuestaJson getTopByChildCategory(int categoryId, int limit, int offset) { return apps("top", false, categoryId, limit, offset); }

    /**
     * Sends the same request as getTopByCategory for the same id.
     */
    public RespuestaJson getTopByFloatingCategory(int categoryId, int limit, int offset) { return apps("top", false, categoryId, limit, offset); }

    public RespuestaJson getRecentByCategory(int categoryId, int limit, int offset) { return apps("recent", false, categoryId, limit, offset); }

    public RespuestaJson getTopFeaturedByCategory(int categoryId, int limit, int offset) { return apps("top", true, categoryId, limit, offset); }

    /** The apps of a list reply (success 1, data[]); empty when the reply failed or holds none. */
    public ArrayList<AppInfo> parseResponseApps(RespuestaJson respuesta) {
        ArrayList<AppInfo> apps = new ArrayList<>();
        // A failed, missing or empty reply gives an empty list without any parsing.
        if (respuesta.getError() || respuesta.getJson() == null || respuesta.getJson().isEmpty()) return apps;
        try {
            JSONObject json = new JSONObject(respuesta.getJson());
            JSONArray data = json.optJSONArray(Constantes.FIELD_DATA);
            // Apps are read only when success is exactly 1 and data is an array; a missing success
            // counts as 0.
            if (json.optInt(Constantes.FIELD_SUCCESS, 0) == 1 && data != null) {
                // If getJSONObject fails on an element, the catch ends the loop and keeps the apps
                // already added: five items with the third not an object give two apps.
                for (int i = 0; i < data.length(); i++) apps.add(AppInfo.fromJSONObject(data.getJSONObject(i)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return apps;
    }

    private RespuestaJson apps(String order, boolean featured, int categoryId, int limit, int offset) {
        // The flag is sent as 1 or 0, and the categoryId goes out even when it is 0.
        return get("/eapi/apps", "order", order, "featured", featured ? 1 : 0, "category", categoryId, "limit", limit, "offset", offset);
    }

    public RespuestaJson similars(int idPrograma, int limit, int offset) { return get("/eapi/apps/" + idPrograma + "/similars", "limit", limit, "offset", offset); }

    public RespuestaJson oldVersions(int idPrograma, int limit, int offset) { return get("/eapi/apps/" + idPrograma + "/old-versions", "limit", limit, "offset", offset); }

    public RespuestaJson relatedPosts(int idPrograma, int limit, int offset) { return get("/eapi/apps/" + idPrograma + "/related-posts", "limit", limit, "offset", offset); }

    public RespuestaJson getScreenShots(int idPrograma) { return get("/eapi/apps/" + idPrograma + "/screenshots"); }

    public RespuestaJson getVideoYoutube(int idPrograma) { return get("/eapi/apps/" + idPrograma + "/video"); }

    public RespuestaJson getPermissions(int idPrograma) { return get("/eapi/apps/" + idPrograma + "/permissions"); }

    public RespuestaJson getAppLanguages(int idPrograma) { return get("/eapi/apps/" + idPrograma + "/languages"); }

    public RespuestaJson getAppAbis(int idPrograma) { return get("/eapi/apps/" + idPrograma + "/abis"); }

    // ---- categories

    public RespuestaJson getCategories() { return get("/eapi/categories"); }

    public RespuestaJson getFloatingCategories() { return get("/eapi/categories/floating"); }

    public RespuestaJson getCategoryChildren(int categoryId) { return get("/eapi/categories/" + categoryId + "/children"); }

    // ---- reviews

    public RespuestaJson getReviews(int idPrograma, int limit, int offset) { return get("/eapi/apps/" + idPrograma + "/reviews", "limit", limit, "offset", offset); }

    public RespuestaJson getReplies(int reviewId, int limit, int offset) { return get("/eapi/reviews/" + reviewId + "/replies", "limit", limit, "offset", offset); }

    /**
     * Carries no pairs beyond platform and language; the user is known only from the UTOKEN header
     * that setHeaders adds when one is stored.
     */
    public RespuestaJson likeReview(int reviewId) { return post("/eapi/reviews/" + reviewId + "/like"); }

    /** Posts a reply of the user logged in (its UTOKEN) to a review; 401 when the token is missing or unknown. */
    public RespuestaJson postReply(int reviewId, String text) { return post("/eapi/reviews/" + reviewId + "/replies", "text", text); }

    /** Posts the review of the user logged in (its UTOKEN); 401 when the token is missing or unknown. */
    public RespuestaJson postReview(int idPrograma, String version, Review review) {
        // A null version is left out of the form, while text and rating are always sent.
        return post("/eapi/apps/" + idPrograma + "/reviews", "text", review.getText(), "rating", review.getRating(), "version", version);
    }

    // ---- users

    public RespuestaJson login(String user, String password) {
        // As a POST, the password goes in the body and not in the URL, so debug() never shows it.
        return post("/eapi/user/login", Constantes.PARAM_USERNAME, user, Constantes.PARAM_PASSWORD, password);
    }

    public RespuestaJson signup(String username, String password, String email) {
        return post("/eapi/user/signup", Constantes.PARAM_USERNAME, username, Constantes.PARAM_PASSWORD, password, Constantes.PARAM_EMAIL, email);
    }

    /** Signs up or in with an account of another provider (Constantes.PROVIDER_GOOGLE_PLUS). */
    public RespuestaJson signupSocial(User user, String provider) {
        // Any null field of the user, such as a missing token, is left out of the form.
        return post("/eapi/user/signup-social", Constantes.PARAM_PROVIDER, provider, Constantes.PARAM_EMAIL, user.getEmail(),
                Constantes.PARAM_USERNAME, user.getName(), "id", user.getId(), "token", user.getAccessToken());
    }

    /** Trades the checksum of a login for the user token (UTOKEN). */
    public RespuestaJson exchangeChecksum(String userId, String checksum) {
        return post("/eapi/user/checksum", "id", userId, "checksum", checksum);
    }

    public RespuestaJson recoverPasswordMail(String email, String email2) {
        return post("/eapi/user/recover-password", Constantes.PARAM_RECUPERAR_PASS_EMAIL, email, Constantes.PARAM_RECUPERAR_PASS_EMAIL2, email2);
    }

    // ---- files

    public RespuestaJson getUrlByFileId(String fileId) { return get("/eapi/files/" + fileId + "/url"); }

    public RespuestaJson getUrlByFileIdResume(String fileId) { return get("/eapi/files/" + fileId + "/url-resume"); }

    public RespuestaJson getVirusReport(int id) { return get("/eapi/files/" + id + "/virus-report"); }

    /**
     * The one-argument form sends the id in the query with GET; the two-argument form posts the id
     * and the hashes as a form.
     */
    public RespuestaJson getPositivesList(String id) { return get("/eapi/positives", "id", id); }
    /** The flagged files among those given by their SHA-256 (comma separated). */
    public RespuestaJson getPositivesList(String id, String sha256s) { return post("/eapi/positives", "id", id, "sha256", sha256s); }

    // ---- devices and others

    public RespuestaJson getNpgDevices() { return get("/eapi/npg/devices"); }

    public RespuestaJson getNpgStableVersions() { return get("/eapi/npg/versions"); }

    public RespuestaJson isInEeaOrUnknown() { return get("/eapi/eea"); }

    public RespuestaJson sendSuggestion(String email, String msg, DeviceInfo deviceInfo, Memory memory) {
        // deviceInfo is sent through its toString(), so the server gets whatever text that
        // returns.
        return post("/eapi/suggestion", Constantes.PARAM_SUGGESTION_EMAIL, email, Constantes.PARAM_SUGGESTION_MSG, msg,
                Constantes.PARAM_SUGGESTION_DEVICE, deviceInfo, Constantes.PARAM_SUGGESTION_MEMORY_TOTAL, memory.getTotalMemory(),
                Constantes.PARAM_SUGGESTION_MEMORY_FREE, memory.getFreeMemory(), Constantes.PARAM_SUGGESTION_MEMORY_TOTAL_RAM, memory.getTotalRam(),
                Constantes.PARAM_SUGGESTION_MEMORY_FREE_RAM, memory.getFreeRam());
    }

    public RespuestaJson sendSettings(DeviceInfo deviceInfo, SettingsUTD settings) {
        // Every boolean setting is sent as 1 or 0.
        return post("/eapi/settings", "id_device", deviceInfo.getDeviceId(), "language", settings.getLang(),
                "notifications", settings.isNotificationsActive() ? 1 : 0, "frequency", settings.getFrecuency(),
                "weekly_free_app", settings.isBestWeeklyFreeApp() ? 1 : 0, "only_wifi", settings.isOnlyWifi() ? 1 : 0,
                "download_updates_automatically", settings.isDownloadUpdatesAutomatically() ? 1 : 0,
                "delete_apk", settings.isDeleteApk() ? 1 : 0, "install_apk_rooted", settings.isInstallApkRooted() ? 1 : 0,
                "versioncode", settings.getVersioncode());
    }

    /** The server's language code for the app's language setting: its lower-case language part, "en" when unset. */
    public static String convertLang(String lang) {
        // A null or blank setting falls back to "en".
        if (lang == null || lang.trim().isEmpty()) return "en";
        // Keeps the part before the first "-" or "_", lower-cased: " pt_BR " gives "pt" and
        // "ES-es" gives "es".
        return lang.trim().split("[-_]")[0].toLowerCase(Locale.ROOT);
    }

    /** GZIP of the UTF-8 text (the tracker's "zipped" part). */
    public static byte[] compress(String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the GZIP stream writes its trailer, so the bytes are read only after the try
        // block has closed it.
        try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
            gz.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return out.toByteArray();
    }

    // ---- transport

    private RespuestaJson get(String path, Object... params) {
        return request(Constantes.METHOD_GET, path, params);
    }

    private RespuestaJson post(String path, Object... params) {
        return request(Constantes.METHOD_POST, path, params);
    }

    /** params: name, value pairs; null values are left out. GET sends them in the query, POST as a form. */
    private RespuestaJson request(String method, String path, Object... params) {
        // The builder is used only to encode the pairs; its scheme and path stay empty.
        Uri.Builder form = new Uri.Builder();
        // Platform and language lead every request, before the caller's pairs.
        form.appendQueryParameter(Constantes.PARAM_PLATAFORMA, Constantes.PARAM_PLATAFORMA_VALUE);
        form.appendQueryParameter(Constantes.PARAM_LANG, convertLang(SettingsPreferences.getLanguage(context)));
        // Reads pairs until fewer than two items remain, so a trailing name without a value is
        // dropped; ("limit", 20, "offset", null) sends only limit=20.
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) form.appendQueryParameter(params[i].toString(), params[i + 1].toString());
        }
        // The query is never empty, because the two leading pairs are always there.
        String query = form.build().getEncodedQuery();
        // GET puts the query after "?"; POST leaves the URL bare and sends the same string as the
        // body.
        String url = Constantes.getWebDomainPuerto() + path + (method.equals(Constantes.METHOD_GET) ? "?" + query : "");
        debug(method + " " + url);
        RespuestaJson respuesta = new RespuestaJson();
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(method);
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            setHeaders(connection, context);
            if (method.equals(Constantes.METHOD_POST)) {
                // setDoOutput must come before getOutputStream, and the stream is closed before
                // getResponseCode reads the reply.
                byte[] body = query.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode sends the request if it has not gone yet and waits for the status
            // line.
            respuesta.setStatusCode(connection.getResponseCode());
            respuesta.setError(respuesta.getStatusCode() >= 400);
            // Error replies carry their body on the error stream; when that stream is null, json
            // stays unset.
            InputStream in = respuesta.getError() ? connection.getErrorStream() : connection.getInputStream();
            if (in != null) respuesta.setJson(readBody(in));
        } catch (Exception e) {
            // The status keeps its earlier value, so a failure before any reply leaves it at its
            // default.
            respuesta.setError(true);
            debug("********EXCEPTION********\n" + e);
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            if (connection != null) connection.disconnect();
        }
        // Sent even after an exception, and shows the status and body as they stand.
        debug("********RESPUESTA " + respuesta.getStatusCode() + "********\n" + respuesta.getJson());
        return respuesta;
    }

    /** The whole stream as UTF-8 text; the stream is closed. */
    public static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // read returns -1 at the end of the stream, which ends the loop; with a non-empty buffer
        // it never returns 0.
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        in.close();
        // Bytes are decoded only once the whole body is collected, so a multi-byte character split
        // across reads stays intact.
        return body.toString("UTF-8");
    }

    /** The headers every request to the store's server carries (also util/http's multipart posts). */
    public static void setHeaders(HttpURLConnection connection, Context context) {
        connection.setRequestProperty("User-Agent", Constantes.USER_AGENT);
        connection.setRequestProperty(Constantes.EXTRA_HEADER_IDENTIFICADOR, Constantes.EXTRA_HEADER_IDENTIFICADOR_VALUE);
        connection.setRequestProperty(Constantes.EXTRA_HEADER_IDENTIFICADOR_VERSION, String.valueOf(BuildConfig.VERSION_CODE));
        // The user token header is added only when one is stored, so requests made while logged
        // out go without it.
        String utoken = SettingsPreferences.getUtoken(context);
        if (utoken != null) connection.setRequestProperty(Constantes.EXTRA_HEADER_UTOKEN, utoken);
    }

    private void debug(String msg) {
        // Messages are built only when a receiver exists, each as a Bundle with a single "msg"
        // string.
        if (debugReceiver != null) {
            Bundle bundle = new Bundle();
            bundle.putString("msg", msg);
            debugReceiver.send(RESULT_CODE_MSG, bundle);
        }
    }
}
