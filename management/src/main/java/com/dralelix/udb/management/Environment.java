/*
 * Deployment environments; UDBManager passes name() with its data and table calls.
 */
package com.dralelix.udb.management;

public enum Environment {
    DEV, PROD, STAGING, QA;
}
