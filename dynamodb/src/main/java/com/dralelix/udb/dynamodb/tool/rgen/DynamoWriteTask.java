/*
 * Runs an endless loop of batch writes for the load generator. Each pass builds a batch with the
 * task's own record builder and writes it through DynamoAccess. The whole batch is counted as
 * succeeded or failed, and latency is recorded. When a keys file was named, the keys of fully
 * accepted batches are appended to it.
 */
package com.dralelix.udb.dynamodb.tool.rgen;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.dynamodb.model.BatchWriteItemResult;
import com.amazonaws.services.dynamodb.model.WriteRequest;
import com.dralelix.udb.common.rgen.GeneratorStats;
import com.dralelix.udb.common.rgen.UDBRecord;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class DynamoWriteTask implements Runnable {

  private GeneratorStats generatorStats;
  private DynamoOptions options;
  private PrintWriter writer;
  private DynamoAccess dynamoAccess;
  private DynamoUDBBuilder udbRecordBuilder;
  private SummaryStatistics statistics;

  public DynamoWriteTask(GeneratorStats aStats,
                         DynamoOptions anOptions,
                         AmazonDynamoDBClient aDynamoClient) throws Exception {
    // One builder per task gives each task its own advertiser id, pixel id and UT values.
    udbRecordBuilder = new DynamoUDBBuilder();
    generatorStats = aStats;
    options = anOptions;
    if (anOptions.hasKeysFile()) {
        // Opened in append mode, so keys from earlier runs and from other tasks build up in the
        // same file.
        this.writer = new PrintWriter(new FileWriter(anOptions.getKeysFile(), true));
    }
    statistics = generatorStats.createSummaryStatistics();
    dynamoAccess = new DynamoAccess(aDynamoClient);
  }

  @Override
  public void run() {
    int errorPrints = 0;
    while (true) {
      try {
        // The timed span includes building the records, not just the write call.
        StopWatch watch = new StopWatch();
        watch.start();
        List<UDBRecord> records = udbRecordBuilder.create(options.getBatchSize());
        BatchWriteItemResult batchResult = dynamoAccess.batchWrite(options.getTableName(), records);
        Map<String,List<WriteRequest>> unprocessed = batchResult.getUnprocessedItems();
        // A batch counts as successful only when the service left no item unprocessed. One
        // leftover item marks all batchSize records as failed.
        boolean success = unprocessed.isEmpty();

        generatorStats.registerTotal(options.getBatchSize());
        if (success) {
          generatorStats.registerSuccess(options.getBatchSize());
        } else {
          generatorStats.registerFailure(options.getBatchSize());
        }
        watch.stop();
        long elapsedTime = watch.getTime();
        // With a batch size of 100, each pass registers 100 requests but adds a single latency
        // sample for the whole batch.
        if (generatorStats.isReadyToMeasure(options.getBatchSize())) {
          generatorStats.registerTime(TimeUnit.MILLISECONDS.toNanos(elapsedTime));
          statistics.addValue(elapsedTime);
        }
        // Keys are written only for fully accepted batches, so the file lists only stored records.
        // Each batch is written and flushed under one lock, so tasks sharing the file append
        // whole batches.
        if (success && (writer != null)) {
          synchronized (DynamoWriteTask.class) {
            for (UDBRecord record : records) {
                writer.println(record.getKey());
            }
            writer.flush();
          }
        }
      } catch (Throwable thrown) {
        if (errorPrints < 1) {
          thrown.printStackTrace();
          errorPrints++;
        }
        // A batch that throws counts all its records as failures. Only the first error in each
        // task prints a stack trace.
        generatorStats.registerFailure(options.getBatchSize());
      }
    }
  }

}
