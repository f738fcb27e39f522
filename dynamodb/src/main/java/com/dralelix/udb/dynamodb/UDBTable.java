package com.dralelix.udb.dynamodb;

import com.dralelix.udb.common.UDBEntity;
import com.dralelix.udb.dynamodb.model.DynamoCookiesData;
import com.dralelix.udb.dynamodb.model.DynamoUserMapping;

/**
 * Contains the list of supported DynamoDB tables, where each one
 * is described by a specific class defining its structure.
 */
public enum UDBTable {

    /**
     * Each constant binds a table to the entity class whose annotations supply its table name and
     * keys.
     */
    COOKIES_DATA(DynamoCookiesData.class),
    USER_MAPPING(DynamoUserMapping.class);

    /**
     * Callers read the entity class through getEntityClass when resolving names and keys.
     */
    private Class<? extends UDBEntity> clazz;

    private UDBTable(Class<? extends UDBEntity> clazz) {
        this.clazz = clazz;
    }

    public Class<? extends UDBEntity> getEntityClass() {
        return clazz;
    }
}
