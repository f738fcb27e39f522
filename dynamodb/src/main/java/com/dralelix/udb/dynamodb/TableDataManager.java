package com.dralelix.udb.dynamodb;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapperConfig;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBQueryExpression;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBScanExpression;
import com.amazonaws.services.dynamodb.model.AttributeAction;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.AttributeValueUpdate;
import com.amazonaws.services.dynamodb.model.ComparisonOperator;
import com.amazonaws.services.dynamodb.model.Condition;
import com.amazonaws.services.dynamodb.model.ConditionalCheckFailedException;
import com.amazonaws.services.dynamodb.model.ExpectedAttributeValue;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.UpdateItemRequest;
import com.dralelix.udb.common.UDBEntity;
import com.dralelix.udb.common.exception.DataOutOfSyncException;
import com.dralelix.udb.common.exception.RequestProcessingException;
import com.dralelix.udb.dynamodb.model.ColumnName;
import com.dralelix.udb.dynamodb.model.DynamoUDBEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DynamoDB data manager
 */
public class TableDataManager extends AbstractDynamoManager {

    private DynamoDBMapper mapper;

    private static final Logger logger = LoggerFactory.getLogger(TableDataManager.class);

    private static final UDBDateFormatter UDB_DATE_FORMATTER = new UDBDateFormatter();

    public TableDataManager(AmazonDynamoDBClient dynamoDBClient, EntityReflector reflector,
                            DynamoDBMapper mapper) {
        super(reflector, dynamoDBClient);
        this.mapper = mapper;
    }

    /**
     * Save entity to DynamoDB
     *
     * @param entity Entity to be saved
     * @param environment Environment for which data will be saved, e.g. "development", "test" or "production" etc.
     * @param username Amazon's username that will be used by the DataBase
     * @throws RequestProcessingException If exception occured
     */
    public void save(UDBEntity entity, String environment,  String username)
            throws RequestProcessingException {
        try {
            DynamoDBMapperConfig mapperConfig = getDynamoDBMapperConfig(entity.getClass(), environment,
                    username);
            logger.trace(String.format("Saving data to %s table",
                    mapperConfig.getTableNameOverride().getTableName()));
            // UPDATE save behavior from the mapper config is used, so attributes missing from the
            // entity are left in place.
            mapper.save(entity, mapperConfig);
            logger.trace(String.format("Data successfully saved to %s table",
                    mapperConfig.getTableNameOverride().getTableName()));
        } catch (RuntimeException e) {
            String message = String.format("Error saving entity. Entity details: %s",
                    entity != null ? entity.toString() : null);
            logger.error(message, e);
            throw new RequestProcessingException(message, e);
        }
    }

    /**
     * Conditional data update in DynamoDB. Data will be updated if the entity
     * provided in the request has the same time stamp as in the DB. Uses "prevLastUpdate"
     * attribute value to get the last time stamp
     *
     * @param entity Entity to be saved
     * @param environment Environment for which data will be saved, e.g. "development", "test" or "production" etc.
     * @param username Amazon's username that will be used by the DataBase
     * @throws RequestProcessingException If exception occured while processing the request
     * @throws DataOutOfSyncException If the data for saving are out of sync
     */
    public void conditionalSave(DynamoUDBEntity entity, String environment,  String username)
            throws RequestProcessingException, DataOutOfSyncException {
        UpdateItemRequest updateItemRequest = null;
        try {
            String fullTableName = createTableName(reflector.getTableName(entity.getClass()),
                    environment, username);
            // Null attributes are left out, so the update never removes an existing attribute.
            Map<String, AttributeValueUpdate> updateItems =
                    getUpdateAttributes(reflector.marshallIntoMap(entity));
            String hashKey = reflector.getHashKeyValue(entity);
            String rangeKey = reflector.getRangeKeyValue(entity);
            // Both key parts are sent as strings, whatever their Java type.
            Key key = new Key().withHashKeyElement(new AttributeValue().withS(hashKey));
            // A null range key is left out of the key.
            if (rangeKey != null) {
                key.withRangeKeyElement(new AttributeValue().withS(rangeKey));
            }

            // Check that the version of the entity that is actually in the DB is the same version
            // that the user is expecting to update
            Map<String, ExpectedAttributeValue> expectedAttributes = getExpectedAttributes(entity);
            updateItemRequest = new UpdateItemRequest()
                    .withTableName(fullTableName)
                    .withKey(key)
                    .withAttributeUpdates(updateItems)
                    .withExpected(expectedAttributes);
            logger.debug("Trying to update entity: " + entity);
            // The expected map always holds exactly one entry, so next is safe here.
            String expectedValueKey = expectedAttributes.keySet().iterator().next();
            logger.debug("Expected lastUpdate value " + expectedAttributes.get(expectedValueKey));
            dynamoDBClient.updateItem(updateItemRequest);
            logger.debug("Successful update of entity: " + entity);
        } catch (ConditionalCheckFailedException cse) {
            // Always throws DataOutOfSyncException, so the method ends there.
            throwOutOfSyncException(entity, environment, username, cse, updateItemRequest);
        } catch (RuntimeException e) {
            // Other runtime failures are wrapped without logging.
            throw new RequestProcessingException(e);
        }
    }

