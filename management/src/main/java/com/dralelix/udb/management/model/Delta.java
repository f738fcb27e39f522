/*
 * Carries string values keyed by UTIndex plus two timestamps, set and read through plain accessors
 * that store and return the given references with no copying or checks. Equals and hashCode are
 * not overridden, so two Delta objects are equal only when they are the same instance, which
 * decides how PixelData compares its delta lists.
 */
package com.dralelix.udb.management.model;

import java.util.Date;
import java.util.Map;

public class Delta {

    private Map<UTIndex, String> utValues;
    private Date lastRecordUpdate;
    private Date lastDeltaAdded;

    public Map<UTIndex, String> getUtValues() {
        return utValues;
    }

    public void setUtValues(Map<UTIndex, String> utValues) {
        this.utValues = utValues;
    }

    public Date getLastRecordUpdate() {
        return lastRecordUpdate;
    }

    public void setLastRecordUpdate(Date lastRecordUpdate) {
        this.lastRecordUpdate = lastRecordUpdate;
    }

    public Date getLastDeltaAdded() {
        return lastDeltaAdded;
    }

    public void setLastDeltaAdded(Date lastDeltaAdded) {
        this.lastDeltaAdded = lastDeltaAdded;
    }

    @Override
    public String toString() {
        return "Delta{" +
                "utValues=" + utValues +
                ", lastRecordUpdate=" + lastRecordUpdate +
                ", lastDeltaAdded=" + lastDeltaAdded +
                '}';
    }
}
