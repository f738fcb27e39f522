/*
 * Runs an endless loop of single-item reads for the load generator. Each pass picks a key from the
 * shared KeysFile and times a lookup through DynamoAccess. It then reports the total, hits,
 * misses, failures and latency to the shared GeneratorStats.
 */
package com.dralelix.udb.dynamodb.tool.rgen;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.dralelix.udb.common.rgen.GeneratorStats;
import com.dralelix.udb.common.rgen.KeysFile;
import com.dralelix.udb.common.rgen.UDBRecord;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.time.StopWatch;
import org.apache.commons.math.stat.descriptive.SummaryStatistics;

public class DynamoReadTask implements Runnable {

  private final GeneratorStats generatorStats;
  private final DynamoOptions options;
  private final KeysFile keysFile;
  private final DynamoAccess dynamoAccess;
  private SummaryStatistics statistics;

  public DynamoReadTask(GeneratorStats aStats,
                        DynamoOptions anOptions,
                        KeysFile aKeysFile,
                        AmazonDynamoDBClient aDynamoClient) throws IOException {
    generatorStats = aStats;
    options = anOptions;
    keysFile = aKeysFile;
    dynamoAccess = new DynamoAccess(aDynamoClient);
    // Per-task latency summary, obtained from the shared stats object.
    statistics = generatorStats.createSummaryStatistics();
  }

  @Override
  public void run() {
    int errorPrints = 0;
    while (true) {
      try {
        // The keys file chooses the key, given the success rate. A key that finds no item counts
        // as not found, not as a failure.
        String searchKey = keysFile.randomKey(options.getSuccessRate());
        StopWatch watch = new StopWatch();
        watch.start();
        UDBRecord record = dynamoAccess.getByKey(options.getTableName(), searchKey);
        generatorStats.registerTotal();
        if (record != null) {
          generatorStats.registerSuccess();
          generatorStats.registerFound();
        } else {
          generatorStats.registerNotFound();
        }
        watch.stop();
        // Latency is recorded only once the stats object reports it is ready. Earlier passes still
        // count toward the totals.
        if(generatorStats.isReadyToMeasure()) {
          long elapsedTime = watch.getTime();
          statistics.addValue(elapsedTime);
          generatorStats.registerTime(TimeUnit.MILLISECONDS.toNanos(elapsedTime));
        }
      } catch (Throwable thrown) {
        // Only the first error in each task prints a stack trace, but every error is counted as a
        // failure.
        if (errorPrints < 1) {
          thrown.printStackTrace();
          errorPrints++;
        }
        generatorStats.registerFailure();
      }
    }
  }

}
