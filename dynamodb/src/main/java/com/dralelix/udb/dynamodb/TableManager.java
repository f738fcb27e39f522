/*
 * Manages DynamoDB tables for UDBTable entries. Each public method resolves the entity class's
 * table name and key attributes through the reflector, combines the name with an environment and
 * username via createTableName, and sends one request through the shared client. After the create
 * request, creation blocks until the table reports ACTIVE: it submits a polling task to a
 * single-thread executor and waits on it with a timeout. Removal and the existence check return as
 * soon as their request completes. Client failures reach callers as RequestProcessingException.
 */
package com.dralelix.udb.dynamodb;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.CreateTableRequest;
import com.amazonaws.services.dynamodb.model.CreateTableResult;
import com.amazonaws.services.dynamodb.model.DeleteTableRequest;
import com.amazonaws.services.dynamodb.model.DeleteTableResult;
import com.amazonaws.services.dynamodb.model.DescribeTableRequest;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.Key;
import com.amazonaws.services.dynamodb.model.KeySchema;
import com.amazonaws.services.dynamodb.model.KeySchemaElement;
import com.amazonaws.services.dynamodb.model.ProvisionedThroughput;
import com.amazonaws.services.dynamodb.model.TableDescription;
import com.amazonaws.services.dynamodb.model.TableStatus;
import com.dralelix.udb.common.exception.RequestProcessingException;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <code>TableManager</code> is in charge of creating, removing tables in DynamoDB
 * and also checks existence of a specific table.
 */
public class TableManager extends AbstractDynamoManager {

    private static final Logger logger = LoggerFactory.getLogger(TableManager.class);
    /**
     * Error code the service reports for a missing table. tableExists treats only this code as
     * absent and treats every other failure as an error.
     */
    private static final String NON_EXISTENT_TABLE_ERROR_CODE = "ResourceNotFoundException";
    /**
     * Seconds between status polls while waiting for a table to change state.
     */
    private static final int REQUEST_INTERVAL = 2;

    /**
     * Upper bound, in seconds, that createTable waits for the new table to turn ACTIVE.
     */
    private int changeStatusTimeout;

    /**
     * A single worker thread runs every status-polling task, so concurrent createTable calls queue
     * their waits behind one another. Time spent in that queue counts against each caller's
     * timeout.
     */
    private ExecutorService executor = Executors.newFixedThreadPool(1);

    public TableManager(AmazonDynamoDBClient dynamoDBClient, EntityReflector reflector, int changeStatusTimeout) {
        super(reflector, dynamoDBClient);
        this.changeStatusTimeout = changeStatusTimeout;
    }

    /**
     * Checks if a table exists.
     * @param udbTable a <code>UDBTable</code> instance
     * @param environment an <code>environment</code> name
     * @param username a <code>username</code> name
     * @return true if the table exists; false, otherwise.
     * @throws RequestProcessingException if an error occurs.
     */
    public boolean tableExists(UDBTable udbTable, String environment, String username) throws RequestProcessingException {
        // The lookup targets the qualified name built from the entity's table name, environment
        // and username, not the bare entity table name.
        String tableName = reflector.getTableName(udbTable.getEntityClass());
        String fullTableName = createTableName(tableName, environment, username);
        String hashKey = reflector.getHashKey(udbTable.getEntityClass());
        String rangeKey = reflector.getRangeKey(udbTable.getEntityClass());
        try {
            logger.trace(String.format("Checking existence of table %s", fullTableName));
            // Existence is probed with a GetItem whose key values are the key attribute names
            // themselves. The returned item is ignored; only whether the service rejects the table
            // matters.
            GetItemRequest getItemRequest = null;

            // A range key element is added only when the entity declares one, so the key matches a
            // hash-only or a composite schema.
            if (rangeKey == null) {
                getItemRequest = new GetItemRequest()
                            .withTableName(fullTableName)
                            .withKey(new Key().withHashKeyElement(new AttributeValue().withS(hashKey)));
            } else {
                getItemRequest = new GetItemRequest()
                            .withTableName(fullTableName)
                            .withKey(new Key().withHashKeyElement(new AttributeValue().withS(hashKey))
                            .withRangeKeyElement(new AttributeValue().withS(rangeKey)));
            }
            dynamoDBClient.getItem(getItemRequest);
        } catch (RuntimeException e) {
            // ResourceNotFoundException means the table is absent and yields false. Any other
            // runtime failure, including non-service errors, is wrapped so callers cannot mistake
            // it for absence.
            if (e instanceof AmazonServiceException && NON_EXISTENT_TABLE_ERROR_CODE.equals(((AmazonServiceException) e).getErrorCode())) {
                logger.warn(String.format("Table %s doesn't exist", fullTableName));
                return false;
            } else {
                throw new RequestProcessingException(String.format("Error checking %s table existence", fullTableName), e);
            }
        }
        // Reached only when getItem returned normally, whether or not an item was found.
        return true;
    }

