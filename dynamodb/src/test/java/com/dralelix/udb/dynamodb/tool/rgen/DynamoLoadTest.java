/*
 * Runs the load generator's write and read tasks against a Load table on a DynamoStandIn. Each
 * task is started on a daemon thread and never stopped; the test polls with waitFor until the keys
 * file or the shared GeneratorStats line shows progress. Both tests share one client, built with
 * the same setup as DynamoGenerator, and one STATS instance. Options are parsed from command-line
 * arguments through args4j, with --tableName Load always appended.
 */
package com.dralelix.udb.dynamodb.tool.rgen;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.dralelix.udb.common.rgen.GeneratorStats;
import com.dralelix.udb.common.rgen.KeysFile;
import com.dralelix.udb.common.rgen.UDBRecord;
import com.dralelix.udb.dynamodb.StandInSupport;
import com.dralelix.udb.stubs.DynamoStandIn;

import java.io.File;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.kohsuke.args4j.CmdLineParser;

public class DynamoLoadTest {

    private static final String TABLE = "Load";
    /**
     * Captures the found count and the notFound count from a stats line such as found=3 (75%),
     * notFound=1, the format GeneratorStatsTest checks.
     */
    private static final Pattern FOUND = Pattern.compile(", found=(\\d+) .*, notFound=(\\d+),");

    /**
     * One for the JVM: GeneratorStats registers its streams on the one RateEstimator.
     */
    private static final GeneratorStats STATS = new GeneratorStats("TEST", true);

    private static DynamoStandIn standIn;
    private static AmazonDynamoDBClient client;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void createTable() throws Exception {
        standIn = new DynamoStandIn(0, DynamoStandIn.DEFAULT_ZONE);
        // the client as DynamoGenerator builds it
        ClientConfiguration clientConfig = new ClientConfiguration();
        // One retry per failed request; after stopStandIn, left-over tasks fail their requests
        // under this setting.
        clientConfig.setMaxErrorRetry(1);
        client = new AmazonDynamoDBClient(new BasicAWSCredentials("test", "test"), clientConfig);
        client.setEndpoint(standIn.getEndpoint());
        // The hash key is DynamoAccess.FIELD_KEY, the attribute DynamoAccess writes and reads
        // records by.
        StandInSupport.createTable(client, TABLE, DynamoAccess.FIELD_KEY);
    }

    /**
     * The tasks left behind then fail to connect, with the client's pause between retries.
     */
    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Test
    public void writeLoadStoresRecordsAndAppendsTheirKeys() throws Exception {
        final File keys = folder.newFile();
        // Batches of 10 records; the keys of stored records are appended to the keys file.
        start(new DynamoWriteTask(STATS, options("--write", "--keysFile", keys.getPath(), "--batchSize", "10"), client));
        waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Waits until the file holds more than one key; every key listed must then be
                // readable by getByKey.
                return Files.readAllLines(keys.toPath()).size() > 1;
            }
        });
        DynamoAccess access = new DynamoAccess(client);
        for (String key : Files.readAllLines(keys.toPath())) {
            assertNotNull(key, access.getByKey(TABLE, key));
        }
    }

    @Test
    public void readLoadCountsFoundAndNotFoundKeys() throws Exception {
        UDBRecord record = new DynamoUDBBuilder().create();
        // One record is stored directly, and its key becomes the only line of the keys file.
        new DynamoAccess(client).batchWrite(TABLE, Collections.singletonList(record));
        File keys = folder.newFile();
        Files.write(keys.toPath(), Collections.singletonList(record.getKey()));
        // --keysCount -1 keeps the default count; --success 0.5 sets the success fraction.
        DynamoOptions options = options("--keysFile", keys.getPath(), "--keysCount", "-1", "--success", "0.5");
        // The file is opened for reading, since no --write was given and isDoWrites is false.
        KeysFile keysFile = new KeysFile("TEST", options.getKeysFile(), options.getKeysCount(), options.isDoWrites());
        start(new DynamoReadTask(STATS, options, keysFile, client));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                Matcher counts = FOUND.matcher(STATS.toString(new DecimalFormat()));
                // Waits until the stats show at least one found and at least one not-found read.
                return counts.find() && Long.parseLong(counts.group(1)) > 0 && Long.parseLong(counts.group(2)) > 0;
            }
        });
    }

    private static DynamoOptions options(String... args) throws Exception {
        DynamoOptions options = new DynamoOptions();
        List<String> arguments = new ArrayList<String>(Arrays.asList(args));
        // Every option list also names the Load table, so callers never pass --tableName.
        arguments.addAll(Arrays.asList("--tableName", TABLE));
        new CmdLineParser(options).parseArgument(arguments);
        return options;
    }

    /**
     * The tasks loop for ever, so each runs on a daemon thread that the test leaves behind.
     */
    private static void start(Runnable task) {
        Thread thread = new Thread(task);
        thread.setDaemon(true);
        thread.start();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 30 s; once the deadline passes with the condition still
        // false, the assertion fails with timed out, and an exception from the condition ends the
        // wait at once.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(50);
        }
    }
}
