/*
 * DynamoDBMapper entity for the CookiesData table: the userId attribute is the hash key and
 * advertiserId the range key, so one user has one row per advertiser. Pixels are kept as JSON
 * text, and lastUpdate is written through UDBDateMarshaller as millisecond UTC text.
 * prevLastUpdate is marked DynamoDBIgnore, so the mapper neither writes nor loads it; it lives
 * only in the object. The mapper finds attribute names from the annotated getters and uses the
 * matching setters and the no-argument constructor when loading.
 */
package com.dralelix.udb.dynamodb.model;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMarshalling;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.dralelix.udb.dynamodb.UDBDateMarshaller;

import java.util.Date;

/**
 * An instance of <code>DynamoCookiesData</code> holds the pixels of one user for one advertiser. A
 * composite key is used where the hashkey is the user ID and the advertiser ID is the range key.
 */
@DynamoDBTable(tableName = "CookiesData")
public class DynamoCookiesData implements DynamoUDBEntity {

    /**
     * Held as text; the mapper stores it as a plain string attribute.
     */
    private String pixels;
    private Date lastUpdate;
    private String userId;
    private String advertiserId;
    /**
     * Never stored; after a load it stays null until set by code.
     */
    private Date prevLastUpdate;

    public DynamoCookiesData() {}

    /**
     * Leaves prevLastUpdate null; TableDataManagerTest passes a null lastUpdate here.
     */
    public DynamoCookiesData(String pixels, Date lastUpdate, String userId, String advertiserId) {
        this.pixels = pixels;
        this.lastUpdate = lastUpdate;
        this.userId = userId;
        this.advertiserId = advertiserId;
    }

    @DynamoDBHashKey(attributeName = "userId")
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @DynamoDBRangeKey(attributeName = "advertiserId")
    public String getAdvertiserId() {
        return advertiserId;
    }

    public void setAdvertiserId(String advertiserId) {
        this.advertiserId = advertiserId;
    }

    /**
     * The pixels as JSON text.
     */
    @DynamoDBAttribute(attributeName = "pixels")
    public String getPixels() {
        return pixels;
    }

    public void setPixels(String pixels) {
        this.pixels = pixels;
    }

    /**
     * Dates go through UDBDateMarshaller, whose marshall/unmarshall round trip keeps the
     * milliseconds, as UDBDateFormatterTest checks.
     */
    @Override
    @DynamoDBMarshalling(marshallerClass = UDBDateMarshaller.class)
    @DynamoDBAttribute(attributeName = "lastUpdate")
    public Date getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    @DynamoDBIgnore
    public Date getPrevLastUpdate() {
        return prevLastUpdate;
    }

    @Override
    public void setPrevLastUpdate(Date prevLastUpdate) {
        this.prevLastUpdate = prevLastUpdate;
    }

    @Override
    public String toString() {
        // Prints the whole pixels text, so output grows with the stored JSON.
        return "DynamoCookiesData{" +
                "userId='" + userId + '\'' +
                ", advertiserId='" + advertiserId + '\'' +
                ", pixels='" + pixels + '\'' +
                ", lastUpdate=" + lastUpdate +
                ", prevLastUpdate=" + prevLastUpdate +
                '}';
    }
}
