/*
 * Facade that library users call for cookie records, user mappings and table setup. Each method
 * turns models into storage entities through Converter, then calls TableDataManager for records or
 * TableManager for tables, always passing the environment name and the configured username.
 * Checked exceptions from both layers are wrapped in UDBException. Save methods reject null input,
 * move the old lastUpdate into prevLastUpdate, stamp the current time and call conditionalSave,
 * which per the save javadoc asserts the record is unchanged since it was fetched.
 */
package com.dralelix.udb.management;

import com.dralelix.udb.common.UDBEntity;
import com.dralelix.udb.common.exception.ConversionException;
import com.dralelix.udb.common.exception.DataOutOfSyncException;
import com.dralelix.udb.common.exception.RequestProcessingException;
import com.dralelix.udb.common.exception.UDBException;
import com.dralelix.udb.dynamodb.DynamoClientConfig;
import com.dralelix.udb.dynamodb.TableDataManager;
import com.dralelix.udb.dynamodb.TableManager;
import com.dralelix.udb.dynamodb.UDBTable;
import com.dralelix.udb.dynamodb.model.DynamoCookiesData;
import com.dralelix.udb.dynamodb.model.DynamoUDBEntity;
import com.dralelix.udb.dynamodb.model.DynamoUserMapping;
import com.dralelix.udb.management.model.CookiesData;
import com.dralelix.udb.management.model.UserMapping;

