/*
 * Public, immutable form of one user's pixels for one advertiser. lastUpdate names the stored
 * version a save is based on: null for a new record, or the value read back. As UDBExample and
 * UDBManagerTest show, it is what conditional saves compare against the stored row.
 */
package com.dralelix.udb.management.model;

import com.dralelix.udb.common.UDBEntity;

import java.util.Date;
import java.util.List;

/**
 * The pixels of one user for one advertiser.
 */
public class CookiesData implements UDBEntity {

    private final Date lastUpdate;
    private final String userId;
    /**
     * An int here, while the stored DynamoCookiesData keeps advertiserId as text.
     */
    private final int advertiserId;
    private final List<PixelData> pixels;

    public CookiesData(Date lastUpdate, String userId, int advertiserId, List<PixelData> pixels) {
        this.lastUpdate = lastUpdate;
        this.userId = userId;
        this.advertiserId = advertiserId;
        // The list is kept as given, so later changes by the caller show through getPixels.
        this.pixels = pixels;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getUserId() {
        return userId;
    }

    public int getAdvertiserId() {
        return advertiserId;
    }

    public List<PixelData> getPixels() {
        return pixels;
    }

    @Override
    public String toString() {
        return "CookiesData{" +
                "userId='" + userId + '\'' +
                ", advertiserId=" + advertiserId +
                ", lastUpdate=" + lastUpdate +
                ", pixels=" + pixels +
                '}';
    }
}
