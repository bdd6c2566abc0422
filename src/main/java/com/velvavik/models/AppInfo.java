/*
 * Models a server-side app record that is filled from JSON, merged across replies and passed
 * between components as a Parcelable. fromJSONObject builds an empty instance and hands it to
 * addDataFromJSONObject, which overwrites only fields whose keys are present and non-null, so
 * calling it again with a detail reply on an object built from a list entry keeps the list values
 * the detail lacks. The nested collections (video, screenshots, similares, related posts, reviews,
 * old versions) are never read from that JSON: callers set them, and relatedPostsFromJson returns
 * parsed posts without storing them. The checkField methods compare a JSON object's keys with
 * expected key sets and return a text report, and the Parcel constructor mirrors writeToParcel
 * field by field.
 */
package com.velvavik.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.velvavik.UptodownApp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

/**
 * An app as the server describes it (lists, search, program details). Server keys equal the
 * property names, except id_programa (idPrograma), id_fichero (idFichero), icono (the icon URL),
 * supported_abis and supported_densities (string arrays).
 */
public class AppInfo implements Parcelable {

    /** Kept so Java callers can write AppInfo.Companion.fromJSONObject(json). */
    public static final Companion Companion = new Companion();

    /**
     * Exists only as the single instance above, since its constructor is private; its
     * fromJSONObject just forwards to the static method of the same name.
     */
    public static final class Companion {
        private Companion() {
        }

        public AppInfo fromJSONObject(JSONObject json) throws JSONException {
            return AppInfo.fromJSONObject(json);
        }
    }

    /**
     * Keys expected in one app list entry; checkFieldsAppInList, checkFieldSearchApp and
     * checkFieldsSimilars all check against this one set.
     */
    private static final String[] FIELDS_LIST = {"id_programa", "nombre", "descripcioncorta",
            "icono", "feature", "packagename", "version", "last_versioncode", "fromUnity", "cached"};
    /**
     * Keys expected in a program detail reply, the same 33 keys that addDataFromJSONObject reads,
     * so a key added there and not here gets listed as unused by checkFieldsAppInfo.
     */
    private static final String[] FIELDS_DETAIL = {"id_programa", "nombre", "descripcioncorta",
            "descripcion", "version", "autor", "tamano", "descargas", "rating", "rating_count",
            "rating_count1", "rating_count2", "rating_count3", "rating_count4", "rating_count5",
            "packagename", "md5signature", "sha256", "id_fichero", "last_versioncode", "minsdk",
            "supported_abis", "supported_densities", "icono", "feature", "pegi", "fromUnity",
            "urlShare", "isDownloadAllowed", "isComingSoon", "isTempUnavailable", "isDiscontinued",
            "cached"};

    private int idPrograma;
    private String nombre;
    private String descripcioncorta;
    private String descripcion;
    private String version;
    private String autor;
    private String tamano;
    private int descargas;
    private int rating;
    private int rating_count;
    private int rating_count1;
    private int rating_count2;
    private int rating_count3;
    private int rating_count4;
    private int rating_count5;
    private String packagename;
    private String md5signature;
    private String sha256;
    private int idFichero;
    private String last_versioncode;
    private String minsdk;
    private ArrayList<String> supportedAbis;
    private ArrayList<String> supportedDensities;
    private String icono;
    private String feature;
    private String pegi;
    private int fromUnity;
    private String urlShare;
    /**
     * Starts true while the other availability flags start false, so an entry without
     * isDownloadAllowed, which FIELDS_LIST does not expect, stays downloadable.
     */
    private boolean downloadAllowed = true;
    private boolean comingSoon;
    private boolean tempUnavailable;
    private boolean discontinued;
    private int cached;
    /**
     * The nested content below stays null until a setter or the Parcel constructor fills it;
     * addDataFromJSONObject never touches it.
     */
    private VideoYouTube video;
    private ArrayList<ScreenShot> screenShots;
    private ArrayList<AppInfo> similares;
    private ArrayList<RelatedPost> relatedPosts;
    private ArrayList<Review> reviews;
    private ArrayList<OldVersion> oldVersions;

