/*
 * Singleton factory that wires a UDBManager from a client config and an environment. Each call
 * builds one DynamoDB client and shares it among a fresh DynamoDBMapper, a TableDataManager and a
 * TableManager, which also share one EntityReflector. It also makes an initialized Converter. A
 * ConfigurationException raised while wiring is logged and rethrown as UDBException. The factory
 * keeps no state apart from its single instance.
 */
package com.dralelix.udb.management;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMapper;
import com.dralelix.udb.common.exception.ConfigurationException;
import com.dralelix.udb.common.exception.UDBException;
import com.dralelix.udb.dynamodb.DynamoClientConfig;
import com.dralelix.udb.dynamodb.DynamoDBClientFactory;
import com.dralelix.udb.dynamodb.EntityReflector;
import com.dralelix.udb.dynamodb.TableDataManager;
import com.dralelix.udb.dynamodb.TableManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UDBManagerFactory {

    private static final UDBManagerFactory INSTANCE = new UDBManagerFactory();
    private final static Logger logger = LoggerFactory.getLogger(TableDataManager.class);

    private UDBManagerFactory() {
    }

    public static UDBManagerFactory getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a UDBManager - master library class for user data operations
     *
     * @throws UDBException
     */
    public UDBManager createUDBManager(DynamoClientConfig clientConfig, Environment environment) throws UDBException {
        try {
            AmazonDynamoDBClient dynamoDBClient = DynamoDBClientFactory.getInstance().createDynamoDBClient(clientConfig);
            EntityReflector reflector = new EntityReflector();
            DynamoDBMapper mapper = new DynamoDBMapper(dynamoDBClient);
            TableDataManager dataManager = new TableDataManager(dynamoDBClient, reflector, mapper);
            // changeStatusTimeout from the config is handed to the TableManager.
            TableManager tableManager = new TableManager(dynamoDBClient, reflector, clientConfig.changeStatusTimeout);
            Converter converter = new Converter();
            // Must run before use so that the mapper omits null fields when it writes pixel JSON.
            converter.init();

            return new UDBManager(clientConfig, environment, dataManager, tableManager, converter);
        } catch (ConfigurationException e) {
            String message = "Error initializing UDBManager";
            logger.error(message, e);
            throw new UDBException(message, e);
        }
    }
}