    /**
     * Get entity from DynamoDB
     * @param clazz Class of UDBEntity
     * @param environment Environment for which data will be retrieved,
     *                    e.g. "development", "test" or "production" etc.
     * @param username Amazon's username that will be used by the DataBase
     * @param hashKey Entity's hash key
     * @param rangeKey Entity's range key
     * @return Instance of UDBEntity's descendant
     * @throws RequestProcessingException If exception occurred
     */
    public <T extends UDBEntity> T getEntity(Class<T> clazz, String environment, String username,
                                             String hashKey, String rangeKey)
            throws RequestProcessingException {
        try {
            logger.trace(String.format("Getting items of %s type. HashKey=%s, rangeKey=%s",
                    clazz.getCanonicalName(), hashKey, rangeKey));
            DynamoDBMapperConfig mapperConfig = getDynamoDBMapperConfig(clazz, environment, username);
            // A null range key means a hash-only table lookup.
            if (rangeKey == null) {
                return mapper.load(clazz, hashKey, mapperConfig);
            } else {
                return mapper.load(clazz, hashKey, rangeKey, mapperConfig);
            }
        } catch (RuntimeException e) {
            String message = String.format("Error getting item of type %s, hashKey=%s, rangeKey=%s",
                    clazz.getCanonicalName(), hashKey, rangeKey);
            logger.error(message, e);
            throw new RequestProcessingException(message, e);
        }
    }

    /**
     * Get list of UDBEntity instances
     *
     * @param clazz Class of UDBEntity.
     * @param environment Environment for which data will be retrieved,
     *                    e.g. "development", "test" or "production" etc.
     * @param username Amazon's username that will be used by the DataBase.
     * @param hashKey Entity's hash key
     * @return List of UDBEntity descendants. If no entities found, empty list will be returned
     * @throws RequestProcessingException If exception occurred
     */
    public <T extends UDBEntity> List<T> getEntities(Class<T> clazz, String environment, String username,
                                             String hashKey)
            throws RequestProcessingException {
        try {
            logger.trace(String.format("Getting item of %s type. HashKey=%s",
                    clazz.getCanonicalName(), hashKey));
            DynamoDBMapperConfig mapperConfig = getDynamoDBMapperConfig(clazz, environment, username);
            // Queries by hash key only, with no range condition.
            DynamoDBQueryExpression queryExpression = new DynamoDBQueryExpression(
                    new AttributeValue().withS(hashKey));
            return mapper.query(clazz, queryExpression, mapperConfig);
        } catch (RuntimeException e) {
            String message = String.format("Error getting entities of type %s, hashKey=%s",
                    clazz.getCanonicalName(), hashKey);
            logger.error(message, e);
            throw new RequestProcessingException(message, e);
        }
    }

