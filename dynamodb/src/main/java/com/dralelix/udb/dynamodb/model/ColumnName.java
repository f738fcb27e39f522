package com.dralelix.udb.dynamodb.model;

/**
 * Contains a list of DynamoDB columns defined in one or more UDB tables.
 */
public enum ColumnName {

    /**
     * Values are the attribute names as stored in DynamoDB, so renaming one breaks reads of
     * existing items.
     */
    USER_ID("userId"),
    ADVERTISER_ID("advertiserId"),
    PIXEL_ID("pixelId"),
    LAST_UPDATE("lastUpdate"),
    LAST_DELTA_APPLIED("lastDeltaApplied");

    private String dynamoColumnName;

    private ColumnName(String dynamoColumnName) {
        this.dynamoColumnName = dynamoColumnName;
    }

    public String getDynamoColumnName() {
        return dynamoColumnName;
    }
}