    public AppInfo() {
    }

    /**
     * A fresh instance means absent keys keep the defaults: 0 for numbers, null for text and
     * lists, and false for flags except downloadAllowed.
     */
    public static AppInfo fromJSONObject(JSONObject json) throws JSONException {
        AppInfo appInfo = new AppInfo();
        appInfo.addDataFromJSONObject(json);
        return appInfo;
    }

    /** Sets every field whose key is present and not null; the others keep their values. */
    public void addDataFromJSONObject(JSONObject json) throws JSONException {
        // isNull is true both for a missing key and for an explicit JSON null, so either leaves
        // the field as it was. getInt accepts "12" as 12, but a value like "abc" throws
        // JSONException, and fields assigned before that point keep their new values.
        if (!json.isNull("id_programa")) idPrograma = json.getInt("id_programa");
        if (!json.isNull("nombre")) nombre = json.getString("nombre");
        if (!json.isNull("descripcioncorta")) descripcioncorta = json.getString("descripcioncorta");
        if (!json.isNull("descripcion")) descripcion = json.getString("descripcion");
        if (!json.isNull("version")) version = json.getString("version");
        if (!json.isNull("autor")) autor = json.getString("autor");
        if (!json.isNull("tamano")) tamano = json.getString("tamano");
        if (!json.isNull("descargas")) descargas = json.getInt("descargas");
        if (!json.isNull("rating")) rating = json.getInt("rating");
        if (!json.isNull("rating_count")) rating_count = json.getInt("rating_count");
        if (!json.isNull("rating_count1")) rating_count1 = json.getInt("rating_count1");
        if (!json.isNull("rating_count2")) rating_count2 = json.getInt("rating_count2");
        if (!json.isNull("rating_count3")) rating_count3 = json.getInt("rating_count3");
        if (!json.isNull("rating_count4")) rating_count4 = json.getInt("rating_count4");
        if (!json.isNull("rating_count5")) rating_count5 = json.getInt("rating_count5");
        if (!json.isNull("packagename")) packagename = json.getString("packagename");
        if (!json.isNull("md5signature")) md5signature = json.getString("md5signature");
        if (!json.isNull("sha256")) sha256 = json.getString("sha256");
        if (!json.isNull("id_fichero")) idFichero = json.getInt("id_fichero");
        if (!json.isNull("last_versioncode")) last_versioncode = json.getString("last_versioncode");
        if (!json.isNull("minsdk")) minsdk = json.getString("minsdk");
        // Replaces the whole list rather than appending to it, and a value that is not an array
        // makes getJSONArray throw.
        if (!json.isNull("supported_abis")) supportedAbis = stringList(json.getJSONArray("supported_abis"));
        if (!json.isNull("supported_densities")) supportedDensities = stringList(json.getJSONArray("supported_densities"));
        if (!json.isNull("icono")) icono = json.getString("icono");
        if (!json.isNull("feature")) feature = json.getString("feature");
        if (!json.isNull("pegi")) pegi = json.getString("pegi");
        if (!json.isNull("fromUnity")) fromUnity = json.getInt("fromUnity");
        if (!json.isNull("urlShare")) urlShare = json.getString("urlShare");
        // getBoolean accepts true and false or the strings "true" and "false"; anything else
        // throws.
        if (!json.isNull("isDownloadAllowed")) downloadAllowed = json.getBoolean("isDownloadAllowed");
        if (!json.isNull("isComingSoon")) comingSoon = json.getBoolean("isComingSoon");
        if (!json.isNull("isTempUnavailable")) tempUnavailable = json.getBoolean("isTempUnavailable");
        if (!json.isNull("isDiscontinued")) discontinued = json.getBoolean("isDiscontinued");
        if (!json.isNull("cached")) cached = json.getInt("cached");
    }

