/*
 * One test scheduled for a device serial at a given time, with an acknowledgement time that can be
 * set later. Ordering, equality and hashing all use only scheduledAt and serialNumber. In the
 * TreeSets that hold these objects, two tests with the same time and serial therefore count as
 * one, whatever their ids or acknowledgement.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

import java.io.Serializable;
import java.util.Date;

public class ScheduledTest implements Serializable, Comparable {

    private final Date createdAt;
    private final long scheduleId;
    private final String serialNumber;
    private final Date scheduledAt;
    /**
     * The only mutable field; null means unacknowledged, which is how Profile sorts tests into its
     * two sets.
     */
    private Date acknowledgedAt;

    public ScheduledTest(long scheduleId, Date scheduledAt, String serialNumber) {
        this.scheduleId = scheduleId;
        this.serialNumber = serialNumber;
        this.scheduledAt = scheduledAt;
        // Set to the moment this object is built, not to any time from the schedule.
        this.createdAt = new Date();
    }

    /**
     * Orders earlier scheduledAt first and breaks ties by comparing serial strings. Null
     * scheduledAt or serial throws.
     */
    public int compareSchedule(ScheduledTest other) {
        int time = this.scheduledAt.compareTo(other.getScheduledAt());

        if (time == 0) {
            return this.serialNumber.compareTo(other.getSerialNumber());
        } else {
            return time;
        }
    }

    @Override
    public int compareTo(Object o) {
        return compareSchedule((ScheduledTest)o);
    }

    public Date getAcknowledgedAt() {
        return this.acknowledgedAt;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ScheduledTest other = (ScheduledTest) o;

        return this.serialNumber.equals(other.serialNumber) && this.scheduledAt.equals(other.scheduledAt);
    }

    public long getScheduleId() {
        return this.scheduleId;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    /**
     * Uses the same two fields as equals, so equal tests hash alike.
     */
    @Override
    public int hashCode() {
        int result = this.serialNumber.hashCode();
        result = 31 * result + scheduledAt.hashCode();
        return result;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public Date getScheduledAt() {
        return this.scheduledAt;
    }

    public void setAcknowledgedAt(Date acknowledgedAt) {
        this.acknowledgedAt = acknowledgedAt;
    }

}
