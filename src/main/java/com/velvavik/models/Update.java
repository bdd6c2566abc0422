package com.velvavik.models;

/** An update known for an installed app, kept in the "updates" table. */
public class Update {
    private String packagename;
    private String versionCode;
    private String versionName;
    private long size;
    private String nameApkFile;
    private int ignoreVersion;
    private int downloading;
    private int progress;

    public String getPackagename() { return packagename; }
    public void setPackagename(String packagename) { this.packagename = packagename; }
    public String getVersionCode() { return versionCode; }
    public void setVersionCode(String versionCode) { this.versionCode = versionCode; }
    public String getVersionName() { return versionName; }
    public void setVersionName(String versionName) { this.versionName = versionName; }
    public long getSize() { return size; }
    public void setSize(long size) { this.size = size; }
    /** File name of the downloaded APK, in the downloads folder. */
    public String getNameApkFile() { return nameApkFile; }
    public void setNameApkFile(String nameApkFile) { this.nameApkFile = nameApkFile; }
    /** 1 when the user chose to skip this version. */
    public int getIgnoreVersion() { return ignoreVersion; }
    public void setIgnoreVersion(int ignoreVersion) { this.ignoreVersion = ignoreVersion; }
    public int getDownloading() { return downloading; }
    public void setDownloading(int downloading) { this.downloading = downloading; }
    /** 0..100 */
    public int getProgress() { return progress; }
    public void setProgress(int progress) { this.progress = progress; }
}