    /**
     * Builds a new list on each call and turns each element into text through getString, so [24,
     * "arm64-v8a"] gives the strings "24" and "arm64-v8a".
     */
    private static ArrayList<String> stringList(JSONArray array) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getString(i));
        return list;
    }

    /**
     * Reads a related-posts reply {success, data[]{link, imagen, date, title, badge}}. A reply
     * that is not JSON, or whose success is not 1, gives an empty list.
     */
    public ArrayList<RelatedPost> relatedPostsFromJson(String json) {
        ArrayList<RelatedPost> posts = new ArrayList<>();
        try {
            // Text that is not JSON makes this constructor throw JSONException, which the catch
            // below turns into an empty list.
            JSONObject response = new JSONObject(json);
            JSONArray data = response.optJSONArray("data");
            // optInt coerces, so success given as the string "1" also passes; a missing success,
            // or data that is missing or not an array, leaves the list empty.
            if (response.optInt("success", 0) == 1 && data != null) {
                for (int i = 0; i < data.length(); i++) {
                    // An entry that is not an object throws here; posts parsed before it are still
                    // returned, because the list is returned after the catch.
                    JSONObject item = data.getJSONObject(i);
                    RelatedPost post = new RelatedPost();
                    if (!item.isNull("link")) post.setLink(item.getString("link"));
                    if (!item.isNull("imagen")) post.setImageUrl(item.getString("imagen"));
                    if (!item.isNull("date")) post.setDate(item.getString("date"));
                    if (!item.isNull("title")) post.setTitle(item.getString("title"));
                    if (!item.isNull("badge")) post.setBadge(item.getString("badge"));
                    // Added even when every key is null, so an entry {} yields a RelatedPost with
                    // all fields unset.
                    posts.add(post);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return posts;
    }

    /** Same report format as the other models' checks: unused keys, "-----", then missed keys. */
    static String checkFields(JSONObject jsonObjectData, String... mandatory) {
        StringBuilder dataLog = new StringBuilder();
        // Copied into an ArrayList because Arrays.asList gives a fixed-size list whose remove
        // would throw; remove drops only the first match, so a key listed twice in mandatory is
        // reported missed once even when the object has it.
        ArrayList<String> mandatoryFields = new ArrayList<>(Arrays.asList(mandatory));
        try {
            Iterator<String> keys = jsonObjectData.keys();
            while (keys.hasNext()) {
                String currentKey = keys.next();
                if (mandatoryFields.contains(currentKey)) {
                    mandatoryFields.remove(currentKey);
                } else {
                    // get returns the raw value, so nested objects and arrays print as their JSON
                    // text and a JSON null prints as null.
                    dataLog.append("Field unused: ").append(currentKey).append(": ")
                            .append(jsonObjectData.get(currentKey)).append('\n');
                }
            }
            dataLog.append("-----").append('\n');
            for (String fieldMissed : mandatoryFields) {
                dataLog.append("Field missed: ").append(fieldMissed).append('\n');
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dataLog.toString();
    }

    /** getProgram's data. */
    public String checkFieldsAppInfo(JSONObject jsonObjectData) {
        return checkFields(jsonObjectData, FIELDS_DETAIL);
    }

    /** One entry of an app list (top, recent, featured, similars...). */
    public String checkFieldsAppInList(JSONObject jsonObjectData) {
        return checkFields(jsonObjectData, FIELDS_LIST);
    }

    /** One entry of search's data.results. */
    public String checkFieldSearchApp(JSONObject jsonObjectData) {
        return checkFields(jsonObjectData, FIELDS_LIST);
    }

    /** One entry of similars' data. */
    public String checkFieldsSimilars(JSONObject jsonObjectData) {
        return checkFields(jsonObjectData, FIELDS_LIST);
    }

    /** getIdProgram's data. */
    public String checkFieldIdProgram(JSONObject jsonObjectData) {
        // With a single expected key, the report for {"id":7} is just the separator line, since
        // nothing is unused or missed.
        return checkFields(jsonObjectData, "id");
    }

    /** getUrlByPackagenameMd5signature's data. */
    public String checkFieldUrlByPackageNameMd5(JSONObject jsonObjectData) {
        return checkFields(jsonObjectData, "app_url");
    }

    /** The first entry of getAppLanguages' data.languages or getAppAbis' data.abis. */
    public String checkFieldAppLanguagesAndAbis(JSONObject jsonObjectData) {
        // Only the name key is expected, so any other key in a language or ABI entry is listed as
        // unused.
        return checkFields(jsonObjectData, "name");
    }

    /** Reads in the order writeToParcel writes. */
    protected AppInfo(Parcel in) {
        idPrograma = in.readInt();
        nombre = in.readString();
        descripcioncorta = in.readString();
        descripcion = in.readString();
        version = in.readString();
        autor = in.readString();
        tamano = in.readString();
        descargas = in.readInt();
        rating = in.readInt();
        rating_count = in.readInt();
        rating_count1 = in.readInt();
        rating_count2 = in.readInt();
        rating_count3 = in.readInt();
        rating_count4 = in.readInt();
        rating_count5 = in.readInt();
        packagename = in.readString();
        md5signature = in.readString();
        sha256 = in.readString();
        idFichero = in.readInt();
        last_versioncode = in.readString();
        minsdk = in.readString();
        // createStringArrayList pairs with writeStringList, and a list that was null when written
        // comes back null rather than empty.
        supportedAbis = in.createStringArrayList();
        supportedDensities = in.createStringArrayList();
        icono = in.readString();
        feature = in.readString();
        pegi = in.readString();
        fromUnity = in.readInt();
        urlShare = in.readString();
        // Mirrors the 1-or-0 writes in writeToParcel; any other int reads as false, which for
        // downloadAllowed differs from its default of true.
        downloadAllowed = in.readInt() == 1;
        comingSoon = in.readInt() == 1;
        tempUnavailable = in.readInt() == 1;
        discontinued = in.readInt() == 1;
        cached = in.readInt();
        video = in.readTypedObject(VideoYouTube.CREATOR);
        screenShots = in.createTypedArrayList(ScreenShot.CREATOR);
        // Similar apps use this class's own CREATOR, so each nested AppInfo is rebuilt with its
        // own nested lists in turn.
        similares = in.createTypedArrayList(CREATOR);
        relatedPosts = in.createTypedArrayList(RelatedPost.CREATOR);
        reviews = in.createTypedArrayList(Review.CREATOR);
        oldVersions = in.createTypedArrayList(OldVersion.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must stay in step with the Parcel constructor: each read there takes the next value in
        // this sequence, so one missing write misaligns every later field.
        dest.writeInt(idPrograma);
        dest.writeString(nombre);
        dest.writeString(descripcioncorta);
        dest.writeString(descripcion);
        dest.writeString(version);
        dest.writeString(autor);
        dest.writeString(tamano);
        dest.writeInt(descargas);
        dest.writeInt(rating);
        dest.writeInt(rating_count);
        dest.writeInt(rating_count1);
        dest.writeInt(rating_count2);
        dest.writeInt(rating_count3);
        dest.writeInt(rating_count4);
        dest.writeInt(rating_count5);
        dest.writeString(packagename);
        dest.writeString(md5signature);
        dest.writeString(sha256);
        dest.writeInt(idFichero);
        dest.writeString(last_versioncode);
        dest.writeString(minsdk);
        dest.writeStringList(supportedAbis);
        dest.writeStringList(supportedDensities);
        dest.writeString(icono);
        dest.writeString(feature);
        dest.writeString(pegi);
        dest.writeInt(fromUnity);
        dest.writeString(urlShare);
        dest.writeInt(downloadAllowed ? 1 : 0);
        dest.writeInt(comingSoon ? 1 : 0);
        dest.writeInt(tempUnavailable ? 1 : 0);
        dest.writeInt(discontinued ? 1 : 0);
        dest.writeInt(cached);
        // writeTypedObject records whether video is null before writing it, which readTypedObject
        // relies on; flags are passed on to VideoYouTube's own writeToParcel.
        dest.writeTypedObject(video, flags);
        // writeTypedList also accepts null lists, and each element is written with its own type's
        // writeToParcel.
        dest.writeTypedList(screenShots);
        dest.writeTypedList(similares);
        dest.writeTypedList(relatedPosts);
        dest.writeTypedList(reviews);
        dest.writeTypedList(oldVersions);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            return new AppInfo(in);
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    /** The feature image URL sized for this screen, as served in WebP. */
    public String getFeatureWithParams() {
        // A null feature gives null instead of the text "null" followed by the parameters;
        // otherwise the result is the feature URL, then the value of getFeatureParams(), then
        // ":webp", in that order.
        return feature == null ? null : feature + UptodownApp.Companion.getFeatureParams() + ":webp";
    }

    /** The icon URL as served in WebP. */
    public String getIconoWithParams() {
        // As with the feature image, a null icon stays null rather than becoming "null:webp".
        return icono == null ? null : icono + ":webp";
    }

    /**
     * Many fields, such as descripcion, autor, the rating counts, icono and the availability
     * flags, have getters but no setters, so they change only through addDataFromJSONObject or the
     * Parcel constructor.
     */
    public int getIdPrograma() { return idPrograma; }
    public void setIdPrograma(int idPrograma) { this.idPrograma = idPrograma; }
    public String getNombre() { return nombre; }
    public void setNombre(String nombre) { this.nombre = nombre; }
    public String getDescripcioncorta() { return descripcioncorta; }
    public void setDescripcioncorta(String descripcioncorta) { this.descripcioncorta = descripcioncorta; }
    public String getDescripcion() { return descripcion; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getAutor() { return autor; }
    /** Size in bytes, as text. */
    public String getTamano() { return tamano; }
    public int getDescargas() { return descargas; }
    /** Average rating in tenths: 45 is 4.5 stars. */
    public int getRating() { return rating; }
    public int getRating_count() { return rating_count; }
    public int getRating_count1() { return rating_count1; }
    public int getRating_count2() { return rating_count2; }
    public int getRating_count3() { return rating_count3; }
    public int getRating_count4() { return rating_count4; }
    public int getRating_count5() { return rating_count5; }
    public String getPackagename() { return packagename; }
    public void setPackagename(String packagename) { this.packagename = packagename; }
    public String getMd5signature() { return md5signature; }
    public String getSha256() { return sha256; }
    public int getIdFichero() { return idFichero; }
    public String getLast_versioncode() { return last_versioncode; }
    public void setLast_versioncode(String last_versioncode) { this.last_versioncode = last_versioncode; }
    public String getMinsdk() { return minsdk; }
    public ArrayList<String> getSupportedAbis() { return supportedAbis; }
    public ArrayList<String> getSupportedDensities() { return supportedDensities; }
    public String getFeature() { return feature; }
    public void setFeature(String feature) { this.feature = feature; }
    public String getPegi() { return pegi; }
    /** 1 when the app sells in-app items. */
    public int getFromUnity() { return fromUnity; }
    public String getUrlShare() { return urlShare; }
    public boolean isDownloadAllowed() { return downloadAllowed; }
    public boolean isComingSoon() { return comingSoon; }
    public boolean isTempUnavailable() { return tempUnavailable; }
    public boolean isDiscontinued() { return discontinued; }
    /** Not 0 when this record already holds the full details. */
    public int getCached() { return cached; }
    public VideoYouTube getVideo() { return video; }
    public void setVideo(VideoYouTube video) { this.video = video; }
    /**
     * The nested-content setters keep the very list passed in, so later changes to that list show
     * through getScreenShots and the other getters.
     */
    public ArrayList<ScreenShot> getScreenShots() { return screenShots; }
    public void setScreenShots(ArrayList<ScreenShot> screenShots) { this.screenShots = screenShots; }
    public ArrayList<AppInfo> getSimilares() { return similares; }
    public void setSimilares(ArrayList<AppInfo> similares) { this.similares = similares; }
    public ArrayList<RelatedPost> getRelatedPosts() { return relatedPosts; }
    public void setRelatedPosts(ArrayList<RelatedPost> relatedPosts) { this.relatedPosts = relatedPosts; }
    public ArrayList<Review> getReviews() { return reviews; }
    public void setReviews(ArrayList<Review> reviews) { this.reviews = reviews; }
    public ArrayList<OldVersion> getOldVersions() { return oldVersions; }
    public void setOldVersions(ArrayList<OldVersion> oldVersions) { this.oldVersions = oldVersions; }
}
