/*
 * Sorted set of TestResult objects in timeline order (TestResult.compareTo), with count limits,
 * retry and warning settings, and a date range. Every add sets the result's collection to this
 * one, and the owning Profile sets itself through setProfile. The query methods filter results by
 * readiness (TestResult.isReady), which depends on these links. Most methods synchronize on the
 * collection.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

import java.io.Serializable;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class TestCollection implements Serializable {

    private TreeSet testResults;
    private Profile profile;
    private final int minCount;
    private final int maxCount;
    private final int criticalLimit;
    private final int warningLimit;
    private final int retries;
    private final Date fromDate;
    private final Date toDate;
    private final Date cutoffDate;
    private Date lastSyncDate;

    public TestCollection(TreeSet testResults, int minCount, int maxCount, int criticalLimit,
                          int warningLimit, int retries, Date fromDate, Date toDate,
                          Date cutoffDate, Date lastSyncDate) {
        this.testResults = testResults;
        // The set passed in is used as is and must not be null, since it is iterated at once;
        // later methods recreate it when it is null.
        for (Object resultObj : this.testResults) {
            ((TestResult) resultObj).setCollection(this);
        }
        this.minCount = minCount;
        this.maxCount = maxCount;
        this.warningLimit = warningLimit;
        this.criticalLimit = criticalLimit;
        this.retries = retries;
        this.fromDate = fromDate;
        this.toDate = toDate;
        this.cutoffDate = cutoffDate;
        this.lastSyncDate = lastSyncDate;
    }

    public synchronized void addTestResult(TestResult result) {
        if (this.testResults == null) {
            this.testResults = new TreeSet();
        }
        this.testResults.add(result);
        result.setCollection(this);
    }

    /**
     * A null set is ignored. Each result is linked to this collection before being added.
     */
    public synchronized void addTestResults(Set results) {
        if (results == null) {
            return;
        }

        if (this.testResults == null) {
            this.testResults = new TreeSet();
        }
        for (Object o : results) {
            ((TestResult) o).setCollection(this);
        }
        this.testResults.addAll(results);
    }

    protected synchronized Set getTestResults() {
        return this.testResults;
    }

    /**
     * Looks only at ready results. Ready DEFAULT results that were never taken are removed from
     * the collection and not returned. All other ready results are returned in a new set and stay
     * in the collection.
     */
    public synchronized Set takeSubmittable() {
        Set results = new TreeSet();
        Set removed = new TreeSet();

        for (Object resultObj : this.testResults) {
            TestResult testResult = (TestResult) resultObj;

            if (testResult.isReady()) {
                if (ProfileStore.DEFAULT.equals(testResult.getResultType()) && testResult.getTakenAt() == null) {
                    removed.add(testResult);
                } else {
                    results.add(testResult);
                }
            }
        }

        if (!removed.isEmpty()) {
            this.testResults.removeAll(removed);
        }

        return results;
    }

    /**
     * Device of the last element in timeline order, the one with the latest effective date.
     */
    public synchronized TestDevice getDevice() {
        if (this.testResults == null || this.testResults.isEmpty()) {
            return null;
        } else {
            return ((TestResult) this.testResults.last()).getDevice();
        }
    }

    /**
     * Builds a new set of the results that are not yet ready.
     */
    public synchronized Set getPendingResults() {
        Set results = new TreeSet();

        for (Object resultObj : this.testResults) {
            TestResult result = (TestResult) resultObj;
            if (!result.isReady()) {
                results.add(result);
            }
        }

        return results;
    }

    public Date getToDate() {
        return this.toDate;
    }

    /**
     * Results with a positive id match on id alone. Results whose ids are both 0 match on creation
     * time. A negative id never matches.
     */
    public synchronized TestResult findDuplicate(TestResult result) {
        for (Object resultObj : this.testResults) {
            TestResult testResult = (TestResult) resultObj;

            if (result.getTestId() > 0L && result.getTestId() == testResult.getTestId()) {
                return testResult;
            } else if (result.getTestId() == 0L && testResult.getTestId() == 0L &&
                    result.getCreatedAt().equals(testResult.getCreatedAt())) {
                return testResult;
            }
        }

        return null;
    }

    /**
     * Among pending results for the serial (untaken, with a testedAt), the first in timeline order
     * is taken without any limit check. A later one replaces it only if tested later and before
     * the upper limit: now for local types, endDate otherwise. Example: pending at 9:00, 10:00 and
     * 11:00 with endDate 10:30 gives 10:00. If all are after endDate, the earliest is returned,
     * and resolveTestResult then checks it against now.
     */
    public synchronized TestResult findBestMatch(String deviceSerial, Date endDate) {
        TestResult returnedResult = null;

        if (deviceSerial != null && testResults != null) {
            Set pending = getPendingResults();

            for (Object resultObj : pending) {
                TestResult testResult = (TestResult) resultObj;
                if (testResult.isPendingFor(deviceSerial)) {
                    if (returnedResult == null) {
                        returnedResult = testResult;
                    } else {
                        Date upperLimit = (testResult.getResultType().isLocal()) ? new Date() : endDate;
                        if (upperLimit != null && testResult.getTestedAt().after(returnedResult.getTestedAt()) &&
                                testResult.getTestedAt().before(upperLimit)) {
                            returnedResult = testResult;
                        }
                    }
                }
            }
        }

        return returnedResult;
    }

    /**
     * Returns the first pending result for the serial, in timeline order, whose testedAt is still
     * in the future.
     */
    public synchronized TestResult findReadyForSerial(String deviceSerial) {
        TestResult found = null;

        if (deviceSerial != null && this.testResults != null) {
            Set pending = this.getPendingResults();

            for (Object resultObj : pending) {
                TestResult testResult = (TestResult) resultObj;
                if (testResult.isPendingFor(deviceSerial) && testResult.getTestedAt().after(new Date())) {
                    found = testResult;
                    break;
                }
            }
        }

        return found;
    }

    public int getWarningLimit() {
        return this.warningLimit;
    }

    public Profile getProfile() {
        return this.profile;
    }

    public synchronized void remove(TestResult result) {
        if (this.testResults != null) {
            this.testResults.remove(result);
        }
    }

    protected void setProfile(Profile profile) {
        this.profile = profile;
    }
}
