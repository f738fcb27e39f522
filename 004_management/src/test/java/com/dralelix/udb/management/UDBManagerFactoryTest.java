package com.dralelix.udb.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dralelix.udb.common.exception.UDBException;
import com.dralelix.udb.dynamodb.DynamoClientConfig;
import com.dralelix.udb.stubs.DynamoStandIn;

import java.net.ServerSocket;

import org.junit.BeforeClass;
import org.junit.Test;

public class UDBManagerFactoryTest {

    /**
     * AvailabilityZoneProvider reads az.service.url once, so each test serves its zone there.
     */
    private static int zoneServicePort;

    @BeforeClass
    public static void pointAtZoneService() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        zoneServicePort = socket.getLocalPort();
        socket.close();
        System.setProperty("az.service.url", "http://localhost:" + zoneServicePort + "/");
    }

    @Test
    public void endpointComesFromTheAvailabilityZone() throws Exception {
        DynamoStandIn zoneService = new DynamoStandIn(zoneServicePort, "us-west-2");
        try {
            DynamoClientConfig config = UDBManagerTest.config(null, "zone");
            UDBManagerFactory.getInstance().createUDBManager(config, Environment.DEV).shutdown();
            assertEquals("http://dynamodb.us-west-2.amazonaws.com", config.endpoint);
        } finally {
            zoneService.stop();
        }
    }

    @Test
    public void unknownAvailabilityZoneFails() throws Exception {
        DynamoStandIn zoneService = new DynamoStandIn(zoneServicePort, "nowhere-1");
        try {
            UDBManagerFactory.getInstance().createUDBManager(UDBManagerTest.config(null, "zone"), Environment.DEV);
            fail("manager made for an unknown zone");
        } catch (UDBException expected) {
        } finally {
            zoneService.stop();
        }
    }
}
