/*
 * Splits a non-negative millisecond count into days, hours, minutes, seconds and milliseconds
 * once, at construction. The static formatters each build a throwaway Interval and join its
 * zero-padded parts with colons. The unit constants are also used by other code for conversions.
 */
package com.dralelix.udb.common.rgen.time;

public class Interval
{
	public static final long MILLIS_PER_SECOND = 1000;
	public static final long MILLIS_PER_MINUTE = 60 * MILLIS_PER_SECOND;
	public static final long MILLIS_PER_HOUR = 60 * MILLIS_PER_MINUTE;
	public static final long MILLIS_PER_DAY = 24 * MILLIS_PER_HOUR;

	private long days = 0;
	private long hours = 0;
	private long minutes = 0;
	private long seconds = 0;
	private long millis = 0;

	/**
	 * Each unit is the integer quotient of what the larger units left over, so 90061001 ms gives 1
	 * day, 1 hour, 1 minute, 1 second and 1 ms. A negative input leaves every field zero.
	 */
	public Interval(long aMillis) {
		if (aMillis >= 0) {
            days = aMillis / MILLIS_PER_DAY;
            long millisLeft = aMillis - (days * MILLIS_PER_DAY);
            hours = millisLeft / MILLIS_PER_HOUR;
            millisLeft -= (hours * MILLIS_PER_HOUR);
            minutes = millisLeft / MILLIS_PER_MINUTE;
            millisLeft -= (minutes * MILLIS_PER_MINUTE);
            seconds = millisLeft / MILLIS_PER_SECOND;
            millis = millisLeft % MILLIS_PER_SECOND;
		}
	}

	public long getDays() {
		return days;
	}

	public long getHours() {
		return hours;
	}

	public long getMillis() {
		return millis;
	}

	public long getMinutes() {
		return minutes;
	}

	public long getSeconds() {
		return seconds;
	}

    //00:00:00:00
	public static String millisToIntervalString(long aMillis) {
        Interval comp = new Interval(aMillis);
        return padChar(comp.getDays(), '0', 2)          + ":" +
               padChar(comp.getHours(), '0', 2)         + ":" +
               padChar(comp.getMinutes(), '0', 2)       + ":" +
               padChar(comp.getSeconds(), '0', 2);
	}

    //00:00:00:00.000
    public static String millisToIntervalStringPrecise(long aMillis) {
        Interval comp = new Interval(aMillis);
        return padChar(comp.getDays(), '0', 2)      + ":" +
               padChar(comp.getHours(), '0', 2)     + ":" +
               padChar(comp.getMinutes(), '0', 2)   + ":" +
               padChar(comp.getSeconds(), '0', 2)   + "." +
               padChar(comp.getMillis(), '0', 3);
    }

    //00:00:00.000
    public static String millisToIntervalStringNoDays(long aMillis) {
        Interval comp = new Interval(aMillis);
        return padChar(comp.getHours(), '0', 2)     + ":" +
               padChar(comp.getMinutes(), '0', 2)   + ":" +
               padChar(comp.getSeconds(), '0', 2)   + "." +
               padChar(comp.getMillis(), '0', 3);
    }

    //00:00:00
	public static String millisToIntervalHMS(long aMillis) {
        Interval comp = new Interval(aMillis);
		return padChar(comp.getHours(), '0', 2)         + ":" +
               padChar(comp.getMinutes(), '0', 2)		+ ":" +
			   padChar(comp.getSeconds(), '0', 2);
	}

	/**
	 * Returns an empty string when aCount is zero.
	 */
	public static String charStr(char aCharacter, int aCount) {
        StringBuilder buffer = new StringBuilder(aCount);
        for(int i=0; i < aCount; i++) {
	    	buffer.append(aCharacter);
		}
		return buffer.toString();
	}

	/**
	 * Left-pads the decimal form to at least aLength characters, so 7 with length 3 becomes 007;
	 * longer values come back unchanged.
	 */
	private static String padChar(long aValue, char aPaddingChar, int aLength) {
		String valueString = String.valueOf(aValue);
		int lengthDiff = aLength - valueString.length();
        if (lengthDiff > 0) {
            valueString = charStr(aPaddingChar, lengthDiff) + valueString;
		}
		return valueString;
	}
}
