package com.velvavik.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.models.RespuestaJson;
import com.velvavik.util.WSHelper;

import org.json.JSONObject;

/**
 * Asks the server whether the request comes from the EEA (or from where it can't tell) and stores
 * the answer. Only an answer marks the check as done, so a failed request is tried again on the
 * next start.
 */
public class AsyncTaskIsRequestInEea extends AsyncTask<Void, Void, Void> {

    private final Context context;

    public AsyncTaskIsRequestInEea(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            RespuestaJson response = new WSHelper(context).isInEeaOrUnknown();
            if (!response.getError() && response.getJson() != null) {
                JSONObject json = new JSONObject(response.getJson());
                if (json.has("is_request_in_eea_or_unknown")) {
                    SettingsPreferences.Companion.setInEea(context, json.getBoolean("is_request_in_eea_or_unknown"));
                    SettingsPreferences.Companion.setInEeaChecked(context, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
