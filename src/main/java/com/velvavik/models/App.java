/*
 * Holds one installed app's package metadata as plain properties and moves it between Android
 * components as a Parcelable. The Parcel constructor and writeToParcel read and write the nineteen
 * fields in one fixed sequence, so both must change together, since a field added to only one
 * shifts every value after it. Status travels as its enum constant's name and systemApp as the int
 * 1 or 0, and CREATOR is what Parcel uses to rebuild single instances and arrays.
 */
package com.velvavik.models;

import android.os.Parcel;
import android.os.Parcelable;

/** An app installed on the device, as read from the package manager and kept in the "apps" table. */
public class App implements Parcelable {

    /** OUTDATED comes first: lists sorted by status show apps with an update at the top. */
    public enum Status { OUTDATED, UPDATED }

    private String packagename;
    private String name;
    private String defaultName;
    private String versionCode;
    private String versionName;
    private String md5signature;
    private String md5;
    private String sha256;
    private long size;
    private boolean systemApp;
    /**
     * exclude and excludeFromTracking are ints, not booleans, and pass through the parcel
     * unchanged, so any value, not only 0 or 1, survives a round trip.
     */
    private int exclude;
    private int excludeFromTracking;
    /**
     * Defaults to UPDATED, so an instance counts as up to date until something sets OUTDATED; it
     * must not be null when parceling, because writeToParcel calls status.name() on it.
     */
    private Status status = Status.UPDATED;
    private String installerPackagename;
    /**
     * firstInstallTime and lastUpdateTime are copied as raw long values; nothing here puts a unit
     * or range on them.
     */
    private long firstInstallTime;
    private long lastUpdateTime;
    private int minSdkVersion;
    private int targetSdkVersion;
    private String urlFicha;

    public App() {
    }

    /** Reads in the order writeToParcel writes. */
    protected App(Parcel in) {
        packagename = in.readString();
        name = in.readString();
        defaultName = in.readString();
        versionCode = in.readString();
        versionName = in.readString();
        md5signature = in.readString();
        md5 = in.readString();
        sha256 = in.readString();
        size = in.readLong();
        // writeToParcel writes 1 for true and 0 for false; any other int read here becomes false.
        systemApp = in.readInt() == 1;
        exclude = in.readInt();
        excludeFromTracking = in.readInt();
        // Rebuilds the enum from the name written by status.name(); a string that names no Status
        // constant makes valueOf throw IllegalArgumentException.
        status = Status.valueOf(in.readString());
        installerPackagename = in.readString();
        firstInstallTime = in.readLong();
        lastUpdateTime = in.readLong();
        minSdkVersion = in.readInt();
        targetSdkVersion = in.readInt();
        urlFicha = in.readString();
    }

    /**
     * The order here is the contract with the Parcel constructor: swapping name and defaultName in
     * only one of the two places would hand each app the other's value on the receiving side.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packagename);
        dest.writeString(name);
        dest.writeString(defaultName);
        dest.writeString(versionCode);
        dest.writeString(versionName);
        dest.writeString(md5signature);
        dest.writeString(md5);
        dest.writeString(sha256);
        dest.writeLong(size);
        dest.writeInt(systemApp ? 1 : 0);
        dest.writeInt(exclude);
        dest.writeInt(excludeFromTracking);
        dest.writeString(status.name());
        dest.writeString(installerPackagename);
        dest.writeLong(firstInstallTime);
        dest.writeLong(lastUpdateTime);
        dest.writeInt(minSdkVersion);
        dest.writeInt(targetSdkVersion);
        dest.writeString(urlFicha);
    }

    @Override
    public int describeContents() {
        // 0 because no field is a file descriptor.
        return 0;
    }

    /**
     * Android calls createFromParcel to rebuild an App from what writeToParcel wrote, and newArray
     * when a parcel holds an array of them.
     */
    public static final Creator<App> CREATOR = new Creator<App>() {
        @Override
        public App createFromParcel(Parcel in) {
            return new App(in);
        }

        @Override
        public App[] newArray(int size) {
            // The array comes back filled with nulls, and Parcel fills the slots.
            return new App[size];
        }
    };

    public String getPackagename() { return packagename; }
    public void setPackagename(String packagename) { this.packagename = packagename; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getDefaultName() { return defaultName; }
    public void setDefaultName(String defaultName) { this.defaultName = defaultName; }
    public String getVersionCode() { return versionCode; }
    public void setVersionCode(String versionCode) { this.versionCode = versionCode; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public String getMd5signature() { return md5signature; }
    public void setMd5signature(String md5signature) { this.md5signature = md5signature; }
    public String getMd5() { return md5; }
    public void setMd5(String md5) { this.md5 = md5; }
    public String getSha256() { return sha256; }
    public void setSha256(String sha256) { this.sha256 = sha256; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    public boolean isSystemApp() { return systemApp; }
    public void setSystemApp(boolean systemApp) { this.systemApp = systemApp; }
    public int getExclude() { return exclude; }
    public void setExclude(int exclude) { this.exclude = exclude; }
    public int getExcludeFromTracking() { return excludeFromTracking; }
    public void setExcludeFromTracking(int excludeFromTracking) { this.excludeFromTracking = excludeFromTracking; }
    public Status getStatus() { return status; }
    public void setStatus(Status status) { this.status = status; }
    public String getInstallerPackagename() { return installerPackagename; }
    public void setInstallerPackagename(String installerPackagename) { this.installerPackagename = installerPackagename; }
    public long getFirstInstallTime() { return firstInstallTime; }
    public void setFirstInstallTime(long firstInstallTime) { this.firstInstallTime = firstInstallTime; }
    public long getLastUpdateTime() { return lastUpdateTime; }
    public void setLastUpdateTime(long lastUpdateTime) { this.lastUpdateTime = lastUpdateTime; }
    public int getMinSdkVersion() { return minSdkVersion; }
    public void setMinSdkVersion(int minSdkVersion) { this.minSdkVersion = minSdkVersion; }
    public int getTargetSdkVersion() { return targetSdkVersion; }
    public void setTargetSdkVersion(int targetSdkVersion) { this.targetSdkVersion = targetSdkVersion; }
    public String getUrlFicha() { return urlFicha; }
    public void setUrlFicha(String urlFicha) { this.urlFicha = urlFicha; }

    @Override
    public String toString() {
        // Prints every field, hashes and install times included, through string concatenation, so
        // null fields show as the text null.
        return "App{packagename=" + packagename + ", name=" + name + ", defaultName=" + defaultName
                + ", versionCode=" + versionCode + ", versionName=" + versionName
                + ", md5signature=" + md5signature + ", md5=" + md5 + ", sha256=" + sha256
                + ", size=" + size + ", systemApp=" + systemApp + ", exclude=" + exclude
                + ", excludeFromTracking=" + excludeFromTracking + ", status=" + status
                + ", installerPackagename=" + installerPackagename
                + ", firstInstallTime=" + firstInstallTime + ", lastUpdateTime=" + lastUpdateTime
                + ", minSdkVersion=" + minSdkVersion + ", targetSdkVersion=" + targetSdkVersion
                + ", urlFicha=" + urlFicha + "}";
    }
}
