/*
 * Checks that UDBDateFormatter and UDBDateMarshaller give text that parses and formats back to
 * itself with milliseconds, and that a null date has no text.
 */
package com.dralelix.udb.dynamodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.ParseException;
import java.util.Date;

import org.junit.Test;

public class UDBDateFormatterTest {

    private final UDBDateFormatter formatter = new UDBDateFormatter();

    /**
     * Conditional saves compare the stored text, so a loaded date must format back to it.
     */
    @Test
    public void storedTextRoundTripsWithMilliseconds() throws ParseException {
        // The millisecond part, 123, is not zero, so a format that dropped milliseconds would fail
        // these comparisons.
        Date date = new Date(1700000000123L);
        String text = formatter.formatDate(date);
        assertEquals(date, formatter.parseDate(text));
        assertEquals(text, formatter.formatDate(formatter.parseDate(text)));
        // The marshaller must produce exactly the formatter's text after its own unmarshall.
        assertEquals(text, new UDBDateMarshaller().marshall(new UDBDateMarshaller().unmarshall(Date.class, text)));
    }

    @Test
    public void nullDateHasNoText() {
        assertNull(formatter.formatDate(null));
    }
}
