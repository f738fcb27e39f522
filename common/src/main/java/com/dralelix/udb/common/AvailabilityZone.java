/*
 * Fixed set of AWS region codes, each paired with its id string; findById scans the constants for
 * an exact, case-sensitive id match and returns null for a null or unrecognized id.
 */
package com.dralelix.udb.common;

/**
 * List of known AWS availability zones
 */
public enum AvailabilityZone {
    US_EAST("us-east-1"),
    US_WEST_OREGON("us-west-2"), 
    US_WEST_CALIFORNIA("us-west-1"),
    EU_WEST("eu-west-1"), 
    ASIA_SINGAPORE("ap-southeast-1"), 
    ASIA_TOKYO("ap-northeast-1");

    private String id;

    private AvailabilityZone(String id) {
        this.id = id;
    }
    
    public String getId() {
        return id;
    }
    
    public static AvailabilityZone findById(String id) {
        if (id != null) {
            for (AvailabilityZone az : AvailabilityZone.values()) {
                if (az.getId().equals(id)) {
                    return az;
                }
            } 
        }
        return null;
    }
    
}
