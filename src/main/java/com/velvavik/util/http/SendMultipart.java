/*
 * Sends a JSON payload, compressed with WSHelper.compress, as a multipart POST to the tracker
 * endpoint named by the caller, and returns the server's reply as a RespuestaJson. The URL prefix
 * picks the HTTPS or the HTTP client, and both are driven in the same order: declare the parts
 * (addField, addFileBytes), begin, open, write the same parts, finish, then read the response.
 * Debug messages go to the receiver and, in debug builds, to the app log at start, after a reply,
 * on an exception and in the finally block. Exceptions are caught here, so callers get a
 * RespuestaJson back instead of an exception.
 */
package com.velvavik.util.http;

import android.content.Context;
import android.os.Bundle;

import com.velvavik.UptodownApp;
import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.models.RespuestaJson;
import com.velvavik.receivers.DebugReceiver;
import com.velvavik.util.Constantes;
import com.velvavik.util.WSHelper;

import java.net.URL;

import org.json.JSONObject;

public class SendMultipart {

  /**
   * Returns the freshly built empty RespuestaJson when the URL matches neither scheme or the
   * request throws before getResponse; otherwise it returns whatever getResponse gave back.
   * getArgs is only logged and handed to writeBody, and tracker becomes the last path segment.
   */
  public RespuestaJson track(JSONObject payload, JSONObject getArgs, DebugReceiver debugReceiver, Context context, String tracker) {
    byte[] compressedBuf;
    Bundle bundle;
    RespuestaJson respuestaJson = new RespuestaJson();
    try {
      // The current time in milliseconds serves as the part name in addFileBytes, and it is also
      // passed to open and writeBody, so all three calls must get this same string.
      String boundary = String.valueOf(System.currentTimeMillis());
      String apiUrl = Constantes.getWebDomainPuerto() + "/eapi/androidtracker/" + tracker;
      if (debugReceiver != null || UptodownApp.Companion.isDebugVersion()) {
        String msg = "********INI SEND MULTIPART********\n" + "Url: " + apiUrl;
        if (debugReceiver != null) {
          bundle = new Bundle();
          bundle.putString("msg", msg);
          debugReceiver.send(137, bundle);
        }
        if (UptodownApp.Companion.isDebugVersion()) {
          com.velvavik.util.Log.appendLog(context, msg + "\nParams: " + getArgs.toString());
        }
      }
      // If the domain starts with neither "https:" nor "http:", no request is made and no
      // exception is raised.
      if (apiUrl.startsWith("https:")) {
        HttpsMultipartClient multiPart = new HttpsMultipartClient(debugReceiver);
        SettingsPreferences.Companion companion = SettingsPreferences.Companion;
        multiPart.addField("lang", WSHelper.convertLang(companion.getLanguage(context)));
        // The payload is compressed once, and that one buffer is both declared and written, so the
        // two steps describe the same bytes.
        compressedBuf = WSHelper.compress(payload.toString());
        multiPart.addFileBytes("zipped", boundary, compressedBuf);
        // The add calls come before begin and the write calls come after open. The lang value is
        // computed again here with the same expression as the declaration above.
        multiPart.begin();
        multiPart.open(new URL(apiUrl), boundary, context);
        multiPart.writeField("lang", WSHelper.convertLang(companion.getLanguage(context)));
        multiPart.writeBody("zipped", boundary, compressedBuf, getArgs);
        multiPart.finish();
        respuestaJson = multiPart.getResponse(true);
      } else if (apiUrl.startsWith("http:")) {
        HttpMultipartClient multiPart = new HttpMultipartClient(debugReceiver);
        SettingsPreferences.Companion companion = SettingsPreferences.Companion;
        multiPart.addField("lang", WSHelper.convertLang(companion.getLanguage(context)));
        compressedBuf = WSHelper.compress(payload.toString());
        multiPart.addFileBytes("zipped", boundary, compressedBuf);
        multiPart.begin();
        multiPart.open(new URL(apiUrl), boundary, context);
        multiPart.writeField("lang", WSHelper.convertLang(companion.getLanguage(context)));
        multiPart.writeBody("zipped", boundary, compressedBuf, getArgs);
        multiPart.finish();
        respuestaJson = multiPart.getResponse(true);
      }
      if (debugReceiver != null || UptodownApp.Companion.isDebugVersion()) {
        // A null response or one without JSON text skips the response log entirely.
        if (!(respuestaJson == null || respuestaJson.getJson() == null)) {
          String str;
          try {
            // If the reply parses as a JSON object, it is logged pretty-printed with an indent of
            // 2.
            JSONObject jsonResponse = new JSONObject(respuestaJson.getJson());
            str = "********RESPUESTA********\n" + jsonResponse.toString(2);
          } catch (Exception e) {
            // not valid JSON: show the raw response
            str = "********RESPUESTA********\n" + respuestaJson.getJson();
          }
          if (debugReceiver != null) {
            bundle = new Bundle();
            bundle.putString("msg", str);
            debugReceiver.send(137, bundle);
          }
          if (UptodownApp.Companion.isDebugVersion()) {
            com.velvavik.util.Log.appendLog(context, str);
          }
        }
      }
    } catch (Exception e2) {
      e2.printStackTrace();
      if (debugReceiver != null || UptodownApp.Companion.isDebugVersion()) {
        // Uses the exception's toString when getMessage is null, so the log line is never just the
        // header.
        String msg2 = e2.getMessage() != null ? "********EXCEPTION********\n" + e2.getMessage() : "********EXCEPTION********\n" + e2.toString();
        if (debugReceiver != null) {
          bundle = new Bundle();
          bundle.putString("msg", msg2);
          debugReceiver.send(137, bundle);
        }
        if (UptodownApp.Companion.isDebugVersion()) {
          com.velvavik.util.Log.appendLog(context, msg2);
        }
      }
    } finally {
      // Because this sits in finally, the end marker is emitted whether the request succeeded or
      // threw.
      if (debugReceiver != null || UptodownApp.Companion.isDebugVersion()) {
        if (debugReceiver != null) {
          bundle = new Bundle();
          bundle.putString("msg", "********FIN SEND MULTIPART********");
          debugReceiver.send(137, bundle);
        }
        if (UptodownApp.Companion.isDebugVersion()) {
          com.velvavik.util.Log.appendLog(context, "********FIN SEND MULTIPART********");
        }
      }
    }
    return respuestaJson;
  }
}
