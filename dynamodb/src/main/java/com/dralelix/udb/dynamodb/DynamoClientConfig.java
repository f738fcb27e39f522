package com.dralelix.udb.dynamodb;

/**
 * Amazon's DynamoDB client configuration holder
 */
public class DynamoClientConfig {

    /**
     * When null, the client factory fills this in from the availability zone before the client is
     * built.
     */
    public String endpoint;  // If not defined, will be taken from the current Availability zone
    public String accessKey;
    public String secretAccessKey;
    public int maxErrorRetries = 3;
    public int socketTimeout = 50000;
    public int maxConnections = 50;
    public long readCapacity = 1;
    public long writeCapacity = 1;
    public int changeStatusTimeout = 25;
    public String username;
}
