/*
 * Maps a partner user ID and partner name, which together form the table's composite key, to an
 * ensemble user ID, with two timestamps. The DynamoDB mapper reads the annotations on the getters:
 * partnerUserId is the hash key, partnerName the range key, and both dates are stored as strings
 * through UDBDateMarshaller. prevLastUpdate is marked ignored, so it lives only in memory and is
 * never written or read back. equals and hashCode cover all six fields, prevLastUpdate included.
 */
package com.dralelix.udb.dynamodb.model;

import com.amazonaws.services.dynamodb.datamodeling.DynamoDBAttribute;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBHashKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBIgnore;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBMarshalling;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBRangeKey;
import com.amazonaws.services.dynamodb.datamodeling.DynamoDBTable;
import com.dralelix.udb.dynamodb.UDBDateMarshaller;

import java.util.Date;

/**
 * An instance of <code>DynamoUserMapping</code> maps Third Party partner User IDs to ensemble User IDs. A
 * composite key is used where the hashkey is the ThirdParty User ID and the PartnerName is the range key.
 */
@DynamoDBTable(tableName = "UserMapping")
public class DynamoUserMapping implements DynamoUDBEntity {

    private String partnerUserId;
    private String partnerName;
    private String ensembleUserId;
    private Date lastUpdate;
    private Date lastRecordUpdate;
    /**
     * Set only through setPrevLastUpdate; the constructor leaves it null and the mapper never
     * fills it.
     */
    private Date prevLastUpdate;

    /**
     * The mapper needs this no-argument constructor to build instances when loading items, then
     * fills the fields through the setters.
     */
    public DynamoUserMapping() {}

    /**
     * Leaves prevLastUpdate null, so an instance built here equals a loaded item with the same
     * five persisted values as long as neither has prevLastUpdate set.
     */
    public DynamoUserMapping(String partnerUserId, String partnerName, String ensembleUserId,
                             Date lastUpdate, Date lastRecordUpdate) {
        this.partnerUserId = partnerUserId;
        this.partnerName = partnerName;
        this.ensembleUserId = ensembleUserId;
        this.lastUpdate = lastUpdate;
        this.lastRecordUpdate = lastRecordUpdate;
    }

    /**
     * Hash key: one partner user ID can own several rows, one per partner name.
     */
    @DynamoDBHashKey(attributeName = "partnerUserId")
    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }

    /**
     * Range key. Together with partnerUserId it identifies exactly one mapping, so saving a second
     * mapping for the same pair overwrites the first.
     */
    @DynamoDBRangeKey(attributeName = "partnerName")
    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    @DynamoDBAttribute(attributeName = "ensembleUserId")
    public String getEnsembleUserId() {
        return ensembleUserId;
    }

    public void setEnsembleUserId(String ensembleUserId) {
        this.ensembleUserId = ensembleUserId;
    }

    /**
     * Stored via UDBDateMarshaller, so a value that fails to parse on load comes back as null
     * instead of raising an error.
     */
    @Override
    @DynamoDBMarshalling(marshallerClass = UDBDateMarshaller.class)
    @DynamoDBAttribute(attributeName = "lastUpdate")
    public Date getLastUpdate() {
        return lastUpdate;
    }

    @DynamoDBMarshalling(marshallerClass = UDBDateMarshaller.class)
    @DynamoDBAttribute(attributeName = "lastRecordUpdate")
    public Date getLastRecordUpdate() {
        return lastRecordUpdate;
    }

    public void setLastRecordUpdate(Date lastRecordUpdate) {
        this.lastRecordUpdate = lastRecordUpdate;
    }

    /**
     * DynamoDBIgnore keeps this value out of every save and load; after loading it stays null
     * until set explicitly.
     */
    @Override
    @DynamoDBIgnore
    public Date getPrevLastUpdate() {
        return prevLastUpdate;
    }

    @Override
    public void setPrevLastUpdate(Date prevLastUpdate) {
        this.prevLastUpdate = prevLastUpdate;
    }

    @Override
    public void setLastUpdate(Date lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DynamoUserMapping that = (DynamoUserMapping) o;

        // Each field is compared null-safely, and two null values count as equal.
        if (ensembleUserId != null ? !ensembleUserId.equals(that.ensembleUserId) : that.ensembleUserId != null)
            return false;
        if (lastRecordUpdate != null ? !lastRecordUpdate.equals(that.lastRecordUpdate) : that.lastRecordUpdate != null)
            return false;
        if (lastUpdate != null ? !lastUpdate.equals(that.lastUpdate) : that.lastUpdate != null) return false;
        if (partnerName != null ? !partnerName.equals(that.partnerName) : that.partnerName != null) return false;
        if (partnerUserId != null ? !partnerUserId.equals(that.partnerUserId) : that.partnerUserId != null)
            return false;
        // The unpersisted field is included, so an entity with prevLastUpdate set is not equal to
        // a freshly loaded copy of the same item.
        if (prevLastUpdate != null ? !prevLastUpdate.equals(that.prevLastUpdate) : that.prevLastUpdate != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, folding them by multiplying by 31 and treating null
        // as 0, so equal objects always hash alike.
        int result = partnerUserId != null ? partnerUserId.hashCode() : 0;
        result = 31 * result + (partnerName != null ? partnerName.hashCode() : 0);
        result = 31 * result + (ensembleUserId != null ? ensembleUserId.hashCode() : 0);
        result = 31 * result + (lastUpdate != null ? lastUpdate.hashCode() : 0);
        result = 31 * result + (lastRecordUpdate != null ? lastRecordUpdate.hashCode() : 0);
        result = 31 * result + (prevLastUpdate != null ? prevLastUpdate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Prints every field, including the unpersisted prevLastUpdate, with dates in Date's
        // default toString format.
        return "DynamoUserMapping{" +
                "partnerUserId='" + partnerUserId + '\'' +
                ", partnerName='" + partnerName + '\'' +
                ", ensembleUserId='" + ensembleUserId + '\'' +
                ", lastUpdate=" + lastUpdate +
                ", lastRecordUpdate=" + lastRecordUpdate +
                ", prevLastUpdate=" + prevLastUpdate +
                '}';
    }
}