    public <T extends UDBEntity> void delete(Class<T> clazz, T entity, String environment, String username)
            throws RequestProcessingException {
        try {
            logger.trace(String.format("Deleting item of %s type", clazz.getCanonicalName()));
            DynamoDBMapperConfig mapperConfig = getDynamoDBMapperConfig(clazz, environment, username);
            mapper.delete(entity, mapperConfig);
        } catch (RuntimeException e) {
            String message = String.format("Error deleting entity of type %s. Entity details: %s",
                    clazz.getCanonicalName(),
                    entity != null ? entity.toString() : null);
            logger.error(message, e);
            throw new RequestProcessingException(message, e);
        }
    }

    /**
     * Scan the database.
     *
     * @param clazz Class of the entity to scan.
     * @param filters Search to be done by the provided values.
     * @param environment Environment for which data will be retrieved,
     *                    e.g. "development", "test" or "production" etc.
     * @param username Amazon's username that will be used by the DataBase
     * @param <T> Instance of UDBEntity descendant
     * @return List of UDBEntity descendants. If no entities found, empty list will be returned
     * @throws RequestProcessingException If exception occurred
     */
    public <T extends UDBEntity> List<T> scan(Class<T> clazz, Map<ColumnName, String> filters,
                                              String environment, String username)
            throws RequestProcessingException {
        try {
            DynamoDBMapperConfig mapperConfig = getDynamoDBMapperConfig(clazz, environment, username);
            DynamoDBScanExpression scanExpression = buildScanExpression(filters);
            return mapper.scan(clazz, scanExpression, mapperConfig);
        } catch (RuntimeException e) {
            String message = String.format("Error scanning data of type %s.", clazz.getCanonicalName());
            logger.error(message, e);
            throw new RequestProcessingException(message, e);
        }
    }

    private DynamoDBMapperConfig getDynamoDBMapperConfig(Class<? extends UDBEntity> entityClass,
                                                         String environment, String username)
            throws RequestProcessingException {
        if (environment == null) {
            String message = "Environment is null";
            logger.error(message);
            throw new RequestProcessingException(message);
        }
        // An empty environment passes, but an empty username is rejected.
        if (username == null || username.isEmpty()) {
            String message = "Username is null or empty";
            logger.error(message);
            throw new RequestProcessingException(message);
        }
        String fullTableName = createTableName(reflector.getTableName(entityClass), environment, username);
        DynamoDBMapperConfig.TableNameOverride tableNameOverride =
                new DynamoDBMapperConfig.TableNameOverride(fullTableName);
        // Every mapper call made through this config uses consistent reads and the prefixed table
        // name.
        return new DynamoDBMapperConfig(DynamoDBMapperConfig.SaveBehavior.UPDATE,
                DynamoDBMapperConfig.ConsistentReads.CONSISTENT, tableNameOverride);
    }

    @Override
    public void shutdown() {
        // Do nothing
    }

    protected DynamoDBScanExpression buildScanExpression(Map<ColumnName, String> filters) {
        DynamoDBScanExpression scanExpression = new DynamoDBScanExpression();
        Map<String, Condition> scanFilter = new HashMap<String, Condition>();
        // Filters must be non-null; an empty map gives an unfiltered scan.
        for (Map.Entry<ColumnName, String> filter : filters.entrySet()) {
            // TODO: So far all the columns are strings.
            // Will have to predefine the columns' types
            Condition condition = new Condition()
                    .withComparisonOperator(ComparisonOperator.EQ.toString())
                    .withAttributeValueList(new AttributeValue().withS(filter.getValue()));
            scanFilter.put(filter.getKey().getDynamoColumnName(), condition);
        }
        scanExpression.setScanFilter(scanFilter);
        return scanExpression;
    }

