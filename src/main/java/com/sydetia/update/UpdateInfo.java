/*
 * Holds one update entry as a plain bean that is filled by setters and read by getters; nothing is
 * checked or converted, so any field may stay null, or zero for the size.
 */
package com.sydetia.update;

/**
 * One update read from the server's updates.xml.
 */
public class UpdateInfo {
    private String version;
    private String fileName;
    private String description;
    private String deviceName;
    /** Build time in seconds, as the server writes it. */
    private String buildTime;
    /**
     * Kept as the text it was given; nothing here checks its length or letter case.
     */
    private String fileMD5;
    /**
     * Size in bytes as an int; the screens show it in KB, so 5358 appears as 5.2 KB.
     */
    private int size;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getBuildTime() {
        return buildTime;
    }

    public void setBuildTime(String buildTime) {
        this.buildTime = buildTime;
    }

    public String getFileMD5() {
        return fileMD5;
    }

    public void setFileMD5(String fileMD5) {
        this.fileMD5 = fileMD5;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
