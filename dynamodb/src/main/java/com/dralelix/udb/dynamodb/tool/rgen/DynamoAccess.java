/*
 * Maps generator records to and from DynamoDB items over one client. batchWrite and writeItem turn
 * each record into the same attribute map; batchWrite sends the maps as one batch of put requests
 * and writeItem sends a single put. getByKey fetches an item by its hash key and rebuilds a record
 * from four of its attributes. The client is the only state, and each method builds its request
 * from its arguments alone.
 */
package com.dralelix.udb.dynamodb.tool.rgen;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.BatchWriteItemRequest;
import com.amazonaws.services.dynamodb.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.PutItemRequest;
import com.amazonaws.services.dynamodb.model.PutItemResult;
import com.amazonaws.services.dynamodb.model.PutRequest;
import com.amazonaws.services.dynamodb.model.WriteRequest;
import com.dralelix.udb.common.rgen.UDBRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DynamoAccess {

  public static final String FIELD_KEY = "Key";
  public static final String FIELD_USER_ID = "UserId";
  public static final String FIELD_ADVERTISER_ID = "AdvertiserId";
  public static final String FIELD_PIXEL_ID = "PixelId";
  /**
   * Each UT value is stored under this prefix plus its array index: UT_0, UT_1 and so on.
   */
  public static final String FIELD_UT_PREFIX = "UT_";

  private AmazonDynamoDBClient dynamoClient;

  public DynamoAccess(AmazonDynamoDBClient aDynamoClient) {
    dynamoClient = aDynamoClient;
  }

  public BatchWriteItemResult batchWrite(String aTableName,
                                         List<UDBRecord> aRecordsList) {
    // All puts go to the one table, so this map holds a single entry.
    Map<String, List<WriteRequest>> requestItems
        = new HashMap<String, List<WriteRequest>>(1);
    List<WriteRequest> writeRequests = new ArrayList<WriteRequest>(aRecordsList.size());
    for (UDBRecord record : aRecordsList) {
      // Sized for the four fixed attributes plus ten UT values, the count the record builder
      // produces. More values only make the map grow.
      Map<String, AttributeValue> recordProps = new HashMap<String, AttributeValue>(14);
      recordProps.put(FIELD_KEY, new AttributeValue(record.getKey()));
      recordProps.put(FIELD_USER_ID, new AttributeValue(record.getUserId()));
      recordProps.put(FIELD_ADVERTISER_ID, new AttributeValue(record.getAdvertiserId()));
      recordProps.put(FIELD_PIXEL_ID, new AttributeValue(record.getPixelId()));
      String[] uts = record.getUt();
      for (int i = 0; i < uts.length; i++) {
        // A record with three UT values gets UT_0, UT_1 and UT_2 in addition to the four fixed
        // attributes.
        recordProps.put(FIELD_UT_PREFIX + i, new AttributeValue(uts[i]));
      }
      PutRequest putRequest = new PutRequest().withItem(recordProps);
      WriteRequest writeRequest = new WriteRequest().withPutRequest(putRequest);
      writeRequests.add(writeRequest);
    }
    requestItems.put(aTableName, writeRequests);
    BatchWriteItemRequest batchWriteRequest =
        new BatchWriteItemRequest().withRequestItems(requestItems);
    // The result comes back as is, with any items the service left unprocessed. The write task
    // checks those items.
    return dynamoClient.batchWriteItem(batchWriteRequest);
  }

  public PutItemResult writeItem(String aTableName,
                                 UDBRecord record) {
    // Same attribute layout as batchWrite, so items written either way read back alike.
    Map<String, AttributeValue> recordProps = new HashMap<String, AttributeValue>(14);
    recordProps.put(FIELD_KEY, new AttributeValue(record.getKey()));
    recordProps.put(FIELD_USER_ID, new AttributeValue(record.getUserId()));
    recordProps.put(FIELD_ADVERTISER_ID, new AttributeValue(record.getAdvertiserId()));
    recordProps.put(FIELD_PIXEL_ID, new AttributeValue(record.getPixelId()));
    String[] uts = record.getUt();
    for (int i = 0; i < uts.length; i++) {
      recordProps.put(FIELD_UT_PREFIX + i, new AttributeValue(uts[i]));
    }
    PutItemRequest putRequest = new PutItemRequest()
        .withTableName(aTableName)
        .withItem(recordProps);
    return dynamoClient.putItem(putRequest);
  }

  public UDBRecord getByKey(String aTableName, String aSearchKey) {
      UDBRecord record = null;
      // The search key is sent as the string hash key element; no range key is given.
      Key key = new Key(new AttributeValue(aSearchKey));
      GetItemRequest request = new GetItemRequest(aTableName, key);
      GetItemResult result = dynamoClient.getItem(request);
      Map<String, AttributeValue> props = result.getItem();
      // A missing item comes back as null or as an empty map. Both yield a null record, which the
      // read task counts as not found.
      if (props == null) return record;
      if (props.isEmpty()) return record;
      record = new UDBRecord();
      // Only the four fixed attributes are read back, and UT values are ignored. An item that
      // lacks any of the four throws NullPointerException here.
      record.setKey(props.get(FIELD_KEY).getS());
      record.setPixelId(props.get(FIELD_PIXEL_ID).getS());
      record.setAdvertiserId(props.get(FIELD_ADVERTISER_ID).getS());
      record.setUserId(props.get(FIELD_USER_ID).getS());
      return record;
  }

}
