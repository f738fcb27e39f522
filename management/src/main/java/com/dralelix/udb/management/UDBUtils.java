/*
 * Builds copies of DynamoDB user-mapping and cookie records that keep every field except one
 * timestamp, which the caller supplies.
 */
package com.dralelix.udb.management;

import com.dralelix.udb.dynamodb.model.DynamoCookiesData;
import com.dralelix.udb.dynamodb.model.DynamoUserMapping;

import java.util.Date;

public class UDBUtils {

    /**
     * Private so the class is never instantiated; it holds only static helpers.
     */
    private UDBUtils(){

    }

    public static DynamoUserMapping cloneWithNewTimestamp(final DynamoUserMapping toClone, final Date newTimestamp){
        // newTimestamp takes the fourth constructor slot, while the last-record-update value is
        // copied unchanged; a null toClone throws NullPointerException at the first getter.
        return new DynamoUserMapping(toClone.getPartnerUserId(), toClone.getPartnerName(), toClone.getEnsembleUserId(), newTimestamp, toClone.getLastRecordUpdate());
    }

    public static DynamoCookiesData cloneWithNewTimestamp(final DynamoCookiesData toClone, final Date newTimestamp){
        // Here newTimestamp goes in the second constructor slot; every other field comes from
        // toClone.
        return new DynamoCookiesData(toClone.getPixels(), newTimestamp, toClone.getUserId(), toClone.getAdvertiserId());
    }
}