    private Map<String, AttributeValueUpdate> getUpdateAttributes(Map<String, String> values) {
        Map<String, AttributeValueUpdate> updateAttributes = new HashMap<String, AttributeValueUpdate>();
        // Use only non-null values
        for (Map.Entry<String, String> item : values.entrySet()) {
            if (item.getValue() != null) {
                updateAttributes.put(item.getKey(),
                        new AttributeValueUpdate()
                                .withAction(AttributeAction.PUT)
                                .withValue(new AttributeValue().withS(item.getValue())));
            }
        }
        return updateAttributes;
    }

    private Map<String, ExpectedAttributeValue> getExpectedAttributes(DynamoUDBEntity entity) {
        // The same date format as marshalling must be used, or the stored and expected stamps will
        // never compare equal.
        String prevLastUpdate = entity.getPrevLastUpdate() != null ?
                UDB_DATE_FORMATTER.formatDate(entity.getPrevLastUpdate()) : null;

        Map<String, ExpectedAttributeValue> expectedValues =
                new HashMap<String, ExpectedAttributeValue>();
        if (prevLastUpdate != null) {
            expectedValues.put(ColumnName.LAST_UPDATE.getDynamoColumnName(),
                    new ExpectedAttributeValue().withValue(new AttributeValue().withS(prevLastUpdate)));
        } else {
            // No previous stamp means the item must not yet have one, which makes this a
            // create-only update.
            expectedValues.put(ColumnName.LAST_UPDATE.getDynamoColumnName(),
                    new ExpectedAttributeValue().withExists(false));
        }
        return expectedValues;
    }

    private void throwOutOfSyncException(DynamoUDBEntity entity, String environment, String username,
                                                ConditionalCheckFailedException original,
                                                UpdateItemRequest updateItemRequest)
            throws DataOutOfSyncException {
        String hashKey = reflector.getHashKeyValue(entity);
        String rangeKey = reflector.getRangeKeyValue(entity);
        String eq = "=";
        String message = null;
        try {
            // Null prevLastUpdate is handed to the formatter here; its result depends on that
            // formatter.
            String actualTimestamp = UDB_DATE_FORMATTER.formatDate(entity.getPrevLastUpdate());
            // A fresh read is made only to build the error; it uses consistent reads.
            DynamoUDBEntity expected = getEntity(entity.getClass(), environment, username,
                    hashKey, rangeKey);
            if (expected != null) {
                // Entity has been updated
                String expectedTimestamp = UDB_DATE_FORMATTER.formatDate(expected.getLastUpdate());
                StringBuilder updateRequestDetails = new StringBuilder();
                for (Map.Entry<String, ExpectedAttributeValue> attribute :
                        updateItemRequest.getExpected().entrySet()) {
                    updateRequestDetails.append(attribute.getKey());
                    updateRequestDetails.append(eq);
                    updateRequestDetails.append(attribute.getValue());
                    updateRequestDetails.append(", ");
                }
                // The loop already ends with ", ", so this adds a second separator.
                updateRequestDetails.append(", attributes to update: ");
                updateRequestDetails.append(updateItemRequest.getAttributeUpdates());
                message = String.format("Provided data for saving is out of sync. "
                        + "Expected timestamp: %s, actual timestamp %s. Actual entity: %s. "
                        + "Expected entity: %s. Update request details: %s",
                        expectedTimestamp,
                        actualTimestamp,
                        entity,
                        expected,
                        updateRequestDetails);
                logger.error(message);
            } else {
                // Entity doesn't exist
                message = "Error updating entity: " + entity + ". Expected entity doesn't exist";
            }
            // Thrown inside the try, but it is not a RequestProcessingException, so the catch
            // below does not take it.
            throw new DataOutOfSyncException(message, original, expected);
        } catch (RequestProcessingException e) {
            String initialCause = "Provided data for saving is out of sync";
            logger.error(initialCause);
            logger.warn(String.format("Error getting the recent data for hashKey=%s, rangeKey=%s. %s",
                    hashKey, rangeKey, e.getMessage()));
            throw new DataOutOfSyncException(initialCause, original);
        }
    }
}
