package com.dalvevik.trac.android.tracmobilemonitor.model;

import java.io.Serializable;
import java.util.Set;

/**
 * A device's test schedule. A test may start advanceWarning minutes before its time and must be
 * taken within testDuration minutes after it.
 */
public class TestSchedule implements Serializable {

    private final long id;
    private final ProfileStore testType;
    private final int testDuration;
    private final int advanceWarning;
    private final Set testPeriods;

    public TestSchedule(long id, ProfileStore testType, int testDuration, int advanceWarning, Set testPeriods) {
        this.id = id;
        this.testType = testType;
        this.testDuration = testDuration;
        this.advanceWarning = advanceWarning;
        this.testPeriods = testPeriods;
    }

    public int getStartOffset() {
        return advanceWarning;
    }

    public int getEndOffset() {
        return testDuration;
    }
}
