/*
 * doInBackground repeats the id-then-program chain of AsyncTaskGetProgramByPackagename through its
 * readData, but keeps only the "urlShare" string. onPostExecute then builds an ACTION_SEND text
 * intent on the main thread. Both constructors reduce their model to a package name and a display
 * name, so the rest of the task does not depend on which model it came from.
 */
package com.velvavik.asyncTasks;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.velvavik.R;
import com.velvavik.models.App;
import com.velvavik.models.AppInfo;
import com.velvavik.util.WSHelper;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * Shares an app whose store address is not known yet: looks the package name up on the server
 * (program id, then the program's record with its "urlShare") and opens the share chooser with
 * that address; tells the user when the app is not found.
 */
public class AsyncTaskShareApp extends AsyncTask<Void, Void, String> {

    /**
     * Weak so the running task does not keep a closed activity alive; it is read again after the
     * request, since the activity may be gone by then.
     */
    private final WeakReference<Activity> activityRef;
    private final String packagename;
    private final String name;

    public AsyncTaskShareApp(Activity activity, AppInfo appInfo) {
        this.activityRef = new WeakReference<>(activity);
        this.packagename = appInfo.getPackagename();
        this.name = appInfo.getNombre();
    }

    public AsyncTaskShareApp(Activity activity, App app) {
        this.activityRef = new WeakReference<>(activity);
        this.packagename = app.getPackagename();
        this.name = app.getName();
    }

    @Override
    protected String doInBackground(Void... voids) {
        Activity activity = activityRef.get();
        if (activity == null || packagename == null || packagename.isEmpty()) return null;
        try {
            WSHelper wsHelper = new WSHelper(activity);
            JSONObject data = AsyncTaskGetProgramByPackagename.readData(wsHelper.getIdProgram(packagename));
            int idPrograma = data != null && !data.isNull("id") ? data.getInt("id") : 0;
            if (idPrograma > 0) {
                data = AsyncTaskGetProgramByPackagename.readData(wsHelper.getProgram(idPrograma));
                // A record without "urlShare", or with it null, counts as not found, like a failed
                // request.
                if (data != null && !data.isNull("urlShare")) return data.getString("urlShare");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(String urlShare) {
        Activity activity = activityRef.get();
        // A collected or finishing activity gets neither a toast nor a chooser, so the result is
        // dropped.
        if (activity == null || activity.isFinishing()) return;
        if (urlShare == null) {
            // The same generic message covers both a missing app and a failed request.
            Toast.makeText(activity, activity.getString(R.string.error_generico), Toast.LENGTH_SHORT).show();
            return;
        }
        Intent i = new Intent(Intent.ACTION_SEND);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        i.setType("text/plain");
        // The subject is set only when a name is known; the text is the address alone.
        if (name != null) i.putExtra(Intent.EXTRA_SUBJECT, name);
        i.putExtra(Intent.EXTRA_TEXT, urlShare);
        activity.startActivity(Intent.createChooser(i, activity.getString(R.string.dialogo_app_selected_share)));
    }
}
