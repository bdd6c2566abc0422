/*
 * Holds one download's metadata and moves it between components as a Parcelable, written and read
 * field by field in one fixed order. completeFromAppInfo fills the fields that are still unset
 * from an AppInfo. registerDownload then inserts the object through DBManager and takes the new
 * row id. Running completeFromAppInfo first, as TvAppDetailFragment does, means the stored row
 * carries the app's file id, version and size.
 */
package com.velvavik.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.velvavik.util.DBManager;

import java.util.ArrayList;

/** A file to download (an app or one of its old versions), kept in the "downloads" table. */
public class Download implements Parcelable {
    /**
     * Row id in the downloads table. It stays 0 until registerDownload, setId or a Parcel gives it
     * one, and it is the value handed to the download worker as downloadId.
     */
    private int id;
    private int idPrograma;
    private String packagename;
    private String name;
    private String versioncode;
    private String fileId;
    private String md5signature;
    private String filehash;
    /**
     * Total bytes. completeFromAppInfo only fills it while it is 0 or negative.
     */
    private long size;
    private long downloadedSize;
    private int progress;
    /**
     * registerDownload sets this to 1 before the insert, so every row it stores starts as
     * unfinished.
     */
    private int incomplete;
    private int attempts;
    private int downloadAnyway;
    private String supportedAbis;
    private int minsdk;
    private String urlIcon;
    /**
     * May stay null. writeStringList and createStringArrayList carry null through the Parcel, so
     * null stays distinct from an empty list.
     */
    private ArrayList<String> supportedDensities;

    public Download() {
    }

    /** Reads in the order writeToParcel writes. */
    protected Download(Parcel in) {
        id = in.readInt();
        idPrograma = in.readInt();
        packagename = in.readString();
        name = in.readString();
        versioncode = in.readString();
        fileId = in.readString();
        md5signature = in.readString();
        filehash = in.readString();
        size = in.readLong();
        downloadedSize = in.readLong();
        progress = in.readInt();
        incomplete = in.readInt();
        attempts = in.readInt();
        downloadAnyway = in.readInt();
        supportedAbis = in.readString();
        minsdk = in.readInt();
        urlIcon = in.readString();
        supportedDensities = in.createStringArrayList();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must write in exactly the order the Parcel constructor reads. Adding a field on one side
        // only shifts every later read.
        dest.writeInt(id);
        dest.writeInt(idPrograma);
        dest.writeString(packagename);
        dest.writeString(name);
        dest.writeString(versioncode);
        dest.writeString(fileId);
        dest.writeString(md5signature);
        dest.writeString(filehash);
        dest.writeLong(size);
        dest.writeLong(downloadedSize);
        dest.writeInt(progress);
        dest.writeInt(incomplete);
        dest.writeInt(attempts);
        dest.writeInt(downloadAnyway);
        dest.writeString(supportedAbis);
        dest.writeInt(minsdk);
        dest.writeString(urlIcon);
        dest.writeStringList(supportedDensities);
    }

    @Override
    public int describeContents() {
        // 0 because no field here is a file descriptor.
        return 0;
    }

