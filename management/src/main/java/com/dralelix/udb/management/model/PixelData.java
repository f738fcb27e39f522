/*
 * Describes one pixel by an int id, its current UTIndex-keyed string values, a list of Delta
 * records and two timestamps, all replaceable through setters that keep the given references as
 * is. Equality and hashing cover all five fields, so changing any of them, or the map or list they
 * point to, changes both results; an instance should not be altered while it sits in a hash-based
 * collection.
 */
package com.dralelix.udb.management.model;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class PixelData {

    private int pixelId;
    private Map<UTIndex, String> utValues;
    private List<Delta> deltas;
    private Date lastDeltaApplied;
    private Date lastEvent;

    public int getPixelId() {
        return pixelId;
    }

    public void setPixelId(int pixelId) {
        this.pixelId = pixelId;
    }

    public Map<UTIndex, String> getUtValues() {
        return utValues;
    }

    public void setUtValues(Map<UTIndex, String> utValues) {
        this.utValues = utValues;
    }

    public List<Delta> getDeltas() {
        return deltas;
    }

    public void setDeltas(List<Delta> deltas) {
        this.deltas = deltas;
    }

    public Date getLastDeltaApplied() {
        return lastDeltaApplied;
    }

    public void setLastDeltaApplied(Date lastDeltaApplied) {
        this.lastDeltaApplied = lastDeltaApplied;
    }

    public Date getLastEvent() {
        return lastEvent;
    }

    public void setLastEvent(Date lastEvent) {
        this.lastEvent = lastEvent;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PixelData pixelData = (PixelData) o;

        if (pixelId != pixelData.pixelId) return false;
        // List equality calls Delta.equals element by element, and since Delta keeps Object's
        // identity check, two pixels match here only when they hold the very same Delta instances
        // in the same order.
        if (deltas != null ? !deltas.equals(pixelData.deltas) : pixelData.deltas != null) return false;
        if (lastDeltaApplied != null ? !lastDeltaApplied.equals(pixelData.lastDeltaApplied) : pixelData.lastDeltaApplied != null)
            return false;
        if (lastEvent != null ? !lastEvent.equals(pixelData.lastEvent) : pixelData.lastEvent != null) return false;
        if (utValues != null ? !utValues.equals(pixelData.utValues) : pixelData.utValues != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Seeds with pixelId and folds in each field with the multiply-by-31 step, null counting
        // as 0; for pixelId 5 and all else null this gives 155, 4805, 148955, then 4617605, and
        // larger values wrap around in int arithmetic.
        int result = pixelId;
        result = 31 * result + (utValues != null ? utValues.hashCode() : 0);
        result = 31 * result + (deltas != null ? deltas.hashCode() : 0);
        result = 31 * result + (lastDeltaApplied != null ? lastDeltaApplied.hashCode() : 0);
        result = 31 * result + (lastEvent != null ? lastEvent.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "PixelData{" +
                "pixelId=" + pixelId +
                ", utValues=" + utValues +
                ", deltas=" + deltas +
                ", lastDeltaApplied=" + lastDeltaApplied +
                ", lastEvent=" + lastEvent +
                '}';
    }
}
