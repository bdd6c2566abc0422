/*
 * Runs two chained web service requests off the main thread. The package name is turned into a
 * program id, and only a positive id leads to the second request for the program's record, which
 * AppInfo.fromJSONObject turns into the result. readData is also used by AsyncTaskShareApp to
 * chain the same two requests.
 */
package com.velvavik.asyncTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.velvavik.listener.AsyncTaskGetProgramByPackagenameListener;
import com.velvavik.models.AppInfo;
import com.velvavik.models.RespuestaJson;
import com.velvavik.util.WSHelper;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Looks up the store's program id of a package name, then that program's details, and hands the
 * AppInfo (null when either call fails) to the listener on the main thread.
 */
public class AsyncTaskGetProgramByPackagename extends AsyncTask<Void, Void, AppInfo> {

    /**
     * Held weakly so a pending task does not keep its screen alive; once the context is collected,
     * doInBackground returns null without sending any request.
     */
    private final WeakReference<Context> contextRef;
    private final String packagename;
    private final AsyncTaskGetProgramByPackagenameListener listener;

    public AsyncTaskGetProgramByPackagename(Context context, String packagename, AsyncTaskGetProgramByPackagenameListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.packagename = packagename;
        this.listener = listener;
    }

    @Override
    protected AppInfo doInBackground(Void... voids) {
        Context context = contextRef.get();
        if (context == null || packagename == null || packagename.isEmpty()) return null;
        try {
            WSHelper wsHelper = new WSHelper(context);
            JSONObject data = readData(wsHelper.getIdProgram(packagename));
            // A missing, null or non-positive id counts as not found. For example, {"id":null}
            // gives 0, so the second request is skipped.
            int idPrograma = data != null && !data.isNull("id") ? data.getInt("id") : 0;
            if (idPrograma > 0) {
                data = readData(wsHelper.getProgram(idPrograma));
                if (data != null) return AppInfo.fromJSONObject(data);
            }
        } catch (Exception e) {
            // Any exception ends here and the result falls through to null, the same value as not
            // found.
            e.printStackTrace();
        }
        return null;
    }

    // The reply's "data" object when it says success 1, else null.
    static JSONObject readData(RespuestaJson response) throws Exception {
        // A transport error or an empty body gives null before any parsing. A body that is not
        // JSON throws to the caller, which catches it. A missing "success" reads as 0 and also
        // gives null.
        if (response.getError() || response.getJson() == null) return null;
        JSONObject json = new JSONObject(response.getJson());
        if (json.optInt("success", 0) != 1) return null;
        return json.optJSONObject("data");
    }

    @Override
    protected void onPostExecute(AppInfo appInfo) {
        // Runs on the main thread. The listener gets null both when the app is not found and when
        // a request fails, with no way to tell them apart.
        if (listener != null) listener.onAppInfoReceived(appInfo);
    }
}
