/*
 * Exercises UDBManager end to end against a DynamoStandIn. Class setup creates a shared manager
 * for username jobs and ensures its tables. Tests that create or drop tables make their own
 * manager with another username, since table names join environment, username and table name, as
 * in DEV.tables.CookiesData. Saves are conditional on lastUpdate: a save based on a value that no
 * longer matches the stored row fails with a UDBException. Its cause is a DataOutOfSyncException
 * carrying the stored row, which the cause helper unwraps and checks.
 */
package com.dralelix.udb.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.DescribeTableRequest;
import com.amazonaws.services.dynamodb.model.ResourceNotFoundException;
import com.dralelix.udb.common.exception.ConversionException;
import com.dralelix.udb.common.exception.DataOutOfSyncException;
import com.dralelix.udb.common.exception.UDBException;
import com.dralelix.udb.dynamodb.DynamoClientConfig;
import com.dralelix.udb.dynamodb.model.DynamoCookiesData;
import com.dralelix.udb.dynamodb.model.DynamoUserMapping;
import com.dralelix.udb.management.model.CookiesData;
import com.dralelix.udb.management.model.Delta;
import com.dralelix.udb.management.model.PixelData;
import com.dralelix.udb.management.model.UTIndex;
import com.dralelix.udb.management.model.UserMapping;
import com.dralelix.udb.stubs.DynamoStandIn;

