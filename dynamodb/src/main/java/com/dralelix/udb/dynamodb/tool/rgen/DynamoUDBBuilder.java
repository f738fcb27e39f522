/*
 * Produces synthetic records for the write load. Each builder fixes one advertiser id, one pixel
 * id and ten UT strings when it is constructed and reuses them, so its records differ only in user
 * id and key.
 */
package com.dralelix.udb.dynamodb.tool.rgen;

import com.dralelix.udb.common.rgen.UDBRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.RandomStringUtils;

public class DynamoUDBBuilder {

  private String advertiserId;
  private String pixelId;
  private String[] randomUTs = new String[10];
  private Random random = new Random();

  public DynamoUDBBuilder() {
    advertiserId = RandomStringUtils.randomAlphanumeric(5);
    pixelId = RandomStringUtils.randomAlphanumeric(5);
    // The lengths are 20, 20, 40, 40, 50, 50, then three letter-only values of 10, then 50.
    // DynamoAccess stores these ten values as UT_0 to UT_9.
    randomUTs[0] = RandomStringUtils.randomAlphanumeric(20);
    randomUTs[1] = RandomStringUtils.randomAlphanumeric(20);
    randomUTs[2] = RandomStringUtils.randomAlphanumeric(40);
    randomUTs[3] = RandomStringUtils.randomAlphanumeric(40);
    randomUTs[4] = RandomStringUtils.randomAlphanumeric(50);
    randomUTs[5] = RandomStringUtils.randomAlphanumeric(50);
    randomUTs[6] = RandomStringUtils.randomAlphabetic(10);
    randomUTs[7] = RandomStringUtils.randomAlphabetic(10);
    randomUTs[8] = RandomStringUtils.randomAlphabetic(10);
    randomUTs[9] = RandomStringUtils.randomAlphanumeric(50);
  }

  public UDBRecord create() {
    UDBRecord result = new UDBRecord();
    result.setUserId(String.valueOf(random.nextLong()));
    result.setAdvertiserId(advertiserId);
    result.setPixelId(pixelId);
    // The same array object goes into every record this builder creates.
    result.setUt(randomUTs);
    // A user id of 42 with advertiser id aB3xZ gives the key 42|aB3xZ. random.nextLong can be
    // negative, so the key may start with a minus sign.
    result.setKey(result.getUserId() + "|" + result.getAdvertiserId());
    return result;
  }

  public List<UDBRecord> create(int aBatchSize) {
    List<UDBRecord> result = new ArrayList<UDBRecord>(aBatchSize);
    for (int i = 0; i < aBatchSize; i++) {
      result.add(create());
    }
    return result;
  }

}
