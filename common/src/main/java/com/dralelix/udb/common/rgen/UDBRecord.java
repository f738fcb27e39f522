/*
 * Mutable holder for one generated record: key, user, advertiser and pixel ids, plus a ut string
 * array that starts as five null slots.
 */
package com.dralelix.udb.common.rgen;

/**
* Content of UDB record
* */
public class UDBRecord {

    private String key;
    private String userId;
    private String advertiserId;
    private String pixelId;
    private String[] ut = new String[5];

    public UDBRecord() {}

    public String getKey() {
        return key;
    }

    public void setKey(String aKey) {
        key = aKey;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String aUserId) {
        userId = aUserId;
    }

    public String getAdvertiserId() {
        return advertiserId;
    }

    public void setAdvertiserId(String aAdvertiserId) {
        advertiserId = aAdvertiserId;
    }

    public String getPixelId() {
        return pixelId;
    }

    public void setPixelId(String aPixelId) {
        pixelId = aPixelId;
    }

    /**
     * getUt and setUt hand over the array reference itself without copying, so records given one
     * array share its contents.
     */
    public String[] getUt() {
        return ut;
    }

    public void setUt(String[] aUT) {
        ut = aUT;
    }

}
