/*
 * Produces records for one advertiser and pixel pair chosen at construction. Each create call only
 * draws a new random user id, and the key joins the user id and advertiser id with a bar.
 */
package com.dralelix.udb.common.rgen;

import java.util.Random;

import org.apache.commons.lang.RandomStringUtils;

/**
* Builds UDB records with random user ids for one random advertiser and pixel
* */
public class UDBRecordBuilder {

    private String advertiserId;
    private String pixelId;

    /**
     * Ten ut values fixed per builder: slots 6 to 8 are empty and the rest are random, 20 to 50
     * characters long. Every record receives this same array instance.
     */
    private String[] randomUTs = new String[10];
    private Random random = new Random();

    public UDBRecordBuilder() {
        advertiserId = RandomStringUtils.randomAlphanumeric(5);
        pixelId = RandomStringUtils.randomAlphanumeric(5);

        randomUTs[0] = RandomStringUtils.randomAlphanumeric(20);
        randomUTs[1] = RandomStringUtils.randomAlphanumeric(20);
        randomUTs[2] = RandomStringUtils.randomAlphanumeric(40);
        randomUTs[3] = RandomStringUtils.randomAlphanumeric(40);
        randomUTs[4] = RandomStringUtils.randomAlphanumeric(50);
        randomUTs[5] = RandomStringUtils.randomAlphanumeric(50);

        randomUTs[6] = "";
        randomUTs[7] = "";
        randomUTs[8] = "";

        randomUTs[9] = RandomStringUtils.randomAlphanumeric(50);
    }

    public UDBRecord create() {
        final UDBRecord result = new UDBRecord();
        result.setUserId(String.valueOf(random.nextLong()));

        result.setAdvertiserId(advertiserId);
        result.setPixelId(pixelId);

        result.setUt(randomUTs);


        // For example, user id -4721 with advertiser aB3x9 gives the key -4721|aB3x9; nextLong can
        // be negative.
        result.setKey(result.getUserId() + "|" + result.getAdvertiserId());
        return result;
    }

}
