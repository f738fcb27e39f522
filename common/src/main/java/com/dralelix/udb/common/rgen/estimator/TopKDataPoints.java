/*
 * Holds up to a fixed number of longs sorted largest first, with -1 marking empty slots after the
 * first numberInList entries. When the array is full, a new value replaces the smallest unless it
 * is smaller, and is then bubbled up by one insertion-sort pass. makeRoom halves a full list at
 * random while keeping the maximum.
 */
package com.dralelix.udb.common.rgen.estimator;

import java.util.Random;

class TopKDataPoints {
    private static final long SENTINEL_VALUE = -1;
    private int numberInList;
    private final long[] points;

    TopKDataPoints(int maximumSize) {
        numberInList = 0;
        points = new long[maximumSize];
        for (int i = 0; i < maximumSize; i++) {
            points[i] = SENTINEL_VALUE;
        }
    }

    // remove some points randomly
    public void makeRoom(Random random) {
        assert(numberInList == points.length);
        int numberRemoved = 0;
        // Draws random slots until half are cleared; slot 0, the largest, is never removed, and an
        // already cleared slot is skipped. With 100 entries, 50 are removed.
        while (numberRemoved < numberInList / 2) {
            int index = random.nextInt(numberInList);
            if (index != 0 && points[index] != SENTINEL_VALUE) {
                numberRemoved++;
                points[index] = SENTINEL_VALUE;
            }
        }

        // push all removed elements towards the end so that there are the right number of empty entries.
        for (int i = 0; i < numberInList; i++) {
            if (points[i] != SENTINEL_VALUE) {
                int j = i;
                while (j > 0 && points[j-1] == SENTINEL_VALUE) {
                    j--;
                }
                if (j != i) {
                    assert(points[j] == SENTINEL_VALUE);
                    points[j] = points[i];
                    points[i] = SENTINEL_VALUE;
                }
            }
        }

        numberInList -= numberRemoved;
    }

    public void addDataPoint(long value) {
        boolean room = hasRoom();
        boolean isSmallerThanSmallest;
        if (numberInList > 0) {
            isSmallerThanSmallest = value < points[numberInList - 1];
        } else {
            isSmallerThanSmallest = false;
        }
        if (isSmallerThanSmallest && !room) {
            return;
        }

        if (!room) {
            assert(numberInList == points.length);
        } else {
            numberInList++;
        }
        points[numberInList-1] = value;
        bubbleLastElementToProperLocation();
    }

    public long getValue(int index) {
        return points[index];
    }

    public long[] getTopDataPoints() {
        // Returns the internal array itself, sentinel slots included, so later adds show through.
        return points;
    }

    private void bubbleLastElementToProperLocation() {
        for (int i = numberInList - 1; i > 0 && points[i] > points[i - 1]; i--) {
            long temp = points[i - 1];
            points[i - 1] = points[i];
            points[i] = temp;
        }
    }

    private boolean hasRoom() {
        return numberInList < points.length;
    }
}
