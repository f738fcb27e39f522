/*
 * Supplies lookup keys for a read workload. In reader mode the constructor loads keys from the
 * named file, passing keysCount as the count, and randomKey picks among them, retrying when a pick
 * is empty. Writers load nothing, and randomKey rejects them. randomKey(double) mixes real keys
 * with bogus ones to steer the share of lookups that can succeed.
 */
package com.dralelix.udb.common.rgen;

import com.google.common.base.Preconditions;
import com.dralelix.udb.common.rgen.tools.FileTools;
import com.dralelix.udb.common.rgen.tools.StringTools;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.apache.commons.lang.RandomStringUtils;

/**
* Helper class for using of file with keys
* */
public class KeysFile {
    public static final String BOGUS_KEY = "THIS KEY DOESN'T EXIST";

    public static final int MAX_EMPTY_ATTEMPTS = 5;
    
    private String testName;
    private String fileName;
    private int keysCount = 20000;

    private List<String> keys;
    private boolean writer;
    
    private Random random = new Random();

    public KeysFile(String aTestName, String aFileName, int aKeysCount, boolean aWriter) throws IOException {
        testName = aTestName;
        fileName = aFileName;
        
        // -1 keeps the default of 20000
        if(aKeysCount != -1) {
            keysCount = aKeysCount;
        }

        writer = aWriter;   
        if(!isWriter()) {
            keys = FileTools.loadStrings(new FileInputStream(fileName), keysCount);
            System.out.println(testName + ": Loaded " + keys.size() + " keys for the READ load");
        }
    }

    public boolean isWriter() {
        return writer;
    }

    public String getTestName() {
        return testName;
    }

    public String getFileName() {
        return fileName;
    }

    public String randomKey() {
        // Writers never load keys, so this fails fast with IllegalStateException instead of
        // reaching a null list.
        Preconditions.checkState(!isWriter(), "Trying to generate KEY for the WRITER workload");

        // try a few random indexes from the loaded keys, skipping empty ones
        for(int emptyAttempts = 0; emptyAttempts <= MAX_EMPTY_ATTEMPTS; emptyAttempts++) {
            // The index scales nextDouble by size-1 and rounds; with 5 keys, values in [0,4) round
            // to 0 through 4, and the two end indexes are half as likely. After
            // MAX_EMPTY_ATTEMPTS+1 = 6 empty picks, a random 20-letter string is returned instead.
            int randomIndex = (int) Math.round(random.nextDouble() * (keys.size() - 1));
            String candidate = keys.get(randomIndex);

            if(StringTools.notEmpty(candidate)) {
                return candidate;
            }
        }
        
        // don't stop, return random value
        return RandomStringUtils.randomAlphabetic(20); 
    }

    public String randomKey(double aSuccessRate) {
        final double coinToss = random.nextDouble(); final String searchKey;
        // With a rate of 0.8, a coin of 0.93 yields "THIS KEY DOESN'T EXIST.0.93". The coin suffix
        // varies the bogus key from call to call, and a rate of 1.0 always gives a real key
        // because nextDouble stays below 1.
        if(coinToss <= aSuccessRate) {
            searchKey = randomKey(); // generate the real existing key
        } else {
            searchKey = BOGUS_KEY + "." + coinToss;
        }
        return searchKey;
    }

}
