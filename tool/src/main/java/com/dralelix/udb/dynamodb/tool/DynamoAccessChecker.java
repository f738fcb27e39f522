/*
 * Checks that each of two credential sets can read only its own environment's DynamoDB tables.
 * main calls init first, which fills the static dev and prod clients through the shared client
 * factory, and every readValues call depends on those clients. It then reads one item from each
 * table using the matching client, then repeats the reads with the other environment's client,
 * printing success or denial for each. A ConfigurationException from client creation ends the run
 * before any read is attempted.
 */
package com.dralelix.udb.dynamodb.tool;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodbv2.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodbv2.model.AttributeValue;
import com.amazonaws.services.dynamodbv2.model.GetItemRequest;
import com.amazonaws.services.dynamodbv2.model.GetItemResult;
import com.dralelix.udb.common.exception.ConfigurationException;
import com.dralelix.udb.dynamodb.DynamoClientConfig;
import com.dralelix.udb.dynamodb.DynamoDBClientFactory;
import com.dralelix.udb.dynamodb.tool.rgen.DynamoOptions;

import java.util.HashMap;
import java.util.Map;

public class DynamoAccessChecker {
    
    private static final String DEV_AWS_ACCESS_KEY="YOUR_DEV_AWS_ACCESS_KEY"; 
    private static final String DEV_AWS_SECRET_KEY="YOUR_DEV_AWS_SECRET_KEY";
    private static final String PROD_AWS_ACCESS_KEY="YOUR_PROD_AWS_ACCESS_KEY"; 
    private static final String PROD_AWS_SECRET_KEY="YOUR_PROD_AWS_SECRET_KEY";
    private static final String ENDPOINT="http://dynamodb.us-west-1.amazonaws.com";

    private static final String ITEM_ID = "1041";
    private static final String DEV_USERNAME = "udb-dev";
    private static final String PROD_USERNAME = "udb-prod";
    private static final String DEV_TEST_TABLE = "DEV.test_table";
    private static final String DEV_TEST_TABLE2 = "DEV.test_table2";
    private static final String PROD_TEST_TABLE = "PROD.test_table";
    private static final String PROD_TEST_TABLE2 = "PROD.test_table2";

    /**
     * Set only by init; both stay null until it completes, so readValues must not run earlier.
     */
    private static AmazonDynamoDBClient devClient;
    private static AmazonDynamoDBClient prodClient;


    public static void main(String[] args) {
        try {
            init();

            System.out.println("Running correct cases.....");
            // Each table here is paired with the client and user of its own environment, so all
            // four reads are expected to succeed.
            readValues(DEV_TEST_TABLE, ITEM_ID, devClient, DEV_USERNAME);
            readValues(DEV_TEST_TABLE2, ITEM_ID, devClient, DEV_USERNAME);
            readValues(PROD_TEST_TABLE, ITEM_ID, prodClient, PROD_USERNAME);
            readValues(PROD_TEST_TABLE2, ITEM_ID, prodClient, PROD_USERNAME);

            System.out.println("Running incorrect cases.....");
            // Each pairing is swapped here, so a denial is the expected outcome for every read.
            readValues(DEV_TEST_TABLE, ITEM_ID, prodClient, PROD_USERNAME);
            readValues(DEV_TEST_TABLE2, ITEM_ID, prodClient, PROD_USERNAME);
            readValues(PROD_TEST_TABLE, ITEM_ID, devClient, DEV_USERNAME);
            readValues(PROD_TEST_TABLE2, ITEM_ID, devClient, DEV_USERNAME);
        } catch (ConfigurationException e) {
            // Only init can throw ConfigurationException, so reaching this line means no table was
            // read.
            System.out.println("Access test failed. " + e.getMessage());
        }
    }

    private static void init() throws ConfigurationException {
        devClient = createClient(ENDPOINT, DEV_AWS_ACCESS_KEY, DEV_AWS_SECRET_KEY);
        prodClient = createClient(ENDPOINT, PROD_AWS_ACCESS_KEY, PROD_AWS_SECRET_KEY);
    }

    /**
     * Copies the endpoint and key pair into a DynamoClientConfig and lets the shared factory build
     * the client, so both clients use the same construction path.
     */
    private static AmazonDynamoDBClient createClient(String endpoint, String accessKey, String secretAccessKey) throws ConfigurationException {

        DynamoClientConfig config = new DynamoClientConfig();
        config.endpoint = endpoint;
        config.accessKey = accessKey;
        config.secretAccessKey = secretAccessKey;

        return DynamoDBClientFactory.getInstance().createDynamoDBClient(config);
    }

    /**
     * Builds the credentials from the dev key constants; the options argument is not read.
     */
    private static AWSCredentials getAWSCredentials(DynamoOptions options) {

        return new BasicAWSCredentials(
                DEV_AWS_ACCESS_KEY, DEV_AWS_SECRET_KEY);
    }

    /**
     * Builds a client directly through the SDK rather than through the factory, taking the
     * connection limit and endpoint from the options.
     */
    private static AmazonDynamoDBClient getDynamoDBClient(AWSCredentials awsCredentials, DynamoOptions options) {
        ClientConfiguration clientConfig = new ClientConfiguration();
        // The SDK will retry a failed request at most once, so an error is reported after no more
        // than two attempts.
        clientConfig.setMaxErrorRetry(1);
        clientConfig.setMaxConnections(options.getMaxConnections());

        AmazonDynamoDBClient dynamoClient = new AmazonDynamoDBClient(
                awsCredentials, clientConfig);
        dynamoClient.setEndpoint(options.getEndpoint());

        return dynamoClient;
    }

    /**
     * Issues a single get-item for the given id and reports only whether the service accepted the
     * request; the username is used only in the printed message.
     */
    private static void readValues(String tableName, String id, AmazonDynamoDBClient dynamoClient, String username) {
        try {
            System.out.println(String.format("Accessing table %s by user %s", tableName, username));

            // set the key of the item to read
            Map<String, AttributeValue> keys = new HashMap<String, AttributeValue>();
            // The table key is assumed to be one string attribute named id, so tables with another
            // key schema will be rejected by the service.
            keys.put("id", new AttributeValue().withS(id));

            // build and submit get request
            GetItemRequest getItemRequest = new GetItemRequest().withTableName(tableName).withKey(keys);
            GetItemResult result = dynamoClient.getItem(getItemRequest);

            // read the item
            Map<String, AttributeValue> item = result.getItem();

            // A missing item also reaches this line, because success means only that no service
            // exception was thrown.
            System.out.println("Successfully accessed");
        } catch (AmazonServiceException e) {
            // Every AmazonServiceException is reported as a denial, whatever the cause, such as a
            // missing table or a throttled request.
            System.out.println("Access denied");
        }
    }
}
