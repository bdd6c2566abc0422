/*
 * Keeps the signed-in user's id, name, email, avatar and signed-in flag in one private
 * SharedPreferences file. save writes them, load reads them back (null when no user id is stored)
 * and delete clears the whole file. getDataFromJson fills fields from a server reply, and the
 * Companion object forwards to the static load and delete. The access token is never written to
 * preferences; it travels only inside the object and its Parcel.
 */
package com.velvavik.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvavik.util.Constantes;

import org.json.JSONException;
import org.json.JSONObject;


/** The signed-in user, kept in the shared preferences file Constantes.SHARED_PREFERENCES_USER. */
public class User implements Parcelable {

    /** Kept so Java callers can write User.Companion.delete(context). */
    public static final Companion Companion = new Companion();

    /**
     * The private constructor makes the field above the only instance. Its methods just forward to
     * User's static ones.
     */
    public static final class Companion {
        private Companion() {
        }

        public User load(Context context) {
            return User.load(context);
        }

        public void delete(Context context) {
            User.delete(context);
        }
    }

    private String id;
    private String name;
    private String email;
    private String avatar;
    private String accessToken;
    private boolean logueado;

    public User() {
    }

    /** The stored user, or null when none was saved. */
    public static User load(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(Constantes.SHARED_PREFERENCES_USER, Context.MODE_PRIVATE);
        // Only the user id key decides: a file holding other keys but no id still loads as null.
        if (!prefs.contains(Constantes.PREF_KEY_USERID)) return null;
        User user = new User();
        user.id = prefs.getString(Constantes.PREF_KEY_USERID, null);
        user.name = prefs.getString(Constantes.PREF_KEY_NAME, null);
        user.email = prefs.getString(Constantes.PREF_KEY_EMAIL, null);
        user.avatar = prefs.getString(Constantes.PREF_KEY_PICTURE, null);
        // A missing flag reads as false.
        user.logueado = prefs.getBoolean(Constantes.PREF_KEY_LOGUEADO, false);
        return user;
    }

    public static void delete(Context context) {
        // clear empties every key of this file, not just the user's fields. apply writes to disk
        // in the background.
        context.getSharedPreferences(Constantes.SHARED_PREFERENCES_USER, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * In SharedPreferences, putting a null string removes that key, so saving with a null id makes
     * the next load return null.
     */
    public void save(Context context) {
        context.getSharedPreferences(Constantes.SHARED_PREFERENCES_USER, Context.MODE_PRIVATE).edit()
                .putString(Constantes.PREF_KEY_USERID, id)
                .putString(Constantes.PREF_KEY_NAME, name)
                .putString(Constantes.PREF_KEY_EMAIL, email)
                .putString(Constantes.PREF_KEY_PICTURE, avatar)
                .putBoolean(Constantes.PREF_KEY_LOGUEADO, logueado)
                .apply();
    }

    /** Takes id, username and avatar from a login or signup reply's user data, where present. */
    public void getDataFromJson(JSONObject json) throws JSONException {
        // isNull is true both for a missing key and for a JSON null, so such fields keep their
        // current values. Email is never read here.
        if (!json.isNull(Constantes.FIELD_UDATA_ID)) id = json.getString(Constantes.FIELD_UDATA_ID);
        if (!json.isNull(Constantes.FIELD_UDATA_USERNAME)) name = json.getString(Constantes.FIELD_UDATA_USERNAME);
        if (!json.isNull(Constantes.FIELD_UDATA_AVATAR)) avatar = json.getString(Constantes.FIELD_UDATA_AVATAR);
    }

    /** A login or signup reply's data.udata. */
    public String checkFieldsUserInfo(JSONObject jsonObjectData) {
        // Checks the three user-data fields plus "checksum"; the result is whatever
        // AppInfo.checkFields gives.
        return AppInfo.checkFields(jsonObjectData, Constantes.FIELD_UDATA_ID, Constantes.FIELD_UDATA_USERNAME,
                Constantes.FIELD_UDATA_AVATAR, "checksum");
    }

    /** exchangeChecksum's data. */
    public String checkExchangeChecksumFieldsInfo(JSONObject jsonObjectData) {
        return AppInfo.checkFields(jsonObjectData, "utoken");
    }

    /** The avatar URL as served in WebP, for review rows. */
    public String getAvatarReviewWithParams() {
        // For example, "avatars/u1.jpg" becomes "avatars/u1.jpg:webp", and a null avatar stays
        // null.
        return avatar == null ? null : avatar + ":webp";
    }

    /** The avatar URL as served in WebP, for the side menu. */
    public String getAvatarMenuLeftWithParams() {
        return avatar == null ? null : avatar + ":webp";
    }

    /** Reads in the order writeToParcel writes. */
    protected User(Parcel in) {
        id = in.readString();
        name = in.readString();
        email = in.readString();
        avatar = in.readString();
        accessToken = in.readString();
        // The flag goes through the Parcel as an int: 1 for true, 0 for false.
        logueado = in.readInt() == 1;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(email);
        dest.writeString(avatar);
        dest.writeString(accessToken);
        dest.writeInt(logueado ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks this field up by name to rebuild a User from a Parcel.
     */
    public static final Creator<User> CREATOR = new Creator<User>() {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    };

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getAvatar() { return avatar; }
    public void setAvatar(String avatar) { this.avatar = avatar; }
    /** The sign-in provider's token, sent with a social signup. */
    public String getAccessToken() { return accessToken; }
    public void setAccessToken(String accessToken) { this.accessToken = accessToken; }
    public boolean isLogueado() { return logueado; }
    public void setLogueado(boolean logueado) { this.logueado = logueado; }
}
