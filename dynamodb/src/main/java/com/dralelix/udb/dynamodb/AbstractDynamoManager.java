/*
 * Base for the DynamoDB managers: holds the reflector and client that subclasses share, and builds
 * the per-environment, per-user table name they all address; each subclass supplies its own
 * shutdown.
 */
package com.dralelix.udb.dynamodb;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;

/**
 * Manager for DynamoDB
 */
public abstract class AbstractDynamoManager {

    protected final EntityReflector reflector;
    protected final AmazonDynamoDBClient dynamoDBClient;

    private static final String TABLE_NAME_PATTERN = "%s.%s.%s";

    public AbstractDynamoManager(EntityReflector reflector, AmazonDynamoDBClient dynamoDBClient) {
        this.reflector = reflector;
        this.dynamoDBClient = dynamoDBClient;
    }

    /** Implementation-specific shutdown */
    public abstract void shutdown();

    /** Get full table name for environment and username */
    protected String createTableName(String tableName, String environment, String username) {
        // The order is environment, username, then table; for example "test", "user1" and "Orders"
        // give "test.user1.Orders".
        return String.format(TABLE_NAME_PATTERN, environment, username, tableName);
    }
}
