/*
 * Static helpers for emptiness checks, splitting on delimiters, picking and parsing tokens by
 * position, key=value parsing, substring search and counting with optional case folding, joining,
 * and turning duration text such as "1h30m" into milliseconds with the unit constants from
 * Interval. Splitting goes through StringTokenizer, so a delimiter string is a set of characters
 * and empty tokens never appear.
 */
package com.dralelix.udb.common.rgen.tools;

import com.dralelix.udb.common.rgen.time.Interval;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class StringTools {
	public static final String EQUALS = "=";
	public static final String EMPTY = "=";

	public static boolean isEmpty(String aValue) {
		return aValue == null || aValue.length() == 0;
	}

	public static boolean notEmpty(String aValue) {
		return aValue != null && aValue.length() > 0;
	}

	public static boolean isEmpty(String value1, String value2) {
		return value1 == null || value2 == null || value1.length() == 0 || value2.length() == 0;
	}

	public static boolean notEmpty(String value1, String value2) {
		return value1 != null && value2 != null && value1.length() > 0 && value2.length() > 0;
	}

	public static boolean notNulls(String value1, String value2) {
		return value1 != null && value2 != null;
	}

    /**
     * Consecutive delimiters yield no empty entries, so "a,,b" with "," gives [a, b], and an empty
     * input gives an empty list.
     */
    public static List<String> toArrayList(String aData, String aDelimiter) {
		if (aData == null) {
			throw new NullPointerException("Input data string cannot be null");
		}
		if (aDelimiter == null) {
			throw new NullPointerException("Delimiter cannot be null");
		}
		List<String> list = new ArrayList<>();
		StringTokenizer tokenizer = new StringTokenizer(aData, aDelimiter);
		while(tokenizer.hasMoreTokens()) {
			list.add(tokenizer.nextToken());
		}
		return list;
	}

    /**
     * Splits the same way as toArrayList, but without the explicit null checks.
     */
    public static LinkedList<String> toLinkedList(String aData, String aDelimiter) {
        LinkedList<String> list = new LinkedList<>();
        StringTokenizer tokenizer = new StringTokenizer(aData, aDelimiter);
        while(tokenizer.hasMoreTokens()) {
            list.add(tokenizer.nextToken());
        }
        return list;
    }

	/**
	 * Returns null rather than throwing when the list has fewer than aTokenIndex + 1 entries.
	 */
	public static String tokenOrNull(int aTokenIndex, List<String> aTokens) {
		if (aTokens.size() >= (aTokenIndex + 1)) {
			return aTokens.get(aTokenIndex);
		}
		return null;
	}

	/**
	 * A missing or unparsable token falls back to aDefault: for [a, 42], index 1 gives 42, while
	 * index 0 or 2 gives the default.
	 */
	public static int tokenInt(int aTokenIndex, List<String> aTokens, int aDefault) {
		int result = aDefault;
		String value = tokenOrNull(aTokenIndex, aTokens);
		if (value != null) {
			try {
				result = Integer.parseInt(value);
			} catch (NumberFormatException nfe) {
				result = aDefault;
			}
		}
		return result;
	}

    public static long tokenLong(int aTokenIndex, List<String> aTokens, long aDefault) {
        long result = aDefault;
        String value = tokenOrNull(aTokenIndex, aTokens);
        if (value != null) {
            try {
                result = Long.parseLong(value);
            } catch (NumberFormatException nfe) {
                result = aDefault;
            }
        }
        return result;
    }

	/**
	 * Splits on aDelimiter, then splits each pair on "=". Keys are lower-cased, values keep their
	 * case, and a later duplicate key overwrites an earlier one. For "A=1;b;c=2=3" with ";", this
	 * maps a to 1, b to EMPTY and c to 2, because parts after the second are ignored.
	 */
	public static Map<String,String> toParametersMap(String aValue, String aDelimiter) {
		Map<String,String> result = new HashMap<>();
		List<String> nameValuePairs = toArrayList(aValue, aDelimiter);
		for(String valuePair : nameValuePairs) {
			List<String> keyValues = toArrayList(valuePair, EQUALS);
			switch (keyValues.size()) {
				// A pair made only of "=" characters yields no tokens and is skipped.
				case 0:
					continue;
				case 1:
					result.put(keyValues.get(0).toLowerCase(), EMPTY);
					break;
				default:
					result.put(keyValues.get(0).toLowerCase(), keyValues.get(1));
					break;
			}
		}
		return result;
	}

	/**
	 * Returns the value of the first key, in the collection's iteration order, that maps to a
	 * non-null value, or null when no key does.
	 */
	public static String getAnyValueForKeys(Map<String,String> aMap, Collection<String> aKeyNames) {
		if (aMap == null) {
			throw new NullPointerException("Values map cannot be null");
		}
		if (aKeyNames == null) {
			throw new NullPointerException("Key names map cannot be null");
		}
		String result = null;
        for(String keyName : aKeyNames) {
			result = aMap.get(keyName);
            if (result != null) {
                break;
            }
		}
		return result;
	}

    /**
     * Counts non-overlapping matches by restarting just past each match, so "aa" occurs twice in
     * "aaaa". An empty pattern, or a start beyond the last position where a match could begin,
     * yields 0.
     */
    public static int occurrencesOf(String anInput, String aPattern, int aStartIndex, boolean ignoreCase) {
        int lc = aPattern.length();
        int matchCount = 0;
        if (aStartIndex > (anInput.length() - lc)) {
            return 0;
        }
        if (lc > 0) {
            int i;
            while ((i = indexOf(anInput, aPattern, aStartIndex, ignoreCase)) >= 0) {
                matchCount++;
                aStartIndex = i + lc;
            }
        }
        return matchCount;
    }

    /**
     * A null input, or a start past the last character, yields 0.
     */
    public static int occurrencesOf(String anInput, int aCharacter, int aStartIndex) {
        if (anInput == null) {
            return 0;
        }
        int matchCount = 0;
        if (aStartIndex > (anInput.length() - 1)) {
            return 0;
        }
        int i;
        while ((i = anInput.indexOf(aCharacter, aStartIndex)) >= 0) {
            matchCount++;
            aStartIndex = i + 1;
        }
        return matchCount;
    }

    /**
     * With ignoreCase, the scan runs from aStartIndex (clamped to 0) up to the last position where
     * a match could begin. It tests the first character cheaply before comparing the rest with
     * regionMatches, and an empty pattern returns -1 here. Without ignoreCase, it defers to
     * String.indexOf.
     */
    public static int indexOf(String anInput, String aPattern, int aStartIndex, boolean ignoreCase) {
        if (ignoreCase) {
            int ls = anInput.length();
            int lc = aPattern.length();
            int lc1 = lc - 1;
            int le = ls - lc;
            if (lc == 0 || aStartIndex > le) {
                return -1;
            }
            char c0 = aPattern.charAt(0);
            // match the first character, then compare the rest of the pattern
            for (int ns = aStartIndex < 0 ? 0 : aStartIndex; ns <= le; ns++) {
                if (equals(anInput.charAt(ns), c0, ignoreCase)) {
                    if (anInput.regionMatches(ignoreCase, ns + 1, aPattern, 1, lc1)) {
                        return ns;
                    }
                }
            }
            return -1;
        } else {
            return anInput.indexOf(aPattern, aStartIndex);
        }
    }

    public static boolean equals(char aChar1, char aChar2, boolean ignoreCase) {
        if (ignoreCase) {
            // A pair counts as equal if it matches under either the upper-case or the lower-case
            // mapping.
            return Character.toUpperCase(aChar1) == Character.toUpperCase(aChar2) ||
                   Character.toLowerCase(aChar1) == Character.toLowerCase(aChar2);
        } else {
            return aChar1 == aChar2;
        }
    }

    public static long toMillis(String value) throws NumberFormatException {
        return toMillis(value, 0);
    }

    /**
     * Each int is widened to long before it is multiplied by the long constants, so large day
     * counts cannot overflow int. For example, 1, 2, 3, 4 gives 93784000.
     */
    public static long toMillis(int days, int hours, int minutes, int seconds) {
        long result = 0;
        result += (days * Interval.MILLIS_PER_DAY);
        result += (hours * Interval.MILLIS_PER_HOUR);
        result += (minutes * Interval.MILLIS_PER_MINUTE);
        result += (seconds * Interval.MILLIS_PER_SECOND);
        return result;
    }

	private static boolean isInterval(char value) {
		char lc = Character.toLowerCase(value);
		return lc == 'd' || lc == 'h' || lc == 'm' || lc == 's';
	}

	/**
	 * This is only called after isInterval has accepted the character, so toMillis never reaches
	 * the fallback of 1. Here 'm' means minutes.
	 */
	private static long intervalToMultiplier(char interval) {
		long result = 1;
		char lc = Character.toLowerCase(interval);
		switch (lc) {
			case 's':
				result = Interval.MILLIS_PER_SECOND;
				break;
			case 'm':
				result = Interval.MILLIS_PER_MINUTE;
				break;
			case 'h':
				result = Interval.MILLIS_PER_HOUR;
				break;
			case 'd':
				result = Interval.MILLIS_PER_DAY;
				break;
		}
		return result;
	}

    /**
     * Digits accumulate until a unit letter d, h, m or s (in either case) multiplies them, and a
     * letter with no digits before it counts as one unit. So "1h30m" gives 5400000 and "h" gives
     * 3600000. Whitespace is skipped, any other character throws NumberFormatException naming its
     * index, and null or empty text returns defaultValue.
     */
    public static long toMillis(String value, long defaultValue) throws NumberFormatException {
        if (isEmpty(value)) {
            return defaultValue;
        }
        long result = 0;
        StringBuffer valueBuffer = new StringBuffer();
        char token;
        for(int i=0; i < value.length(); i++) {
            token = value.charAt(i);
            if (Character.isDigit(token)) {
                valueBuffer.append(token);
            }  else {
                if (isInterval(token)) {
                    long lastValue;
                    if (valueBuffer.length() == 0) {
                        lastValue = 1;
                    } else {
                        lastValue = Long.parseLong(valueBuffer.toString());
                    }
					result += lastValue * intervalToMultiplier(token);
					valueBuffer.delete(0, valueBuffer.length());
            	} else {
					if (!Character.isWhitespace(token)) {
						throw new NumberFormatException("Invalid character: '" + token + "' at " + i + " on value: " + value);
					}
				}
			}
		}
		// Trailing digits with no unit are added as plain milliseconds, so "2m500" gives 120500.
		if (valueBuffer.length() > 0) {
			result += Long.parseLong(valueBuffer.toString());
		}
		return result;
	}

	/**
	 * The separator goes only between elements, so an empty collection gives an empty string.
	 */
	public static String toDelimitedValue(Collection<String> aStrings, String aSeparator) {
        StringBuilder buffer = new StringBuilder();
        Iterator iterator = aStrings.iterator();
        while(iterator.hasNext()) {
            buffer.append(iterator.next());
            if (iterator.hasNext()) {
                buffer.append(aSeparator);
            }
        }
        return buffer.toString();
    }


}
