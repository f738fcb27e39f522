package com.dralelix.udb.dynamodb.model;

import com.dralelix.udb.common.UDBEntity;

import java.util.Date;

/**
 * <code>DynamoUDBEntity</code> is inherited by all records within dynamodb tables managed by UDB.
 */
public interface DynamoUDBEntity extends UDBEntity {
    /**
     * Earlier lastUpdate value held alongside the current one.
     */
    Date getPrevLastUpdate();

    /**
     * Part of the entity contract; DynamoUserMapping implements it and keeps it out of storage.
     */
    void setPrevLastUpdate(Date prevLastUpdate);

    void setLastUpdate(Date lastUpdate);
}
