/*
 * Uploads an APK file from disk as a multipart POST carrying its md5, sha256 and byte size,
 * picking the HTTPS or HTTP client by the URL prefix, and reports success as a boolean. A reply
 * with no JSON counts as success. Otherwise the reply must hold "success" equal to 1, and an
 * unparsable reply or any exception in the upload yields false. Firebase Analytics gets a start
 * event plus one outcome event. The debug receiver gets start and end markers, the resolved path
 * and a recomputed checksum. In debug builds, outcomes are also appended to the app log and posted
 * as a notification.
 */
package com.velvavik.util.http;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvavik.UptodownApp;
import com.velvavik.models.App;
import com.velvavik.models.RespuestaJson;
import com.velvavik.receivers.DebugReceiver;
import com.velvavik.util.Log;
import com.velvavik.util.NotificationManager;
import com.velvavik.util.StaticResources;

import java.io.File;
import java.net.URL;

import org.json.JSONObject;

public class UploadFile {
    /**
     * app is used only for its package name in debug notifications. url decides the client and is
     * passed straight to open.
     */
    public boolean sendApkPost(Context context, String apkFile, String md5, String sha256, DebugReceiver debugReceiver, String url, App app) {
        Bundle bundle;
        String apkPath = apkFile;
        RespuestaJson respuestaJson = new RespuestaJson();
        boolean returnValue = true;
        try {
            FirebaseAnalytics.getInstance(context).logEvent("upload_apk_start", null);
            // Takes the text after the last '/', so "/data/x/app.apk" gives "app.apk". A path
            // without '/' gives lastIndexOf -1, so +1 keeps the whole string.
            String fileName = apkPath.substring(apkPath.lastIndexOf("/") + 1);
            if (debugReceiver != null) {
                bundle = new Bundle();
                bundle.putString("msg", "********INI SEND APK********");
                debugReceiver.send(137, bundle);
            }
            if (UptodownApp.Companion.isDebugVersion()) {
                Log.appendLog(context, "Upload apk start, md5: " + md5);
            }
            File file = new File(apkPath);
            // Failures while resolving the path or computing the checksum are only reported here,
            // and the upload still goes on.
            try {
                apkPath = file.getAbsolutePath();
                if (debugReceiver != null) {
                    String msg = "Archivo a subir: " + apkPath;
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("msg", msg);
                    debugReceiver.send(137, bundle2);
                    // The checksum is recomputed from disk only for this debug message. It is not
                    // compared or sent.
                    String msg2 = "md5: " + md5 + ", recalculated: " + StaticResources.checkSum(apkPath);
                    bundle2 = new Bundle();
                    bundle2.putString("msg", msg2);
                    debugReceiver.send(137, bundle2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (debugReceiver != null) {
                    String msg3 = e.getMessage() != null ? "********EXCEPTION********\n" + e.getMessage() : "********EXCEPTION********\n" + e.toString();
                    bundle = new Bundle();
                    bundle.putString("msg", msg3);
                    debugReceiver.send(137, bundle);
                }
            }
            // java.io.File.length returns 0 for a missing file, so the declared "size" field would
            // then be "0".
            long longitudArchivo = file.length();
            if (url.startsWith("https:")) {
                HttpsMultipartClient multiPart = new HttpsMultipartClient(debugReceiver);
                multiPart.addField("md5", md5);
                multiPart.addField("sha256", sha256);
                multiPart.addField("size", String.valueOf(longitudArchivo));
                // The fields are declared and later written in the same order (md5, sha256, size,
                // then apk_file), with the same length value. Here fileName, not a boundary, is
                // what goes to open.
                multiPart.addFile("apk_file", fileName, longitudArchivo);
                multiPart.begin();
                multiPart.open(new URL(url), fileName, context);
                multiPart.writeField("md5", md5);
                multiPart.writeField("sha256", sha256);
                multiPart.writeField("size", String.valueOf(longitudArchivo));
                multiPart.writeFile("apk_file", fileName, apkPath, longitudArchivo);
                multiPart.finish();
                // Unlike SendMultipart.track, this reads the response with the flag set to false.
                respuestaJson = multiPart.getResponse(false);
            } else if (url.startsWith("http:")) {
                HttpMultipartClient multiPart = new HttpMultipartClient(debugReceiver);
                multiPart.addField("md5", md5);
                multiPart.addField("sha256", sha256);
                multiPart.addField("size", String.valueOf(longitudArchivo));
                multiPart.addFile("apk_file", fileName, longitudArchivo);
                multiPart.begin();
                multiPart.open(new URL(url), fileName, context);
                multiPart.writeField("md5", md5);
                multiPart.writeField("sha256", sha256);
                multiPart.writeField("size", String.valueOf(longitudArchivo));
                multiPart.writeFile("apk_file", fileName, apkPath, longitudArchivo);
                multiPart.finish();
                respuestaJson = multiPart.getResponse(false);
            }
            // A missing reply or missing JSON leaves the result true.
            if (respuestaJson == null || respuestaJson.getJson() == null) {
                returnValue = true;
            } else {
                boolean success;
                if (debugReceiver != null) {
                    String str = "\n********RESPUESTA********\n" + respuestaJson.getJson();
                    Bundle params = new Bundle();
                    params.putString("msg", str);
                    debugReceiver.send(137, params);
                }
                try {
                    JSONObject jsonObject = new JSONObject(respuestaJson.getJson());
                    // Only a present, non-null "success" whose integer value is 1 counts as
                    // success. For example, {"success":0} or a reply without the key gives false,
                    // and a non-numeric value makes getInt throw, which the catch also turns into
                    // false.
                    if (jsonObject.isNull("success") || jsonObject.getInt("success") != 1) {
                        success = false;
                    } else {
                        success = true;
                    }
                    returnValue = success;
                } catch (Exception e2) {
                    returnValue = false;
                }
            }
            // The analytics event name records which outcome happened. The debug notification body
            // holds the raw reply on error and the file path on success.
            if (!returnValue) {
                FirebaseAnalytics.getInstance(context).logEvent("upload_apk_completed_with_error", null);
                if (UptodownApp.Companion.isDebugVersion()) {
                    String jsonDebug = "";
                    if (respuestaJson.getJson() != null) {
                        jsonDebug = respuestaJson.getJson();
                    }
                    NotificationManager.notificationApkUpload(context,"Upload apk completed with error: " + app.getPackagename(), jsonDebug);
                    Log.appendLog(context, "Upload apk completed with error, md5: " + md5);
                }
            } else {
                FirebaseAnalytics.getInstance(context).logEvent("upload_apk_completed", null);
                if (UptodownApp.Companion.isDebugVersion()) {
                    NotificationManager.notificationApkUpload(context, "Upload apk completed: " + app.getPackagename(), apkPath);
                    Log.appendLog(context, "Upload apk completed, md5: " + md5);
                }
            }
            return returnValue;
        } catch (Exception e3) {
            if (debugReceiver != null) {
                String msg2 = e3.getMessage() != null ? "********EXCEPTION********\n" + e3.getMessage() : "********EXCEPTION********\n" + e3.toString();
                bundle = new Bundle();
                bundle.putString("msg", msg2);
                debugReceiver.send(137, bundle);
            }
            FirebaseAnalytics.getInstance(context).logEvent("upload_apk_fail", null);
            if (UptodownApp.Companion.isDebugVersion()) {
                NotificationManager.notificationApkUpload(context, "Upload apk failed: " + app.getPackagename(),  e3.getMessage());
                Log.appendLog(context, "Upload apk failed, md5: " + md5 + ", " + e3.getMessage());
            }
            return false;
        } finally {
            // Runs after the returns in both the try and the catch, so the receiver gets the end
            // marker on every exit.
            if (debugReceiver != null) {
                bundle = new Bundle();
                bundle.putString("msg", "********FIN SEND APK********");
                debugReceiver.send(137, bundle);
            }
        }
    }


}
