/*
 * Runs DynamoAccessChecker.main against a DynamoStandIn where three of its four tables exist. It
 * captures standard output and compares it line by line with the expected report. The checker
 * finds the endpoint through the dynamodb.endpoint system property, so the test sets that before
 * the call and clears it afterwards.
 */
package com.dralelix.udb.dynamodb.tool;

import static org.junit.Assert.assertEquals;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.dralelix.udb.dynamodb.StandInSupport;
import com.dralelix.udb.stubs.DynamoStandIn;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;

public class DynamoAccessCheckerTest {

    @Test
    public void reportsWhetherEachTableCanBeRead() throws Exception {
        DynamoStandIn standIn = new DynamoStandIn(0, DynamoStandIn.DEFAULT_ZONE);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            AmazonDynamoDBClient client = StandInSupport.client(standIn);
            // PROD.test_table2 is left missing
            for (String table : new String[] {"DEV.test_table", "DEV.test_table2", "PROD.test_table"}) {
                // Each table is keyed by a string attribute named id.
                StandInSupport.createTable(client, table, "id");
            }
            System.setProperty("dynamodb.endpoint", standIn.getEndpoint());
            // Autoflush makes every println reach the buffer before it is read.
            System.setOut(new PrintStream(printed, true));
            DynamoAccessChecker.main(new String[0]);
        } finally {
            System.setOut(out);
            System.clearProperty("dynamodb.endpoint");
            standIn.stop();
        }
        // Per the expected report, each created table is read successfully by either user, even in
        // the incorrect pairings, while the missing PROD.test_table2 gives Access denied for both.
        assertEquals(Arrays.asList(
                "Running correct cases.....",
                "Accessing table DEV.test_table by user udb-dev", "Successfully accessed",
                "Accessing table DEV.test_table2 by user udb-dev", "Successfully accessed",
                "Accessing table PROD.test_table by user udb-prod", "Successfully accessed",
                "Accessing table PROD.test_table2 by user udb-prod", "Access denied",
                "Running incorrect cases.....",
                "Accessing table DEV.test_table by user udb-prod", "Successfully accessed",
                "Accessing table DEV.test_table2 by user udb-prod", "Successfully accessed",
                "Accessing table PROD.test_table by user udb-dev", "Successfully accessed",
                "Accessing table PROD.test_table2 by user udb-dev", "Access denied"),
                Arrays.asList(printed.toString().split(System.lineSeparator())));
    }
}
