/*
 * Lists the two attribute kinds this module supports, each paired with the one-letter type code
 * DynamoDB uses.
 */
package com.dralelix.udb.dynamodb;

/**
 * Supported DynamoDB attribute types
 */
public enum DynamoAttributeType {

    STRING("S"),
    NUMBER("N");

    private String dynamoType;

    private DynamoAttributeType(String dynamoType) {
        this.dynamoType = dynamoType;
    }

    public String getDynamoType() {
        return dynamoType;
    }
}