import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDBManager {

    private final static Logger logger = LoggerFactory.getLogger(UDBManager.class);

    private TableDataManager dataManager;
    private TableManager tableManager;
    private Environment environment;
    private DynamoClientConfig clientConfig;
    private Converter converter;

    /**
     * Package-private; instances come from UDBManagerFactory, which also calls init on the
     * Converter.
     */
    UDBManager(DynamoClientConfig clientConfig, Environment environment, TableDataManager dataManager, TableManager tableManager,
            Converter converter) {
        this.environment = environment;
        this.clientConfig = clientConfig;
        this.tableManager = tableManager;
        this.dataManager = dataManager;
        this.converter = converter;
    }

    /**
     * Fetch cookies data for a given user
     */
    public List<CookiesData> getCookies(String userId) throws UDBException {
        try {
            // Looks up by userId alone, so the result holds that user's records for every
            // advertiser, each converted in order.
            List<DynamoCookiesData> dynamoCookiesData = dataManager.getEntities(
                            DynamoCookiesData.class, environment.name(), clientConfig.username, userId);

            return converter.convert(dynamoCookiesData);
        } catch (ConversionException e) { throw new UDBException(e); }
        catch (RequestProcessingException e) { throw new UDBException(e); }
    }

    /**
     * Fetch cookies data for given user & advertiser
     */
    public CookiesData getCookies(String userId, int advertiserId) throws UDBException {
        try {
            // The advertiser id goes in as a string, matching how Converter stores it; a null from
            // getEntity becomes a null CookiesData.
            DynamoCookiesData dynamoCookiesData = dataManager.getEntity(
                            DynamoCookiesData.class, environment.name(), clientConfig.username, userId, String.valueOf(advertiserId));

            return converter.convert(dynamoCookiesData);
        } catch (ConversionException e) { throw new UDBException(e); }
        catch (RequestProcessingException e) { throw new UDBException(e); }
    }

    /**
     * Saves (creates or updates a record) a set of cookies for the given user & advertiser,
     * asserting that the record wasn't changed since it was last fetched
     */
    public void saveCookies(CookiesData cookiesData) throws UDBException {
        try {
            // Checked before conversion because Converter.convert(CookiesData) would otherwise
            // fail on null with an unwrapped NullPointerException.
            checkNotNull(cookiesData);
            DynamoCookiesData provided = converter.convert(cookiesData);
            // Example: a record fetched with lastUpdate T1 and saved at T2 is sent with
            // prevLastUpdate T1 and lastUpdate T2.
            updateTimestamp(provided, new Date());
            
            // A DataOutOfSyncException from here is wrapped like the other failures.
            dataManager.conditionalSave(provided, environment.name(), clientConfig.username);
        } catch (ConversionException e) { throw new UDBException(e); }
        catch (RequestProcessingException e) { throw new UDBException(e); }
        catch (DataOutOfSyncException e) { throw new UDBException(e); }
    }

    /**
     * Delete a mapping from a user in one system to his counterpart in Ensemble
     */
    public void deleteUserMapping(UserMapping userMapping) throws UDBException {
        try {
            // No null check here, and the UserMapping-to-storage convert has no null guard either.
            DynamoUserMapping dynamoUserMapping = converter.convert(userMapping);
            dataManager.delete(DynamoUserMapping.class, dynamoUserMapping, environment.name(), clientConfig.username);
        } catch (RequestProcessingException e) { throw new UDBException(e); }
    }

    /**
     * Delete a set of cookies
     */
    public void deleteCookiesData(CookiesData cookiesData) throws UDBException {
        try {
            // This conversion runs the save-time preparation too, so deleting also needs non-null
            // utValues on every pixel.
            DynamoCookiesData dynamoCookiesData = converter.convert(cookiesData);
            dataManager.delete(DynamoCookiesData.class, dynamoCookiesData, environment.name(), clientConfig.username);
        } catch (RequestProcessingException e) { throw new UDBException(e); }
        catch (ConversionException e) { throw new UDBException(e); }
    }

    /**
     * Get a mapping from partner's id to Ensemble's id
     */
    public UserMapping getUserMapping(String partnerUserId, String partnerName) throws UDBException {
        try {
            // Keyed by partner user id and then partner name; a null lookup result becomes a null
            // UserMapping.
            DynamoUserMapping dynamoUserMapping = dataManager.getEntity(
                            DynamoUserMapping.class, environment.name(), clientConfig.username, partnerUserId, partnerName);

            return converter.convert(dynamoUserMapping);
        } catch (RequestProcessingException e) { throw new UDBException(e); }
    }

    /**
     * Saves (creates or updates a record) a mapping from partner's id to Ensemble's id
     */
    public void saveUserMapping(UserMapping userMapping) throws UDBException {
        try {
            checkNotNull(userMapping);
            DynamoUserMapping dynamoUserMapping = converter.convert(userMapping);
            updateTimestamp(dynamoUserMapping, new Date());
            dataManager.conditionalSave(dynamoUserMapping, environment.name(), clientConfig.username);
        } catch (RequestProcessingException e) { throw new UDBException(e); }
        catch (DataOutOfSyncException e) { throw new UDBException(e); }
    }

    /**
     * Ensure UDB Tables exist
     */
    public void ensureTables() throws UDBException {
        try {
            // Creates only the tables that tableExists reports missing, using the configured read
            // and write capacity; existing tables are left as they are.
            for (UDBTable udbTable : UDBTable.values()) {
                if (!tableManager.tableExists(udbTable, environment.name(), clientConfig.username)) {
                    tableManager.createTable(udbTable, clientConfig.readCapacity, clientConfig.writeCapacity, environment.name(), clientConfig.username);
                }
            }
        } catch (RequestProcessingException e) { throw new UDBException(e); }
    }

    public void removeTables() throws UDBException {
        try {
        // Removes every UDBTable constant's table without first checking that it exists.
        for (UDBTable udbTable : UDBTable.values()) {
            tableManager.removeTable(udbTable, environment.name(), clientConfig.username);
        }
        } catch (RequestProcessingException e) { throw new UDBException(e); }
    }

    public void shutdown() {
        // The table manager shuts down first; if it throws, the data manager is not shut down.
        tableManager.shutdown();
        dataManager.shutdown();
    }

    /**
     * Throws a checked RequestProcessingException, which the save methods catch and wrap in
     * UDBException.
     */
    private void checkNotNull(UDBEntity record) throws RequestProcessingException {
        if (record == null) {
            String message = "Error saving data. Provided data is null";
            logger.error(message);
            throw new RequestProcessingException(message);
        }
    }

    /**
     * Ignores a null entity; the caller's Date becomes the new lastUpdate.
     */
    private void updateTimestamp(DynamoUDBEntity entity, Date timestamp) {
        if (entity != null) {
            entity.setPrevLastUpdate(entity.getLastUpdate());
            entity.setLastUpdate(timestamp);
        }
    }
}
