/*
 * Maps one item of the DynamoDB table "UserMapping", linking a user identified by a partner to an
 * ensemble user id and a last-update time. The mapper reads the annotations on the getters and
 * fills new instances through the matching setters, so each annotated getter needs a setter with
 * the same property name.
 */
package com.dralelix.udb.dynamodb.model;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.dralelix.udb.common.UDBEntity;

import java.util.Date;

@DynamoDBTable(tableName = "UserMapping")
public class UserMapping implements UDBEntity {
    private String partnerUserId;

    private String partnerName;

    private String ensembleUserId;

    private Date lastUpdate;

    /**
     * The hash key plus the range key on partnerName form the item's key, so one partnerUserId can
     * appear once per partnerName.
     */
    @DynamoDBHashKey(attributeName = "partnerUserId")
    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }

    @DynamoDBRangeKey(attributeName = "partnerName")
    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    /**
     * A plain attribute, not part of the key, so a lookup needs both key values first.
     */
    @DynamoDBAttribute(attributeName = "ensembleUserId")
    public String getEnsembleUserId() {
        return ensembleUserId;
    }

    public void setEnsembleUserId(String ensembleUserId) {
        this.ensembleUserId = ensembleUserId;
    }

    @DynamoDBAttribute(attributeName = "lastUpdate")
    public Date getLastUpdate() {
        return lastUpdate;
    }

    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }


    @Override
    public String toString() {
        // Fields that are null are printed as "null".
        return "UserMapping{" +
                "partnerUserId='" + partnerUserId + '\'' +
                ", partnerName='" + partnerName + '\'' +
                ", ensembleUserId='" + ensembleUserId + '\'' +
                ", lastUpdate=" + lastUpdate +
                '}';
    }
}
