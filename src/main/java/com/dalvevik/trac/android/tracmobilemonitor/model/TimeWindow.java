/*
 * Serializable, unchangeable record of a numbered time window with start and end times and a set
 * of entries; it has no accessors or other behaviour.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;

public class TimeWindow implements Serializable {

    private final long windowId;
    private final Date startTime;
    private final Date endTime;
    private final Set entries;

    public TimeWindow(long windowId, Date startTime, Date endTime, Set entries) {
        this.windowId = windowId;
        this.startTime = startTime;
        this.endTime = endTime;
        this.entries = entries;
    }

}