    /**
     * Creates a DynamoDB table.
     * @param udbTable a <code>UDBTable</code> instance
     * @param readCapacity read capacity units.
     * @param writeCapacity write capacity units
     * @throws RequestProcessingException if an error occurs.
     */
    public void createTable(UDBTable udbTable, long readCapacity, long writeCapacity, String environment, String username) throws RequestProcessingException {
        String tableName = reflector.getTableName(udbTable.getEntityClass());
        String fullTableName = createTableName(tableName, environment, username);
        try {
            logger.info(String.format("Creating table %s", fullTableName));
            KeySchema keySchema = null;
            // Both hash and range key attributes are always declared with the string type.
            String hashKeyName = reflector.getHashKey(udbTable.getEntityClass());
            String rangeKeyName = reflector.getRangeKey(udbTable.getEntityClass());
            KeySchemaElement hashKey = new KeySchemaElement()
                    .withAttributeName(hashKeyName)
                    .withAttributeType(DynamoAttributeType.STRING.getDynamoType());
            // Entities without a range key get a hash-only schema; otherwise the table gets a
            // composite hash-and-range key.
            if (rangeKeyName == null) {
                keySchema = new KeySchema().withHashKeyElement(hashKey);
            } else {
                KeySchemaElement rangeKey = new KeySchemaElement()
                        .withAttributeName(rangeKeyName)
                        .withAttributeType(DynamoAttributeType.STRING.getDynamoType());
                keySchema = new KeySchema().withHashKeyElement(hashKey).withRangeKeyElement(rangeKey);
            }
            ProvisionedThroughput throughput = new ProvisionedThroughput()
                .withReadCapacityUnits(readCapacity)
                .withWriteCapacityUnits(writeCapacity);
            CreateTableRequest createTableRequest = new CreateTableRequest()
                .withTableName(fullTableName)
                .withKeySchema(keySchema)
                .withProvisionedThroughput(throughput);
            // The returned description reflects the table at request time, not once it is ready,
            // which is why readiness is checked separately below.
            CreateTableResult result = dynamoDBClient.createTable(createTableRequest);
            TableDescription description = result.getTableDescription();
            logger.info(String.format("Create Table request %s successfully sent", description.getTableName()));
            logger.info(String.format("Table status: %s", description.getTableStatus()));
            logger.info(String.format("Read capacity units: %s", description.getProvisionedThroughput().getReadCapacityUnits()));
            logger.info(String.format("Write capacity units: %s", description.getProvisionedThroughput().getWriteCapacityUnits()));
            // Blocks the caller until describeTable reports ACTIVE or changeStatusTimeout seconds
            // pass. On timeout the method fails even though the table may still become active
            // later.
            waitForTableStatus(fullTableName, TableStatus.ACTIVE, changeStatusTimeout, REQUEST_INTERVAL);
        } catch (RuntimeException e) {
            // Any runtime failure, whether from the client call or from submitting the wait task,
            // is logged and wrapped with the qualified table name.
            String message = String.format("Error creating table %s", fullTableName);
            logger.error(message);
            throw new RequestProcessingException(message, e);
        }
    }

