/*
 * Holds one schedule period exactly as given to the constructor, with no range checks on hours or
 * counts. All fields are final, and Serializable lets it be saved or passed along with the objects
 * that hold it.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

import java.io.Serializable;

/**
 * One period of a test schedule: testCount tests within periodLength hours from startHour.
 */
public class TestPeriod implements Serializable {

    private final long id;
    private final int startHour;
    private final int periodLength;
    private final int testCount;
    /**
     * Boxed, so it may be null as well as true or false.
     */
    private final Boolean isRandom;
    private final int offset;

    public TestPeriod(long id, int startHour, int periodLength, int testCount, Boolean isRandom, int offset) {
        this.id = id;
        this.startHour = startHour;
        this.periodLength = periodLength;
        this.testCount = testCount;
        this.isRandom = isRandom;
        this.offset = offset;
    }
}
