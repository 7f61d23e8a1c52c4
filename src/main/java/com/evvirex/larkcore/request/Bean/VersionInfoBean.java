package com.evvirex.larkcore.request.Bean;

/**
 * All values, including remainMinutes, are strings; convert before arithmetic.
 */
public class VersionInfoBean {//result实体

    public String remainMinutes;
    public String snTypeName;
    public String version;
    public String mId;

    /**
     * The accessor pair for field mId is named getMId and setMId.
     */
    public String getMId() {
        return mId;
    }

    public String getRemainMinutes() {
        return remainMinutes;
    }

    public String getSnTypeName() {
        return snTypeName;
    }

    public String getVersion() {
        return version;
    }

    public void setMId(String mId) {
        this.mId = mId;
    }

    public void setRemainMinutes(String remainMinutes) {
        this.remainMinutes = remainMinutes;
    }

    public void setSnTypeName(String snTypeName) {
        this.snTypeName = snTypeName;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
