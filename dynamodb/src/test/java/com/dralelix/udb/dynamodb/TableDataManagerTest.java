/*
 * Runs TableDataManager against a DynamoStandIn. Class setup creates the COOKIES_DATA table once
 * through TableManager and shares one data manager, built on the same client and a DynamoDBMapper,
 * across both tests. Every call passes the same environment and username, so all of them resolve
 * the same table. Each test uses its own user and advertiser IDs, so rows left by the other test
 * don't change its counts.
 */
package com.dralelix.udb.dynamodb;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.dralelix.udb.dynamodb.model.ColumnName;
import com.dralelix.udb.dynamodb.model.DynamoCookiesData;
import com.dralelix.udb.stubs.DynamoStandIn;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TableDataManagerTest {

    private static final String ENVIRONMENT = "DEV";
    private static final String USERNAME = "data";

    private static DynamoStandIn standIn;
    private static TableDataManager dataManager;

    @BeforeClass
    public static void createTable() throws Exception {
        standIn = new DynamoStandIn(0, DynamoStandIn.DEFAULT_ZONE);
        AmazonDynamoDBClient client = StandInSupport.client(standIn);
        EntityReflector reflector = new EntityReflector();
        // Creates the table with 1 read and 1 write unit for DEV and username data; save, scan and
        // getEntity must name the same pair to reach it.
        new TableManager(client, reflector, 10).createTable(UDBTable.COOKIES_DATA, 1, 1, ENVIRONMENT, USERNAME);
        dataManager = new TableDataManager(client, reflector, new DynamoDBMapper(client));
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Test
    public void scanReturnsOnlyTheEntitiesMatchingEveryFilter() throws Exception {
        // Three rows: two share advertiser 7, and scan-1 appears twice with advertisers 7 and 8,
        // which the range key keeps apart.
        dataManager.save(new DynamoCookiesData("[]", null, "scan-1", "7"), ENVIRONMENT, USERNAME);
        dataManager.save(new DynamoCookiesData("[]", null, "scan-2", "7"), ENVIRONMENT, USERNAME);
        dataManager.save(new DynamoCookiesData("[]", null, "scan-1", "8"), ENVIRONMENT, USERNAME);

        Map<ColumnName, String> filters = new EnumMap<ColumnName, String>(ColumnName.class);
        filters.put(ColumnName.ADVERTISER_ID, "7");
        // With one filter on advertiser 7 the scan returns scan-1/7 and scan-2/7, but not
        // scan-1/8.
        List<DynamoCookiesData> found = dataManager.scan(DynamoCookiesData.class, filters, ENVIRONMENT, USERNAME);
        assertEquals(2, found.size());
        for (DynamoCookiesData data : found) {
            assertEquals("7", data.getAdvertiserId());
        }

        // Adding a user filter narrows the result to one row, so the filters must all match.
        filters.put(ColumnName.USER_ID, "scan-2");
        found = dataManager.scan(DynamoCookiesData.class, filters, ENVIRONMENT, USERNAME);
        assertEquals(1, found.size());
        assertEquals("scan-2", found.get(0).getUserId());
    }

    @Test
    public void saveStoresWithoutACondition() throws Exception {
        dataManager.save(new DynamoCookiesData("[1]", null, "save-1", "9"), ENVIRONMENT, USERNAME);
        // The second save has the same keys and a null lastUpdate, yet replaces the first;
        // UDBManager saves reject this case.
        dataManager.save(new DynamoCookiesData("[2]", null, "save-1", "9"), ENVIRONMENT, USERNAME);
        DynamoCookiesData stored = dataManager.getEntity(DynamoCookiesData.class, ENVIRONMENT, USERNAME, "save-1", "9");
        assertEquals("[2]", stored.getPixels());
    }
}
