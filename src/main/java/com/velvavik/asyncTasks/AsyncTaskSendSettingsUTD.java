/*
 * Runs one request off the main thread and records success in SettingsPreferences. Nothing is
 * reported back to the caller, and every failure (error flag, empty body, non-JSON body, success
 * other than 1) only leaves the sent flag unset.
 */
package com.velvavik.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.models.DeviceInfo;
import com.velvavik.models.RespuestaJson;
import com.velvavik.models.SettingsUTD;
import com.velvavik.util.WSHelper;

import org.json.JSONObject;

/**
 * Sends the settings to the server. Only a successful answer marks them as sent, so a failed send
 * is tried again the next time.
 */
public class AsyncTaskSendSettingsUTD extends AsyncTask<Void, Void, Void> {

    private final Context context;
    private final DeviceInfo device;
    private final SettingsUTD settings;

    public AsyncTaskSendSettingsUTD(Context context, DeviceInfo device, SettingsUTD settings) {
        // Keeps the application context, so the task does not hold an activity while the request
        // runs.
        this.context = context.getApplicationContext();
        this.device = device;
        this.settings = settings;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            RespuestaJson response = new WSHelper(context).sendSettings(device, settings);
            // optInt gives 0 when "success" is missing or not a number, so such a reply counts as
            // failed.
            if (!response.getError() && response.getJson() != null && new JSONObject(response.getJson()).optInt("success") == 1) {
                SettingsPreferences.Companion.setSettingsUTDSended(context, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
