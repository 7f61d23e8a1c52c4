package com.evvirex.larkcore.request.Bean;

/**
 * Server version and licence state, sent as JSON text in the reply's message field. All values
 * are strings, remainMinutes included.
 */
public class VersionInfoBean {
    public String version;
    public String snTypeName;
    public String remainMinutes;
    public String mId;

    public String getVersion() {
        return version;
    }

    public String getSnTypeName() {
        return snTypeName;
    }

    public String getRemainMinutes() {
        return remainMinutes;
    }

    public String getMId() {
        return mId;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setSnTypeName(String snTypeName) {
        this.snTypeName = snTypeName;
    }

    public void setRemainMinutes(String remainMinutes) {
        this.remainMinutes = remainMinutes;
    }

    public void setMId(String mId) {
        this.mId = mId;
    }
}
