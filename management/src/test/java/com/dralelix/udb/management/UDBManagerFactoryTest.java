/*
 * Tests how createUDBManager fills in a null endpoint: it asks the zone service at az.service.url
 * for the availability zone and writes the matching regional endpoint into the given config. An
 * unknown zone ends in UDBException. A call that must wait for the zone must not hold up a call
 * whose endpoint is already given, and the configs must not get mixed up. Each test starts its own
 * zone server on the one port fixed before any test ran.
 */
package com.dralelix.udb.management;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dralelix.udb.common.exception.UDBException;
import com.dralelix.udb.dynamodb.DynamoClientConfig;
import com.dralelix.udb.stubs.DynamoStandIn;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.BeforeClass;
import org.junit.Test;

public class UDBManagerFactoryTest {

    /**
     * AvailabilityZoneProvider reads az.service.url once, so each test serves its zone there.
     */
    private static int zoneServicePort;

    @BeforeClass
    public static void pointAtZoneService() throws Exception {
        // Binding port 0 gets a free port number; the socket is closed so the tests can serve
        // there later.
        ServerSocket socket = new ServerSocket(0);
        zoneServicePort = socket.getLocalPort();
        socket.close();
        // Set before any manager is created, as the provider reads the URL only once.
        System.setProperty("az.service.url", "http://localhost:" + zoneServicePort + "/");
    }

    @Test
    public void endpointComesFromTheAvailabilityZone() throws Exception {
        // Serves us-west-2 as the zone on the fixed port.
        DynamoStandIn zoneService = new DynamoStandIn(zoneServicePort, "us-west-2");
        try {
            DynamoClientConfig config = UDBManagerTest.config(null, "zone");
            UDBManagerFactory.getInstance().createUDBManager(config, Environment.DEV).shutdown();
            // The factory writes the endpoint it derives back into the config passed in.
            assertEquals("http://dynamodb.us-west-2.amazonaws.com", config.endpoint);
        } finally {
            zoneService.stop();
        }
    }

    @Test
    public void unknownAvailabilityZoneFails() throws Exception {
        // A zone with no known region makes creation fail instead of producing an endpoint.
        DynamoStandIn zoneService = new DynamoStandIn(zoneServicePort, "nowhere-1");
        try {
            UDBManagerFactory.getInstance().createUDBManager(UDBManagerTest.config(null, "zone"), Environment.DEV);
            fail("manager made for an unknown zone");
        } catch (UDBException expected) {
        } finally {
            zoneService.stop();
        }
    }

    @Test
    public void concurrentCallsKeepTheirOwnConfiguration() throws Exception {
        // A plain socket is used instead, so the test decides when the zone answer is sent.
        ServerSocket zoneService = new ServerSocket(zoneServicePort);
        try {
            DynamoClientConfig fromZone = UDBManagerTest.config(null, "zone");
            DynamoClientConfig given = UDBManagerTest.config("http://localhost:1", "given");
            Thread zoneCall = createInBackground(fromZone);
            // Blocks until the first call connects, so it is now waiting for the zone.
            Socket request = zoneService.accept();
            // the first call now waits for the zone while the second one is made
            Thread givenCall = createInBackground(given);
            // Waits up to 1 s; if the given-endpoint call were blocked behind the zone call, it
            // would still be running here.
            givenCall.join(1000);
            BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.US_ASCII));
            // Reads the request headers up to the blank line before answering.
            while (!reader.readLine().isEmpty()) {
            }
            OutputStream response = request.getOutputStream();
            // Content-Length 9 matches the nine characters of us-west-2.
            response.write("HTTP/1.1 200 OK\r\nContent-Length: 9\r\nConnection: close\r\n\r\nus-west-2".getBytes(StandardCharsets.US_ASCII));
            response.flush();
            zoneCall.join();
            givenCall.join();
            request.close();
            assertEquals("http://dynamodb.us-west-2.amazonaws.com", fromZone.endpoint);
            // The call that had an endpoint keeps it unchanged.
            assertEquals("http://localhost:1", given.endpoint);
        } finally {
            zoneService.close();
        }
    }

    private static Thread createInBackground(final DynamoClientConfig config) {
        Thread thread = new Thread() {
            public void run() {
                try {
                    UDBManagerFactory.getInstance().createUDBManager(config, Environment.DEV).shutdown();
                } catch (UDBException e) {
                    // the test reads the outcome from the config's endpoint
                }
            }
        };
        thread.start();
        return thread;
    }
}