import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class UDBManagerTest {

    private static DynamoStandIn standIn;
    private static UDBManager manager;

    @BeforeClass
    public static void ensureTables() throws Exception {
        standIn = new DynamoStandIn(0, DynamoStandIn.DEFAULT_ZONE);
        manager = manager("jobs");
        manager.ensureTables();
    }

    @AfterClass
    public static void shutdown() {
        // The manager is shut down before the DynamoStandIn it talks to is stopped.
        manager.shutdown();
        standIn.stop();
    }

    /**
     * Also used by UDBManagerFactoryTest; a null endpoint makes the factory look up the
     * availability zone.
     */
    static DynamoClientConfig config(String endpoint, String username) {
        DynamoClientConfig config = new DynamoClientConfig();
        config.endpoint = endpoint;
        config.accessKey = "test";
        config.secretAccessKey = "test";
        config.username = username;
        return config;
    }

    private static UDBManager manager(String username) throws UDBException {
        // Each username gets its own set of DEV tables.
        return UDBManagerFactory.getInstance().createUDBManager(config(standIn.getEndpoint(), username), Environment.DEV);
    }

    private static String tableStatus(String tableName) {
        // A separate raw client reads table status, independent of the manager under test.
        AmazonDynamoDBClient client = new AmazonDynamoDBClient(new BasicAWSCredentials("test", "test"));
        client.setEndpoint(standIn.getEndpoint());
        try {
            return client.describeTable(new DescribeTableRequest().withTableName(tableName)).getTable().getTableStatus();
        } catch (ResourceNotFoundException e) {
            // A missing table reads as null, which the removeTables checks rely on.
            return null;
        }
    }

    /**
     * Fails with the actual cause in the message if it isn't of causeClass; otherwise returns it
     * cast for further checks.
     */
    private static <T extends Exception> T cause(UDBException e, Class<T> causeClass) {
        assertTrue(String.valueOf(e.getCause()), causeClass.isInstance(e.getCause()));
        return causeClass.cast(e.getCause());
    }

    private static Map<UTIndex, String> utValues(UTIndex index, String value) {
        Map<UTIndex, String> utValues = new EnumMap<UTIndex, String>(UTIndex.class);
        utValues.put(index, value);
        return utValues;
    }

    @Test
    public void ensureTablesCreatesTheMissingTablesAndRemoveTablesDeletesThem() throws Exception {
        UDBManager tables = manager("tables");
        tables.ensureTables();
        // Tables are named environment.username.table, and ensureTables returns only after both
        // are ACTIVE.
        assertEquals("ACTIVE", tableStatus("DEV.tables.CookiesData"));
        assertEquals("ACTIVE", tableStatus("DEV.tables.UserMapping"));

        tables.saveUserMapping(new UserMapping("kept", "partner", "user", null, null));
        // A second ensureTables leaves existing tables and their rows in place.
        tables.ensureTables();
        assertNotNull(tables.getUserMapping("kept", "partner"));

        // removeTables deletes both tables.
        tables.removeTables();
        assertNull(tableStatus("DEV.tables.CookiesData"));
        assertNull(tableStatus("DEV.tables.UserMapping"));
        tables.shutdown();
    }

    @Test
    public void userMappingIsSavedReadUpdatedAndDeleted() throws Exception {
        // Saving with a null lastUpdate creates the row; the manager then sets a lastUpdate on it.
        manager.saveUserMapping(new UserMapping("mapped", "partner", "user-1", null, null));
        UserMapping stored = manager.getUserMapping("mapped", "partner");
        assertEquals("user-1", stored.getEnsembleUserId());
        assertNotNull(stored.getLastUpdate());

        // Basing the save on the lastUpdate just read lets it replace the row.
        manager.saveUserMapping(new UserMapping("mapped", "partner", "user-2", stored.getLastUpdate(), null));
        assertEquals("user-2", manager.getUserMapping("mapped", "partner").getEnsembleUserId());

        // The record read before the update is enough for the delete to succeed.
        manager.deleteUserMapping(stored);
        assertNull(manager.getUserMapping("mapped", "partner"));
    }

    @Test
    public void staleSavesFailWithTheStoredRecord() throws Exception {
        manager.saveUserMapping(new UserMapping("stale", "partner", "user-1", null, null));
        UserMapping stored = manager.getUserMapping("stale", "partner");
        // This update makes stored.getLastUpdate() stale.
        manager.saveUserMapping(new UserMapping("stale", "partner", "user-2", stored.getLastUpdate(), null));
        // Both the stale date and null, which claims there is no stored row, must be rejected, and
        // the cause carries the current row with user-2.
        for (Date basedOn : new Date[] {stored.getLastUpdate(), null}) {
            try {
                manager.saveUserMapping(new UserMapping("stale", "partner", "user-3", basedOn, null));
                fail("stale save passed");
            } catch (UDBException e) {
                DynamoUserMapping recent = cause(e, DataOutOfSyncException.class).getRecentObject();
                assertEquals("user-2", recent.getEnsembleUserId());
            }
        }
        try {
            // A save based on a date when no row exists also fails, and the cause carries a null
            // recent object.
            manager.saveUserMapping(new UserMapping("never-saved", "partner", "user", new Date(), null));
            fail("save based on a record that isn't stored passed");
        } catch (UDBException e) {
            assertNull(cause(e, DataOutOfSyncException.class).getRecentObject());
        }
    }

    @Test
    public void nullFieldsAreNotSavedAsText() throws Exception {
        manager.saveUserMapping(new UserMapping("no-user", "partner", null, null, null));
        // A null ensembleUserId comes back null rather than as the text null.
        assertNull(manager.getUserMapping("no-user", "partner").getEnsembleUserId());
        manager.saveUserMapping(new UserMapping("no-partner", null, "user", null, null));
        // With a null partner the save still passes, but no row can be found under the text null.
        assertNull(manager.getUserMapping("no-partner", "null"));
    }

    @Test
    public void savingNothingFails() {
        try {
            // A null record is rejected with UDBException.
            manager.saveUserMapping(null);
            fail("null saved");
        } catch (UDBException expected) {
        }
    }

    @Test
    public void cookiesAreSavedReadListedAndDeleted() throws Exception {
        Map<UTIndex, String> withNull = utValues(UTIndex.UT1, "campaign");
        // A null UT2 entry is not stored: the pixel read back has UT1 only.
        withNull.put(UTIndex.UT2, null);
        Delta delta = new Delta();
        delta.setUtValues(utValues(UTIndex.UT3, "delta"));
        PixelData pixel = new PixelData();
        pixel.setPixelId(7);
        pixel.setUtValues(withNull);
        pixel.setDeltas(Collections.singletonList(delta));
        manager.saveCookies(new CookiesData(null, "cookies", 42, Collections.singletonList(pixel)));
        // A second advertiser for the same user, so the listing below has two rows.
        manager.saveCookies(new CookiesData(null, "cookies", 43, Collections.singletonList(pixel)));

        CookiesData stored = manager.getCookies("cookies", 42);
        PixelData storedPixel = stored.getPixels().get(0);
        assertEquals(7, storedPixel.getPixelId());
        assertEquals(utValues(UTIndex.UT1, "campaign"), storedPixel.getUtValues());
        assertEquals(utValues(UTIndex.UT3, "delta"), storedPixel.getDeltas().get(0).getUtValues());
        assertNotNull(stored.getLastUpdate());

        List<CookiesData> all = manager.getCookies("cookies");
        assertEquals(2, all.size());
        // Per these assertions the list comes back in advertiser order, 42 before 43.
        assertEquals(42, all.get(0).getAdvertiserId());
        assertEquals(43, all.get(1).getAdvertiserId());

        try {
            // Saving over the existing row with a null lastUpdate fails, and the row carried by
            // the cause still has the lastUpdate read above.
            manager.saveCookies(new CookiesData(null, "cookies", 42, Collections.singletonList(pixel)));
            fail("stale save passed");
        } catch (UDBException e) {
            DynamoCookiesData recent = cause(e, DataOutOfSyncException.class).getRecentObject();
            assertEquals(stored.getLastUpdate(), recent.getLastUpdate());
        }

        // After the delete the row can no longer be read.
        manager.deleteCookiesData(stored);
        assertNull(manager.getCookies("cookies", 42));
    }

    @Test
    public void pixelWithoutUtValuesFailsConversion() {
        try {
            // A PixelData with no utValues can't be converted; the cause is a ConversionException.
            manager.saveCookies(new CookiesData(null, "cookies", 44, Collections.singletonList(new PixelData())));
            fail("pixel without utValues saved");
        } catch (UDBException e) {
            cause(e, ConversionException.class);
        }
    }

    @Test
    public void shutdownStopsTheTableManager() throws Exception {
        UDBManager stopped = manager("stopped");
        stopped.shutdown();
        try {
            // After shutdown, ensureTables throws UDBException instead of creating tables.
            stopped.ensureTables();
            fail("tables ensured after shutdown");
        } catch (UDBException expected) {
        }
    }
}
