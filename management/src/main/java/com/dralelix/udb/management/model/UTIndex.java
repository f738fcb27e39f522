/*
 * Names five fixed keys, UT1 to UT5, for the utValues maps.
 */
package com.dralelix.udb.management.model;

public enum UTIndex {

    UT1,
    UT2,
    UT3,
    UT4,
    UT5;
}
