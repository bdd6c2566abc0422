/*
 * Runs Google sign-in for an activity subclass and then registers the signed-in account with the
 * app's server. onCreate builds mSignInClient, loginGooglePlus launches its sign-in intent, and
 * onActivityResult turns the returned account into a User, saves it and starts AsyncTaskLogin.
 * That task calls signupSocial on a worker thread, trades any returned checksum for a utoken kept
 * in SettingsPreferences, and then, on the main thread, either hands the user to guardarUsuario
 * and mostrarPerfil or passes it to mostrarTabRegistroSinPassGooglePlus and signs out of Google.
 * The abstract hooks are how subclasses show loading state and results.
 */
package com.velvavik.activities;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.velvavik.R;
import com.velvavik.activities.preferences.SettingsPreferences;
import com.velvavik.models.RespuestaJson;
import com.velvavik.models.User;
import com.velvavik.util.StaticResources;
import com.velvavik.util.WSHelper;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public abstract class LoginGoogle extends BaseActivity {

    /**
     * Created in onCreate; loginGooglePlus assumes onCreate has already run, while
     * cerrarSesionGooglePlus checks for null first.
     */
    protected GoogleSignInClient mSignInClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Configure Google Sign In
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestEmail()
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .build();

        // Build a GoogleSignInClient with the options specified by gso.
        mSignInClient = GoogleSignIn.getClient(this, gso);
    }

    protected void loginGooglePlus() {
        Intent signInIntent = mSignInClient.getSignInIntent();
        // 9001 is the request code that onActivityResult compares against to recognise this
        // result, so both literals have to change together.
        startActivityForResult(signInIntent, 9001);
    }

    protected void cerrarSesionGooglePlus() {
        if (mSignInClient != null) {
            mSignInClient.signOut();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // ocultarCargando runs for every 9001 result, even when data is null or sign-in failed, so
        // the loading state is always cleared; resultCode is never examined, and the task's
        // isSuccessful decides instead.
        if (requestCode == 9001) {
            ocultarCargando();
            if (data != null) {

                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                if (task.isSuccessful()) {
                    GoogleSignInAccount acct = task.getResult();
                    if (acct != null) {
                        String mail = acct.getEmail();
                        User us = new User();
                        us.setEmail(mail);
                        us.setName(acct.getDisplayName());
                        us.setId(acct.getId());
                        if (acct.getPhotoUrl() != null) {
                            us.setAvatar(acct.getPhotoUrl().toString());
                        }
                        // The account's ID token is kept as the user's access token before the
                        // user is saved locally and sent to signupSocial.
                        us.setAccessToken(acct.getIdToken());
                        us.save(getApplicationContext());

                        // The task holds the activity only weakly, so a destroyed activity is not
                        // kept alive by it; "google" is the provider string passed to
                        // signupSocial.
                        AsyncTaskLogin logearTask = new AsyncTaskLogin(this, us, "google");
                        logearTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected abstract void mostrarCargando();

    protected abstract void ocultarCargando();

    protected abstract void guardarUsuario(User us);

    protected abstract void showMessageLoginSuccessful();

    protected abstract void mostrarPerfil();

    protected abstract void mostrarTabRegistroSinPassGooglePlus(User us, String error);

    /**
     * Static so it holds no implicit reference to the activity; every callback first resolves
     * activityRef and does nothing if the activity is gone. Fields written in doInBackground are
     * read in onPostExecute, which AsyncTask runs afterwards on the main thread.
     */
    public static class AsyncTaskLogin extends AsyncTask<Void, Void, Void> {
        private final WeakReference<LoginGoogle> activityRef;
        private RespuestaJson response;
        private final String provider;
        private User user;
        /**
         * Stays 0 unless a response carries a success field, and onPostExecute treats 0 as
         * failure.
         */
        private int success = 0;
        private String errorMessage;
        private boolean error;

        AsyncTaskLogin(LoginGoogle context, User user, String provider) {
            this.activityRef = new WeakReference<>(context);
            this.user = user;
            this.provider = provider;
        }

        @Override
        protected void onPreExecute() {
            LoginGoogle activity = activityRef.get();
            if (activity != null) {
                activity.mostrarCargando();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            LoginGoogle activity = activityRef.get();
            if (activity != null) {
                try {
                    WSHelper helper = new WSHelper(activity);
                    success = 0;
                    response = helper.signupSocial(user, provider);

                    // A missing or empty body leaves success at 0 with error unset, which
                    // onPostExecute reports as a failure without calling User.Companion.delete.
                    if (response.getJson() != null && response.getJson().length() > 0) {
                        JSONObject data = new JSONObject(response.getJson());

                        if (!data.isNull("success")) {
                            success = data.getInt("success");
                        }
                        if (!data.isNull("data")) {
                            // From here data refers to the inner object, so readRegErroresFromJson
                            // and the checksum lookup read the inner object when one exists,
                            // otherwise the outer one.
                            data = data.getJSONObject("data");
                            user.getDataFromJson(data);
                        }
                        errorMessage = StaticResources.readRegErroresFromJson(data);
                        error = response.getError();
                        // Only an error-free first call that returns a checksum leads to the
                        // second request; otherwise the else branch below calls
                        // User.Companion.delete.
                        if (!error && !data.isNull("checksum")) {
                            // intercambiamos checksum por utoken
                            String checksum = data.getString("checksum");

                            response = helper.exchangeChecksum(user.getId(), checksum);

                            if (response.getJson() != null && response.getJson().length() > 0) {
                                data = new JSONObject(response.getJson());
                                if (!data.isNull("success")) {
                                    success = data.getInt("success");
                                }

                                // The exchange must report success 1 and carry data with a utoken:
                                // {"success":1,"data":{"utoken":"abc"}} stores abc, while
                                // {"success":0} takes the outer else, falls back to error_generico
                                // when no message is found, clears user and sets error.
                                if (success == 1 && !data.isNull("data")) {
                                    data = data.getJSONObject("data");

                                    if (success == 1 && !data.isNull("utoken")) {
                                        String utoken = data.getString("utoken");

                                        // An empty utoken is skipped without setting error.
                                        if (utoken != null && utoken.length() > 0) {
                                            SettingsPreferences.Companion.setUtoken(activity, utoken);
                                        }
                                    } else {
                                        errorMessage = StaticResources.readRegErroresFromJson(data);

                                        user = null;
                                        User.Companion.delete(activity);
                                        error = true;
                                    }
                                } else {
                                    errorMessage = StaticResources.readRegErroresFromJson(data);
                                    if (errorMessage == null || errorMessage.length() == 0) {
                                        errorMessage = activity.getString(R.string.error_generico);
                                    }

                                    user = null;
                                    User.Companion.delete(activity);
                                    error = true;
                                }
                            }
                        } else {
                            User.Companion.delete(activity);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorMessage = e.getMessage();

                    user = null;
                    User.Companion.delete(activity);
                    error = true;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            LoginGoogle activity = activityRef.get();

            if (activity != null) {
                boolean mostrarTabRegistroSinPassGooglePlus;
                // Success needs a response, no transport error, a non-zero success and no error
                // flagged in doInBackground; any other combination goes to the failure branch.
                if (response != null && !response.getError() && success != 0 && !error) {
                    mostrarTabRegistroSinPassGooglePlus = false;
                } else {
                    mostrarTabRegistroSinPassGooglePlus = true;
                }

                if (mostrarTabRegistroSinPassGooglePlus) {
                    // On failure user and errorMessage may both be null; the Google client is then
                    // signed out so the next loginGooglePlus starts from a signed-out client.
                    activity.mostrarTabRegistroSinPassGooglePlus(user, errorMessage);
                    activity.cerrarSesionGooglePlus();
                } else {
                    // user is non-null here, because every path that sets it to null also sets
                    // error.
                    user.setLogueado(true);
                    activity.guardarUsuario(user);
                    activity.mostrarPerfil();
                    activity.showMessageLoginSuccessful();
                }

                // evento de analytics con el resultado del login
                String logueado = (mostrarTabRegistroSinPassGooglePlus) ? "fail" : "ok";
                FirebaseAnalytics firebaseAnalytics = activity.getFirebaseAnalytics();
                if (firebaseAnalytics != null) {
                    Bundle params = null;
                    // Logs login_google_ok or login_google_fail with no parameters.
                    firebaseAnalytics.logEvent("login_google_" + logueado, params);
                }

                // Loading is hidden last, after the result hooks have run, in both branches.
                activity.ocultarCargando();
            }
        }
    }
}