    /**
     * Removes a DynamoDB table.
     * @param udbTable a <code>UDBTable</code> instance
     * @throws RequestProcessingException if an error occurs.
     */
    public void removeTable(UDBTable udbTable, String environment, String username) throws RequestProcessingException {
        String tableName = reflector.getTableName(udbTable.getEntityClass());
        String fullTableName = createTableName(tableName, environment, username);
        logger.info(String.format("Removing table %s", fullTableName));
        try {
            DeleteTableRequest deleteTableRequest = new DeleteTableRequest().withTableName(fullTableName);
            // Returns once the delete request is accepted; unlike createTable, it does not wait
            // for the deletion to finish.
            DeleteTableResult result = dynamoDBClient.deleteTable(deleteTableRequest);
            TableDescription description = result.getTableDescription();
            logger.info(String.format("Delete Table request successfully sent for %s", description.getTableName()));
            logger.info(String.format("Table status: %s", description.getTableStatus()));
        } catch (RuntimeException e) {
            String message = String.format("Error removing table %s", fullTableName);
            logger.error(message);
            throw new RequestProcessingException(message, e);
        }
    }

    /**
     * Polls on the executor thread rather than the caller's so the wait can be bounded by
     * Future.get with a timeout. pause is the sleep in seconds between checks.
     */
    private void waitForTableStatus(final String tableName, final TableStatus requestedStatus,
                                   int timeout, final int pause) throws RequestProcessingException {

        Future future = executor.submit(new Callable() {
            @Override
            public Object call() throws Exception {
                // The loop exits only when the status matches. A failed describe call or an
                // interrupted sleep throws out of call() and ends polling.
                while (!checkTableInStatus(tableName, requestedStatus)) {
                    sleep(pause);
                }
                return requestedStatus.name();
            }
        });
        try {
            // The timeout is counted in seconds from this call. For example, a timeout of 30 with
            // a pause of 2 leaves room for roughly 15 status checks before giving up.
            future.get(timeout, TimeUnit.SECONDS);
        } catch (Exception e) {
            // Any failure lands here: a timeout, an interruption of the caller, or an exception
            // thrown inside the poll and delivered wrapped by the future. cancel(true) interrupts
            // the polling thread so it stops sleeping and frees the single worker for later waits.
            future.cancel(true);
            logger.error(String.format("Timeout waiting status %s for table %s", requestedStatus.name(), tableName));
            if (e instanceof RequestProcessingException) {
                throw (RequestProcessingException) e;
            } else {
                throw new RequestProcessingException(e);
            }
        }
    }

    /**
     * Compares the reported status string with the enum constant's name, so for example "ACTIVE"
     * matches TableStatus.ACTIVE. Only service errors are converted here; other runtime exceptions
     * reach the polling task unchanged.
     */
    private boolean checkTableInStatus(String tableName, TableStatus requestedStatus) throws RequestProcessingException {
        TableDescription tableDescription;
        String tableStatus;
        try {
            tableDescription = dynamoDBClient.describeTable(new DescribeTableRequest()
                    .withTableName(tableName)).getTable();
            tableStatus = tableDescription.getTableStatus();
            return tableStatus.equals(requestedStatus.name());
        } catch (AmazonServiceException e) {
            throw new RequestProcessingException(String.format("Error getting table status. Tablename: %s", tableName), e);
        }
    }

    /**
     * Turns an interruption, such as the one sent by cancel(true), into RequestProcessingException
     * so the polling loop ends instead of sleeping again.
     */
    private void sleep(long seconds) throws RequestProcessingException {
        try {
            TimeUnit.SECONDS.sleep(seconds);
        } catch (InterruptedException e) {
            throw new RequestProcessingException(e);
        }
    }

    @Override
    public void shutdown() {
        // Lets any queued waits finish and then stops the worker. A later createTable still sends
        // its create request, but then fails because the wait task is rejected and wrapped as
        // RequestProcessingException.
        executor.shutdown();
    }
}
