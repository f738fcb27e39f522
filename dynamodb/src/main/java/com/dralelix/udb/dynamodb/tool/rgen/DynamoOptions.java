/*
 * Holds the generator's command-line settings, which args4j fills in from the annotated fields.
 * Anything not given keeps its default. threads starts at a sentinel that makeAdjustments
 * replaces, so makeAdjustments must run after parsing and before the thread count is read.
 * toString gives the summary line the generator prints at startup.
 */
package com.dralelix.udb.dynamodb.tool.rgen;

import com.google.common.base.Objects;
import com.dralelix.udb.common.rgen.tools.StringTools;

import org.kohsuke.args4j.Option;

public class DynamoOptions {

    /**
     * Sentinel meaning no thread count was given; it is never used as a pool size.
     */
    public static final int ADJUST_THREADS = -1;

    @Option(name = "--endpoint", usage = "Specify DynamoDB regional endpoint (default us-east)", required = false)
    private String endpoint = "http://dynamodb.us-west-1.amazonaws.com";
    @Option(name = "--tableName", usage = "Specify DynamoDB table name", required = true)
    private String tableName;

    @Option(name = "--success", usage = "Specify percentage of successful requests", required = false)
    private double successRate = 0.99;
    @Option(name = "--threads", usage = "Thread pool size to use", required = false)
    private int threads = ADJUST_THREADS;
    @Option(name = "--write", usage = "Do we want to write the data?", required = false)
    private boolean doWrites = false;
    @Option(name = "--keysFile", usage = "Specify GUIDs file name", required = false)
    private String keysFile;
    @Option(name = "--keysCount", usage = "Specify hints for keys pre-allocation", required = false)
    private int keysCount = 50000;
    @Option(name = "--batchSize", usage = "Specify batch size for the WRITE mode (default 100)", required = false)
    private int batchSize = 100;
    @Option(name = "-sd", usage = "Statistics output delay (seconds)", required = false)
    private int statsDelay = 2;
    @Option(name = "--maxConnections", usage = "Max HTTP connections in the pool (default 50)", required = false)
    private int maxConnections = 50;

    /**
     * When not given, the generator builds its client from its own constants.
     */
    @Option(name = "--accessKey", usage = "AWS access key", required = false)
    private String accessKey;
    @Option(name = "--secretAccessKey", usage = "AWS secret access key", required = false)
    private String secretAccessKey;

    public String getEndpoint() {
        return endpoint;
    }

    public double getSuccessRate() {
        return successRate;
    }

    public int getThreads() {
        return threads;
    }

    public boolean isDoWrites() {
        return doWrites;
    }

    public void makeAdjustments() {
        // Only the sentinel is replaced, so an explicit --threads value, even zero, stays as
        // given. On an 8-core machine the default becomes 8.
        if (threads == ADJUST_THREADS) {
            System.out.println("DYNAMO: Adjusting threads to use...");
            threads = Runtime.getRuntime().availableProcessors();
            System.out.println("DYNAMO: Will use " + threads + " threads for the load");
        }
    }

    public int getStatsDelay() {
        return statsDelay;
    }

    public String getKeysFile() {
        return keysFile;
    }

    public int getKeysCount() {
        return keysCount;
    }

    public boolean hasKeysFile() {
        // Decided by StringTools.notEmpty. Write tasks open the keys file only when this is true.
        return StringTools.notEmpty(keysFile);
    }

    public int getBatchSize() {
        return batchSize;
    }

    public String getTableName() {
        return tableName;
    }

    public int getMaxConnections() {
        return maxConnections;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    @Override
    public String toString() {
        // accessKey and secretAccessKey are left out of the summary.
        return Objects.toStringHelper(this)
            .add("endpoint", getEndpoint())
            .add("tableName", getTableName())
            .add("threads", getThreads())
            .add("maxConnections", getMaxConnections())
            .add("batchSize", getBatchSize())
            .add("writes", isDoWrites())
            .add("keysFile", getKeysFile())
            .add("keysCount", getKeysCount())
            .add("successRate", getSuccessRate())
            .add("statsDelay", getStatsDelay()).toString();
    }
}