    /**
     * Android finds this field by name when it rebuilds a Download from a Parcel or an Intent
     * extra.
     */
    public static final Creator<Download> CREATOR = new Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel in) {
            return new Download(in);
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };

    /**
     * Fills what is still unset from the app's record: a download of an old version comes with
     * its own fileId and versioncode, which are kept.
     */
    public void completeFromAppInfo(AppInfo appInfo, Context context) {
        // Each step fills a field only while it holds its default (null or 0). Values set earlier,
        // such as an old version's fileId and versioncode, therefore win over the app's latest
        // ones.
        if (packagename == null) packagename = appInfo.getPackagename();
        if (idPrograma == 0) idPrograma = appInfo.getIdPrograma();
        // The file id is kept as text. For example, idFichero 123 becomes "123", the same form
        // TvAppDetailFragment passes to getDownloadByFileId.
        if (fileId == null) fileId = String.valueOf(appInfo.getIdFichero());
        if (versioncode == null) versioncode = appInfo.getLast_versioncode();
        if (md5signature == null) md5signature = appInfo.getMd5signature();
        if (urlIcon == null) urlIcon = appInfo.getIconoWithParams();
        // A minsdk text such as "21" becomes 21. Text that is not a number prints a stack trace
        // and leaves 0, so a later call tries again.
        if (minsdk == 0 && appInfo.getMinsdk() != null) {
            try {
                minsdk = Integer.parseInt(appInfo.getMinsdk());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        if (supportedAbis == null && appInfo.getSupportedAbis() != null) {
            // Values such as arm64-v8a and armeabi-v7a are stored as "arm64-v8a,armeabi-v7a".
            supportedAbis = String.join(",", appInfo.getSupportedAbis());
        }
        if (supportedDensities == null) supportedDensities = appInfo.getSupportedDensities();
        // Parses like minsdk: "1048576" gives 1048576 bytes, and bad text leaves the current
        // value.
        if (size <= 0 && appInfo.getTamano() != null) {
            try {
                size = Long.parseLong(appInfo.getTamano());
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
    }

    /** Stores this download, unfinished, and takes the new row id; returns that id, or -1 if nothing was stored. */
    public int registerDownload(Context context) {
        // Marked unfinished before insertDownload, so the stored row says so too.
        incomplete = 1;
        DBManager db = DBManager.getInstance(context);
        // The database is opened just for this single insert and closed right after it.
        db.abrir();
        long rowId = db.insertDownload(this);
        db.cerrar();
        // id changes only on a non-negative row id, so a failed insert leaves the previous id. The
        // long row id is narrowed to int for both the field and the return value.
        if (rowId >= 0) id = (int) rowId;
        return (int) rowId;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public int getIdPrograma() { return idPrograma; }
    public void setIdPrograma(int idPrograma) { this.idPrograma = idPrograma; }
    public String getPackagename() { return packagename; }
    public void setPackagename(String packagename) { this.packagename = packagename; }
    /** File name in the downloads folder. */
    public String getName() { return name; }

    /** Names the file "packagename_id.ext", id being the file id, the version code or a time. */
    public void setName(String packagename, String idOrVersion, String ext) {
        // For example, ("a.b.c", "105", "apk") gives "a.b.c_105.apk".
        this.name = packagename + "_" + idOrVersion + "." + ext;
    }

    public void setName(String name) { this.name = name; }
    public String getVersioncode() { return versioncode; }
    public void setVersioncode(String versioncode) { this.versioncode = versioncode; }
    public String getFileId() { return fileId; }
    public void setFileId(String fileId) { this.fileId = fileId; }
    public String getMd5signature() { return md5signature; }
    public void setMd5signature(String md5signature) { this.md5signature = md5signature; }
    /** Expected SHA-256 of the file. */
    public String getFilehash() { return filehash; }
    public void setFilehash(String filehash) { this.filehash = filehash; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public long getDownloadedSize() { return downloadedSize; }
    public void setDownloadedSize(long downloadedSize) { this.downloadedSize = downloadedSize; }
    /** 0..100 */
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
    /** 1 while only part of the file is on disk. */
    public int getIncomplete() { return incomplete; }
    public void setIncomplete(int incomplete) { this.incomplete = incomplete; }
    public int getAttempts() { return attempts; }
    public void setAttempts(int attempts) { this.attempts = attempts; }
    /** 1 when the user allowed this download off Wi-Fi. */
    public int getDownloadAnyway() { return downloadAnyway; }
    public void setDownloadAnyway(int downloadAnyway) { this.downloadAnyway = downloadAnyway; }
    /** Comma-separated ABI names; null when the file runs on any. */
    public String getSupportedAbis() { return supportedAbis; }
    public void setSupportedAbis(String supportedAbis) { this.supportedAbis = supportedAbis; }
    public int getMinsdk() { return minsdk; }
    public void setMinsdk(int minsdk) { this.minsdk = minsdk; }
    public String getUrlIcon() { return urlIcon; }
    public void setUrlIcon(String urlIcon) { this.urlIcon = urlIcon; }
    /** Screen densities (dpi) the file is built for; null or empty when any. */
    public ArrayList<String> getSupportedDensities() { return supportedDensities; }
    public void setSupportedDensities(ArrayList<String> supportedDensities) { this.supportedDensities = supportedDensities; }
}
