/*
 * Checks which DynamoDB tables each of two credential sets can read. init builds a dev client and
 * a prod client against one endpoint. main then reads one item with each client from its own two
 * tables and from the other environment's two tables, and prints for each attempt whether the read
 * went through. The clients live in static fields that init must fill before any read. A
 * ConfigurationException from client creation ends the run with one message.
 */
package com.dralelix.udb.dynamodb.tool;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.GetItemRequest;
import com.amazonaws.services.dynamodb.model.GetItemResult;
import com.amazonaws.services.dynamodb.model.Key;
import com.dralelix.udb.common.exception.ConfigurationException;
import com.dralelix.udb.dynamodb.DynamoClientConfig;
import com.dralelix.udb.dynamodb.DynamoDBClientFactory;
import com.dralelix.udb.dynamodb.tool.rgen.DynamoOptions;

public class DynamoAccessChecker {

    private static final String DEV_AWS_ACCESS_KEY = "YOUR_DEV_AWS_ACCESS_KEY";
    private static final String DEV_AWS_SECRET_KEY = "YOUR_DEV_AWS_SECRET_KEY";
    private static final String PROD_AWS_ACCESS_KEY = "YOUR_PROD_AWS_ACCESS_KEY";
    private static final String PROD_AWS_SECRET_KEY = "YOUR_PROD_AWS_SECRET_KEY";
    /**
     * Default endpoint, used by init only when the dynamodb.endpoint system property is unset.
     */
    private static final String ENDPOINT = "http://dynamodb.us-west-1.amazonaws.com";
    /**
     * System property that points the checker at another endpoint than ENDPOINT.
     */
    private static final String ENDPOINT_PROPERTY = "dynamodb.endpoint";

    /**
     * Hash key value read from every table. A read of a missing item still returns normally, so
     * the checks depend on whether the call is permitted, not on whether the item exists.
     */
    private static final String ITEM_ID = "1041";

    /**
     * Appears only in the printed messages; the credentials each client carries decide access.
     */
    private static final String DEV_USERNAME = "udb-dev";
    private static final String PROD_USERNAME = "udb-prod";

    private static final String DEV_TEST_TABLE = "DEV.test_table";
    private static final String DEV_TEST_TABLE2 = "DEV.test_table2";

    private static final String PROD_TEST_TABLE = "PROD.test_table";
    private static final String PROD_TEST_TABLE2 = "PROD.test_table2";

    /**
     * Set by init and read by readValues; null until init has run.
     */
    static private AmazonDynamoDBClient devClient;
    static private AmazonDynamoDBClient prodClient;

    public static void main(String[] args) {
        try {
            init();
            System.out.println("Running correct cases.....");
            // Correct: DEV client must access only DEV tables
            readValues(DEV_TEST_TABLE, ITEM_ID, devClient, DEV_USERNAME);
            readValues(DEV_TEST_TABLE2, ITEM_ID, devClient, DEV_USERNAME);
            // Correct: PROD client must access only PROD tables
            readValues(PROD_TEST_TABLE, ITEM_ID, prodClient, PROD_USERNAME);
            readValues(PROD_TEST_TABLE2, ITEM_ID, prodClient, PROD_USERNAME);
            System.out.println("Running incorrect cases.....");
            // Incorrect: PROD client must access only PROD tables
            readValues(DEV_TEST_TABLE, ITEM_ID, prodClient, PROD_USERNAME);
            readValues(DEV_TEST_TABLE2, ITEM_ID, prodClient, PROD_USERNAME);
            // Incorrect: DEV client must access only DEV tables
            readValues(PROD_TEST_TABLE, ITEM_ID, devClient, DEV_USERNAME);
            readValues(PROD_TEST_TABLE2, ITEM_ID, devClient, DEV_USERNAME);
        } catch (ConfigurationException e){
            System.out.println("Access test failed. "+ e.getMessage());
        }
    }

    private static void init() throws ConfigurationException {
        // For example, running with -Ddynamodb.endpoint=<url> points both clients at that URL;
        // without it both use ENDPOINT.
        String endpoint = System.getProperty(ENDPOINT_PROPERTY, ENDPOINT);
        // If creating the dev client fails, the prod client is never created and main goes
        // straight to its catch.
        devClient = createClient(endpoint, DEV_AWS_ACCESS_KEY, DEV_AWS_SECRET_KEY);
        prodClient = createClient(endpoint, PROD_AWS_ACCESS_KEY, PROD_AWS_SECRET_KEY);
    }

    /**
     * Both clients share the single endpoint; only the credentials tell the environments apart.
     */
    private static AmazonDynamoDBClient createClient(String endpoint, String accessKey,
                                                     String secretAccessKey) throws ConfigurationException {
        // The factory turns this config into a client, and any configuration problem reaches init
        // as ConfigurationException.
        DynamoClientConfig config = new DynamoClientConfig();
        config.endpoint = endpoint;
        config.accessKey = accessKey;
        config.secretAccessKey = secretAccessKey;
        return DynamoDBClientFactory.getInstance().createDynamoDBClient(config);
    }

    private static AWSCredentials getAWSCredentials(DynamoOptions options){
        return new BasicAWSCredentials(DEV_AWS_ACCESS_KEY, DEV_AWS_SECRET_KEY);
    }

    private static AmazonDynamoDBClient getDynamoDBClient(AWSCredentials awsCredentials,
                                                          DynamoOptions options){
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setMaxErrorRetry(1);
        clientConfig.setMaxConnections(options.getMaxConnections());
        AmazonDynamoDBClient dynamoClient = new AmazonDynamoDBClient(awsCredentials, clientConfig);
        dynamoClient.setEndpoint(options.getEndpoint());
        return dynamoClient;
    }

    /**
     * Performs one GetItem by hash key and reports the outcome on standard output; nothing is
     * returned.
     */
    private static void readValues(String tableName, String id,
                                   AmazonDynamoDBClient dynamoClient, String username)  {
        try {
            System.out.println(String.format("Accessing table %s by user %s", tableName, username));
            // Only a string hash key element is set, with the given id as its value; no range key
            // element is sent.
            GetItemRequest getItemRequest = new GetItemRequest().withTableName(tableName)
                .withKey(new Key().withHashKeyElement(new AttributeValue().withS(id)));
            GetItemResult result = dynamoClient.getItem(getItemRequest);
            result.getItem();
            System.out.println("Successfully accessed");
        } catch (AmazonServiceException e){
            System.out.println("Access denied");
        }
    }

}
