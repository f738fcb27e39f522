/*
 * Checks how KeysFile picks keys from a file that the reader helper writes into a fresh temporary
 * file. randomKey(fraction) returns a key from the file for a fraction of 1.0 and a
 * BOGUS_KEY-prefixed key for 0.0. Lines that are all empty give a random 20-letter key, and a
 * KeysFile opened for writing refuses to hand out keys.
 */
package com.dralelix.udb.common.rgen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KeysFileTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A reader with the default keys count, as --keysCount -1 gives.
     */
    private KeysFile reader(String... keys) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), Arrays.asList(keys));
        // The last argument false opens the file for reading; the writer case below passes true.
        return new KeysFile("TEST", file.getPath(), -1, false);
    }

    @Test
    public void successfulKeysComeFromTheFileAndTheOthersAreBogus() throws IOException {
        KeysFile keysFile = reader("only-key");
        assertEquals("only-key", keysFile.randomKey(1.0));
        // A bogus key is BOGUS_KEY followed by a dot and more text, so it can't equal a key from
        // the file.
        assertTrue(keysFile.randomKey(0.0).startsWith(KeysFile.BOGUS_KEY + "."));
    }

    @Test
    public void emptyLinesGiveARandomKey() throws IOException {
        String key = reader("", "").randomKey();
        assertTrue(key, key.matches("[A-Za-z]{20}"));
    }

    @Test(expected = IllegalStateException.class)
    public void writerRefusesToGenerateKeys() throws IOException {
        // A KeysFile built with true as its last argument throws IllegalStateException from
        // randomKey, even with a keys count of 10.
        new KeysFile("TEST", folder.newFile().getPath(), 10, true).randomKey();
    }
}
