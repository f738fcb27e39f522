/*
 * Command-line entry point that drives a read or a write load against one DynamoDB table. It
 * parses the options, resolves the thread count and builds one client that all tasks share. It
 * then starts one statistics task and the load tasks on a single pool. main returns while the pool
 * threads keep running.
 */
package com.dralelix.udb.dynamodb.tool.rgen;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.dralelix.udb.common.rgen.GeneratorStats;
import com.dralelix.udb.common.rgen.GeneratorStatsTask;
import com.dralelix.udb.common.rgen.KeysFile;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;

public class DynamoGenerator {

  private static final String AWS_ACCESS_KEY = "YOUR_AWS_ACCESS_KEY";
  private static final String AWS_SECRET_KEY = "YOUR_AWS_SECRET_KEY";

  public static void main(String[] args) throws Exception {
    DynamoOptions options = new DynamoOptions();
    CmdLineParser cmdLineParser = new CmdLineParser(options);
    try {
      cmdLineParser.parseArgument(args);
    } catch (CmdLineException cle) {
      System.err.println(cle.getMessage());
      cmdLineParser.printUsage(System.err);
      // Bad arguments print the parser message and the usage, and the program ends without
      // starting any thread.
      return;
    }
    // Must run before the thread count is used below. An unresolved -1 plus one would give
    // newFixedThreadPool a size of zero, which it rejects.
    options.makeAdjustments();
    System.out.println("DYNAMO: using generator with the following options:");
    System.out.println(options.toString());
    // Built in both modes. Read tasks draw their keys from it, while write tasks append keys
    // through their own writer.
    KeysFile keysFile = new KeysFile("DYNAMO", options.getKeysFile(), options.getKeysCount(),
                                     options.isDoWrites());
    // Keys given on the command line win; either one left out falls back to the class constant.
    AWSCredentials awsCredentials = new BasicAWSCredentials(
        options.getAccessKey() != null ? options.getAccessKey() : AWS_ACCESS_KEY,
        options.getSecretAccessKey() != null ? options.getSecretAccessKey() : AWS_SECRET_KEY);
    ClientConfiguration clientConfig = new ClientConfiguration();
    clientConfig.setMaxErrorRetry(1);
    // Every task uses this one client, so this limit caps connections across all tasks together.
    clientConfig.setMaxConnections(options.getMaxConnections());
    AmazonDynamoDBClient dynamoClient = new AmazonDynamoDBClient(awsCredentials, clientConfig);
    dynamoClient.setEndpoint(options.getEndpoint());
    // One thread for the statistics task plus one per load task; with 8 threads the pool holds 9.
    ExecutorService executor = Executors.newFixedThreadPool(options.getThreads() + 1);
    if (options.isDoWrites()) {
      System.out.println("DYNAMO: generating WRITE load, keys file: " + options.getKeysFile());
    } else {
      System.out.println("DYNAMO: generating READ load, keys file:" + options.getKeysFile());
    }
    GeneratorStats generatorStats = new GeneratorStats("DYNAMO", options.isDoWrites());
    executor.execute(new GeneratorStatsTask(generatorStats, options.getStatsDelay()));
    // One load task per thread left beside the stats task, since every task loops forever.
    for(long tasksCount = 0; tasksCount < options.getThreads(); tasksCount++) {
      Runnable action;
      if (options.isDoWrites()) {
        action = new DynamoWriteTask(generatorStats, options, dynamoClient);
      } else {
        action = new DynamoReadTask(generatorStats, options, keysFile, dynamoClient);
      }
      executor.execute(action);
    }
  }

}
