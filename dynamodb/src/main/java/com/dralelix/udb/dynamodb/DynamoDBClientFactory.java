/*
 * Builds configured AmazonDynamoDBClient instances through one shared, eagerly created factory.
 * createDynamoDBClient stores the given configuration and lets init fill a missing endpoint from
 * the current availability zone. It then makes credentials from the two key fields and a client
 * with the retry, timeout and connection limits. Any failure along the way is logged and surfaces
 * as a ConfigurationException.
 */
package com.dralelix.udb.dynamodb;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.dralelix.udb.common.AvailabilityZone;
import com.dralelix.udb.common.AvailabilityZoneProvider;
import com.dralelix.udb.common.exception.ConfigurationException;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DynamoDB client factory.
 */
public class DynamoDBClientFactory {

    private static final String ENDPOINT_PATTERN = "http://dynamodb.%s.amazonaws.com";
    private static final Logger logger = LoggerFactory.getLogger(DynamoDBClientFactory.class);

    /**
     * Created when the class loads; the private constructor makes this the only instance.
     */
    private static final DynamoDBClientFactory INSTANCE = new DynamoDBClientFactory();
    private DynamoClientConfig configuration;

    private DynamoDBClientFactory() {
    }

    public static DynamoDBClientFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Create DynamoDB client
     * @param configuration Configuration to be used for the client creation
     * @return DynamoDBClient instance
     * @throws ConfigurationException
     */
    public synchronized AmazonDynamoDBClient createDynamoDBClient(DynamoClientConfig configuration)
            throws ConfigurationException {
        try {
            if (configuration == null) {
                throw new ConfigurationException("Provided configuration is null");
            }
            // The singleton keeps the last config given and init writes the resolved endpoint back
            // into it, so the caller's object is changed; calls are synchronized since they share
            // this field.
            this.configuration = configuration;
            init();
            AWSCredentials credentials = getAWSCredentials(this.configuration);
            return getDynamoDBClient(credentials, this.configuration);
        } catch (Exception e) {
            String errorMessage = "Error configuring AmazonDynamoDBClient";
            logger.error(errorMessage, e);
            if (e instanceof ConfigurationException) {
                throw (ConfigurationException) e;
            } else {
                throw new ConfigurationException(errorMessage, e);
            }
        }
    }

    /**
     * Credentials are rebuilt from the configuration's two key fields on every call.
     */
    private static AWSCredentials getAWSCredentials(DynamoClientConfig configuration) {
        return new BasicAWSCredentials(configuration.accessKey, configuration.secretAccessKey);
    }

    private static AmazonDynamoDBClient getDynamoDBClient(AWSCredentials awsCredentials,
                                                          DynamoClientConfig configuration) {
        ClientConfiguration clientConfig = new ClientConfiguration();
        clientConfig.setMaxErrorRetry(configuration.maxErrorRetries);
        clientConfig.setSocketTimeout(configuration.socketTimeout);
        clientConfig.setMaxConnections(configuration.maxConnections);
        AmazonDynamoDBClient dynamoClient = new AmazonDynamoDBClient(awsCredentials, clientConfig);
        // The endpoint is always set explicitly, so init must already have filled it when the
        // configuration left it null.
        dynamoClient.setEndpoint(configuration.endpoint);
        return dynamoClient;
    }

    /**
     * Initialize and prepare data.
     *
     * @throws java.io.IOException
     * @throws com.dralelix.udb.common.exception.ConfigurationException
     */
    private void init() throws IOException, ConfigurationException {
        // An endpoint already set is kept as given; only a null one triggers the zone lookup.
        if (configuration.endpoint == null) {
            // Set region endpoint
            AvailabilityZone zone = AvailabilityZoneProvider.getInstance().getAvailabilityZone();
            if (zone == null) {
                throw new ConfigurationException("Unknown availability zone");
            }
            // The zone's id fills the pattern's single placeholder, so a later call with the same
            // configuration object skips the lookup.
            configuration.endpoint = String.format(ENDPOINT_PATTERN, zone.getId());
        }
    }

}
