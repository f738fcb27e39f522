/*
 * Checks that UDBUtils.cloneWithNewTimestamp copies a user mapping or cookies record with the
 * given date as its timestamp and every other field unchanged.
 */
package com.dralelix.udb.management;

import static org.junit.Assert.assertEquals;

import com.dralelix.udb.dynamodb.model.DynamoCookiesData;
import com.dralelix.udb.dynamodb.model.DynamoUserMapping;

import java.util.Date;

import org.junit.Test;

public class UDBUtilsTest {

    /**
     * Two distinct fixed dates, so a clone that kept the old timestamp fails the comparison.
     */
    private final Date before = new Date(1000);
    private final Date now = new Date(2000);

    @Test
    public void userMappingCloneTakesTheNewTimestamp() {
        DynamoUserMapping clone = UDBUtils.cloneWithNewTimestamp(
                new DynamoUserMapping("partner-user", "partner", "user", before, before), now);
        // The expected mapping has now only as the fourth argument, so the fifth timestamp must
        // stay at before.
        assertEquals(new DynamoUserMapping("partner-user", "partner", "user", now, before), clone);
    }

    @Test
    public void cookiesDataCloneTakesTheNewTimestamp() {
        DynamoCookiesData clone = UDBUtils.cloneWithNewTimestamp(
                new DynamoCookiesData("[]", before, "user", "42"), now);
        assertEquals("[]", clone.getPixels());
        assertEquals(now, clone.getLastUpdate());
        assertEquals("user", clone.getUserId());
        assertEquals("42", clone.getAdvertiserId());
    }
}
