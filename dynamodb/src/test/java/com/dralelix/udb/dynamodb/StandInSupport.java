package com.dralelix.udb.dynamodb;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.CreateTableRequest;
import com.amazonaws.services.dynamodb.model.KeySchema;
import com.amazonaws.services.dynamodb.model.KeySchemaElement;
import com.amazonaws.services.dynamodb.model.ProvisionedThroughput;
import com.dralelix.udb.common.exception.ConfigurationException;
import com.dralelix.udb.stubs.DynamoStandIn;

/**
 * Clients and tables on the stubs/ stand-in, for the tests.
 */
public class StandInSupport {

    public static AmazonDynamoDBClient client(DynamoStandIn standIn) throws ConfigurationException {
        // Only endpoint and the two keys are set; username and the other fields keep their
        // defaults.
        DynamoClientConfig config = new DynamoClientConfig();
        config.endpoint = standIn.getEndpoint();
        config.accessKey = "test";
        config.secretAccessKey = "test";
        return DynamoDBClientFactory.getInstance().createDynamoDBClient(config);
    }

    /**
     * Creates a table whose hash key is a string attribute.
     */
    public static void createTable(AmazonDynamoDBClient client, String tableName, String hashKey) {
        // The key schema has no range key, and the table gets 1 read and 1 write capacity unit.
        client.createTable(new CreateTableRequest()
                .withTableName(tableName)
                .withKeySchema(new KeySchema(new KeySchemaElement()
                        .withAttributeName(hashKey)
                        .withAttributeType(DynamoAttributeType.STRING.getDynamoType())))
                .withProvisionedThroughput(new ProvisionedThroughput()
                        .withReadCapacityUnits(1L)
                        .withWriteCapacityUnits(1L)));
    }
}
