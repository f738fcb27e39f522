/*
 * Links a user id from a named partner to a separate ensemble user id and records two timestamps,
 * typed as a UDBEntity. All fields come in through the constructor; four can later be replaced
 * through setters, while lastUpdate stays fixed. Equality and hashing take in every field,
 * timestamps included.
 */
package com.dralelix.udb.management.model;

import com.dralelix.udb.common.UDBEntity;

import java.util.Date;

public class UserMapping implements UDBEntity {

    private String partnerUserId;
    private String partnerName;
    private String ensembleUserId;
    /**
     * Final with no setter, so the reference set by the constructor stays for the object's life;
     * the Date it points to is itself mutable and can still be changed by whoever holds it.
     */
    private final Date lastUpdate;
    private Date lastRecordUpdate;

    public UserMapping(String partnerUserId,
                       String partnerName,
                       String ensembleUserId,
                       Date lastUpdate,
                       Date lastRecordUpdate) {
        this.partnerUserId = partnerUserId;
        this.partnerName = partnerName;
        this.ensembleUserId = ensembleUserId;
        this.lastUpdate = lastUpdate;
        this.lastRecordUpdate = lastRecordUpdate;
    }

    public String getPartnerUserId() {
        return partnerUserId;
    }

    public void setPartnerUserId(String partnerUserId) {
        this.partnerUserId = partnerUserId;
    }

    public String getPartnerName() {
        return partnerName;
    }

    public void setPartnerName(String partnerName) {
        this.partnerName = partnerName;
    }

    public String getEnsembleUserId() {
        return ensembleUserId;
    }

    public void setEnsembleUserId(String ensembleUserId) {
        this.ensembleUserId = ensembleUserId;
    }

    public Date getLastRecordUpdate() {
        return lastRecordUpdate;
    }

    public void setLastRecordUpdate(Date lastRecordUpdate) {
        this.lastRecordUpdate = lastRecordUpdate;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        UserMapping that = (UserMapping) o;

        // Null-safe comparison of all five fields, so two mappings for the same partner and
        // ensemble users count as different when either timestamp differs.
        if (ensembleUserId != null ? !ensembleUserId.equals(that.ensembleUserId) : that.ensembleUserId != null)
            return false;
        if (lastRecordUpdate != null ? !lastRecordUpdate.equals(that.lastRecordUpdate) : that.lastRecordUpdate != null)
            return false;
        if (lastUpdate != null ? !lastUpdate.equals(that.lastUpdate) : that.lastUpdate != null) return false;
        if (partnerName != null ? !partnerName.equals(that.partnerName) : that.partnerName != null) return false;
        if (partnerUserId != null ? !partnerUserId.equals(that.partnerUserId) : that.partnerUserId != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, combined with the multiply-by-31 step and null counting
        // as 0; with only partnerUserId "a" set, its hash 97 is multiplied by 31 four times to
        // give 89581537.
        int result = partnerUserId != null ? partnerUserId.hashCode() : 0;
        result = 31 * result + (partnerName != null ? partnerName.hashCode() : 0);
        result = 31 * result + (ensembleUserId != null ? ensembleUserId.hashCode() : 0);
        result = 31 * result + (lastUpdate != null ? lastUpdate.hashCode() : 0);
        result = 31 * result + (lastRecordUpdate != null ? lastRecordUpdate.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes and dates are not, so a null string prints as
        // 'null' while a null date prints as null.
        return "UserMapping{" +
                "partnerUserId='" + partnerUserId + '\'' +
                ", partnerName='" + partnerName + '\'' +
                ", ensembleUserId='" + ensembleUserId + '\'' +
                ", lastUpdate=" + lastUpdate +
                ", lastRecordUpdate=" + lastRecordUpdate +
                '}';
    }
}
