/*
 * Serializable account record holding identity fields, a time zone, the assigned devices, a sorted
 * set of scheduled tests and a TestCollection of results linked back to this profile.
 * resolveTestResult uses a device's schedule offsets to pick, or create, the result that device
 * should be working on now. update merges a newly fetched profile into this one and moves unsent
 * and in-progress results into the incoming collection. The transient callback and pending fields
 * hand a pending result to whichever listener attaches, and they are lost on serialization.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

import util.EventTracker;

public class Profile implements Serializable {

    private long profileId;
    private String name;
    private String username;
    private TimeZone timeZone;
    /**
     * Despite the name, elements are AssignedDevice and are cast as such everywhere. The name
     * stays because the saved profile's serialized form holds it.
     */
    private List testResults;
    private String firstName;
    private String lastName;
    private String email;
    private String phone;
    private String location;
    private int cachedDays;
    private int pendingCount;
    private Date birthDate;
    private Date updatedAt;
    private TestCollection testResultList;
    /**
     * Ordered by ScheduledTest.compareTo, so entries with the same scheduled time and serial
     * collapse into one even if their ids differ.
     */
    private Set scheduledTests = new TreeSet();
    /**
     * The transient fields below come back null after deserialization, so a pending result
     * survives only while the object stays in memory.
     */
    private transient ResultCallback callback;
    private transient Date pendingSince;
    private transient TestResult pendingResult;
    /**
     * Last result made by createTestResult, reused while it still fits, so repeated resolves
     * within one window do not add duplicate results.
     */
    private TestResult cachedTest = null;

    public Profile(long profileId, String name, String username, String timeZone, List assignedDevices,
                   String firstName, String lastName, String email, String phone,
                   String location, int cachedDays, int pendingCount, Date birthDate,
                   TestCollection testResultList, Set scheduleDates) {
        this.profileId = profileId;
        this.name = name;
        this.username = username;
        // A null or empty zone leaves timeZone null; resolveTestResult then uses the default zone.
        if (timeZone != null && !timeZone.isEmpty()) {
            this.timeZone = TimeZone.getTimeZone(timeZone);

        }
        this.testResults = assignedDevices;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.phone = phone;
        this.location = location;
        this.cachedDays = cachedDays;
        this.pendingCount = pendingCount;
        this.birthDate = birthDate;
        this.testResultList = testResultList;
        // The back-link lets TestResult.computeReady reach the profile's devices through its
        // collection.
        if (testResultList != null) {
            testResultList.setProfile(this);
        }
        if (scheduleDates != null) {
            this.scheduledTests.addAll(scheduleDates);
        }
        this.updatedAt = new Date();
    }

    private List getAssignedDevices() {
        return this.testResults;
    }

    /**
     * A cached result that has become ready is dropped first. Otherwise it is reused only when its
     * type matches, its device and collection are the very same objects (identity, not equals),
     * and its collection is still testResultList. A new result gets the device threshold as its
     * second constructor argument, has no testedAt, and is added to the collection at once.
     */
    private TestResult createTestResult(ProfileStore type, AssignedDevice device) {
        if (cachedTest != null && cachedTest.isReady()) {
            cachedTest = null;
        }

        if (cachedTest == null || cachedTest.getResultType() != type || cachedTest.getDevice() != device.getDevice() || cachedTest.getCollection() != testResultList) {
            cachedTest = new TestResult(type, device.getThreshold(), device.getDevice());
            testResultList.addTestResult(cachedTest);
        }

        return cachedTest;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public List getWatches() {
        List watches = new ArrayList();
        for (Object deviceObj : getAssignedDevices()) {
            AssignedDevice device = (AssignedDevice) deviceObj;
            if (device.getDevice().getDeviceTypeName() != null &&
                    device.getDevice().getDeviceTypeName().equalsIgnoreCase("Watch")) {
                watches.add(device);
            }
        }
        return watches;
    }

    /**
     * takeSubmittable removes ready, never-taken DEFAULT results from the collection, so this
     * check can also change the collection.
     */
    public boolean hasUnsentData() {
        return !getAcknowledgedTests().isEmpty() ||
                (getTestResultList() == null ? false : !getTestResultList().takeSubmittable().isEmpty());
    }

    public boolean hasWatch() {
        return !getWatches().isEmpty();
    }

    /**
     * True once updatedAt is more than five minutes old. Example: updated 10:00, now 10:06, cutoff
     * 10:01 is after 10:00, so true.
     */
    public boolean isExpired() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -5);

        Log.d("Profile", "Updated At: " + getUpdatedAt() + " Expires At: " + cal.getTime());
        return cal.getTime().after(getUpdatedAt());
    }

    /**
     * A null argument is ignored. Except for name, every field is overwritten even when the
     * incoming value is null, while scheduled tests are merged as a union. Because testResults is
     * replaced at the start, the device loop walks the incoming devices but resolves each against
     * the old collection. Only resolved results that have a testedAt are carried over, which skips
     * results freshly created by createTestResult. The incoming collection then becomes this
     * profile's collection.
     */
    public void update(Profile other, boolean markUpdated) {
        if (other == null) {
            return;
        }

        synchronized(this) {
            this.profileId = other.getProfileId();

            if (other.getName() != null) {
                this.name = other.getName();
            }
            this.username = other.getUsername();

            this.timeZone = other.getTimeZone();
            this.testResults = other.getAssignedDevices();

            this.firstName = other.getFirstName();
            this.lastName = other.getLastName();
            this.email = other.getEmail();
            this.phone = other.getPhone();
            this.location = other.getLocation();
            this.cachedDays = other.getCachedDays();
            this.pendingCount = other.getPendingCount();
            this.birthDate = other.getBirthDate();
            if (this.scheduledTests == null) {
                this.scheduledTests = new TreeSet();
            }
            this.scheduledTests.addAll(other.getScheduledTests());
            if (other.getTestResultList() != null) {
                if (this.testResultList != null) {
                    other.getTestResultList().addTestResults(this.testResultList.takeSubmittable());
                }

                if (this.testResultList != null && this.getAssignedDevices() != null) {
                    for (Object obj : this.getAssignedDevices()) {
                        AssignedDevice device = (AssignedDevice) obj;
                        TestResult currentResult = this.resolveTestResult(device.getDevice().getSerialNumber());
                        Log.i("Profile", "Found current TestResult: " + currentResult);
                        if (currentResult != null && currentResult.getTestedAt() != null) {
                            other.getTestResultList().addTestResult(currentResult);
                        }
                    }
                }

                this.testResultList = other.getTestResultList();
                this.testResultList.setProfile(this);
            }

            if (markUpdated) {
                this.updatedAt = new Date();
            }
        }
    }

    /**
     * A result recorded after the given date is delivered to the new callback at once. In every
     * other case, including a null callback, the pending state is cleared.
     */
    public void attachCallback(ResultCallback callback, Date date) {
        this.callback = callback;
        if (callback != null && this.pendingSince != null && this.pendingSince.after(date)) {
            this.callback.onResult(this.pendingResult);
        } else {
            this.pendingResult = null;
            this.pendingSince = null;
        }
    }

    /**
     * With status true the stored pending result is delivered, which may be null if nothing was
     * added since it was last cleared.
     */
    public void notifyCallback(boolean status) {
        if (this.callback != null) {
            if (status) {
                this.callback.onResult(this.pendingResult);
            } else {
                this.callback.onNoResult();
            }
        }
    }

    /**
     * Needs testResultList to be non-null. The time recorded here is what attachCallback compares
     * against.
     */
    public void addPendingResult(TestResult pendingResult) {
        this.pendingResult = pendingResult;
        this.pendingSince = new Date();
        this.testResultList.addTestResult(pendingResult);
    }

    /**
     * Only missing back-links are filled; existing profile and collection links are kept.
     */
    public void linkTestResults() {
        if (this.testResultList == null) {
            return;
        }

        if (this.testResultList.getProfile() == null) {
            this.testResultList.setProfile(this);
        }

        for (Object testObj : this.testResultList.getTestResults()) {
            TestResult result = (TestResult) testObj;
            if (result.getCollection() == null) {
                result.setCollection(this.testResultList);
            }
        }
    }

    public Set getAcknowledgedTests() {
        Set results = new TreeSet();
        if (this.getScheduledTests() != null) {
            for (Object scheduleObj : this.getScheduledTests()) {
                ScheduledTest scheduledTest = (ScheduledTest) scheduleObj;
                if (scheduledTest.getAcknowledgedAt() != null) {
                    results.add(scheduledTest);
                }
            }
        }

        return results;
    }

    public String getLocation() {
        return this.location;
    }

    /**
     * Matches on TestDevice.equals and returns the first assigned device that matches, or null.
     */
    public AssignedDevice findDeviceFor(TestResult result) {
        if (this.testResults != null && result != null) {
            for (Object obj : this.testResults) {
                AssignedDevice device = (AssignedDevice) obj;
                if (device.getDevice().equals(result.getDevice())) {
                    return device;
                }
            }
        }

        return null;
    }

    /**
     * Serial matching ignores case; a null serial returns null.
     */
    public AssignedDevice findDeviceBySerial(String serial) {
        if (this.testResults != null && serial != null) {
            for (Object obj : this.testResults) {
                AssignedDevice device = (AssignedDevice) obj;
                if (device.getDevice().getSerialNumber().equalsIgnoreCase(serial)) {
                    return device;
                }
            }
        }
        return null;
    }

    public Date getBirthDate() {
        return this.birthDate;
    }

    public TestCollection getTestResultList() {
        return this.testResultList;
    }

    public List getBreathalyzers() {
        List breathalyzers = new ArrayList();
        for (Object devObj : this.getAssignedDevices()) {
            AssignedDevice dev = (AssignedDevice) devObj;
            if (dev.getDevice().getDeviceTypeName() != null &&
                    dev.getDevice().getDeviceTypeName().equalsIgnoreCase("Breathalyzer")) {
                breathalyzers.add(dev);
            }
        }

        return breathalyzers;
    }

    /**
     * now is the current time plus the device's start offset, and serves as the upper limit for
     * the best pending match. For a local-type match, now is reset to plain current time. With no
     * match, or a match tested after now, a DEFAULT result is returned. Otherwise due = testedAt +
     * end offset. If due has not passed, the match is returned; if it passed within the last 30
     * minutes, an ALTERNATE result is created; if earlier, a DEFAULT one. Example: tested 9:00,
     * end offset 15, due 9:15: at 9:10 the match is returned, at 9:40 ALTERNATE, at 10:00 DEFAULT.
     */
    public TestResult resolveTestResult(String boundSerial) {
        AssignedDevice boundDevice = this.findDeviceBySerial(boundSerial);

        if (boundDevice == null || boundDevice.getStatus() == null) {
            return null;
        }

        Calendar now = Calendar.getInstance();
        if (this.getTimeZone() != null) {
            now.setTimeZone(this.getTimeZone());
        }
        now.add(Calendar.MINUTE, boundDevice.getStatus().getStartOffset());
        TestResult pendingResult = testResultList.findBestMatch(boundSerial, now.getTime());
        if (pendingResult != null && pendingResult.getResultType().isLocal()) {
            now = this.getTimeZone() == null ? Calendar.getInstance() : Calendar.getInstance(this.getTimeZone());
        }

        if (pendingResult == null || pendingResult.getTestedAt().after(now.getTime())) {
            return createTestResult(ProfileStore.DEFAULT, boundDevice);
        } else {
            now.setTime(pendingResult.getTestedAt());
            now.add(Calendar.MINUTE, boundDevice.getStatus().getEndOffset());
            Date dueDate = now.getTime();
            ProfileStore type;

            now.setTime(new Date());
            if (dueDate.before(now.getTime())) {
                type = ProfileStore.DEFAULT;
                now.add(Calendar.MINUTE, -30);
                if (dueDate.after(now.getTime())) {
                    type = ProfileStore.ALTERNATE;
                }

                pendingResult = createTestResult(type, boundDevice);
            }

            return pendingResult;
        }
    }

    public int getPendingCount() {
        return this.pendingCount;
    }

    /**
     * Whole days from the collection's toDate to now, truncated toward zero. Example: 36 hours
     * gives 1, and a toDate in the future gives 0 or a negative count. cachedDays is used only
     * when toDate is null. Needs testResultList to be non-null.
     */
    public int getDaysElapsed() {
        int days = this.cachedDays;

        if (this.testResultList.getToDate() != null) {
            Calendar from = EventTracker.now();
            Calendar to = EventTracker.toCalendar(this.testResultList.getToDate());
            long diff = from.getTimeInMillis() - to.getTimeInMillis();
            days = (int) (diff / (24l * 60l * 60l * 1000l));
        }

        return days;
    }

    public String getName() {
        return this.name;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public String getPhone() {
        return this.phone;
    }

    public long getProfileId() {
        return this.profileId;
    }

    public String getEmail() {
        return this.email;
    }

    public String getLastName() {
        return this.lastName;
    }

    public String toString() {
        return "Profile{id=" + getProfileId() + ", firstName='" + firstName + "', updatedAt=" + updatedAt + "}";
    }

    /**
     * Counterpart of getAcknowledgedTests; the two sets split scheduledTests by whether
     * acknowledgedAt is set.
     */
    public Set getUnacknowledgedTests() {
        Set results = new TreeSet();
        if (this.getScheduledTests() != null) {
            for (Object scheduledObj : this.getScheduledTests()) {
                ScheduledTest scheduledTest = (ScheduledTest) scheduledObj;
                if (scheduledTest.getAcknowledgedAt() == null) {
                    results.add(scheduledTest);
                }
            }
        }

        return results;
    }

    /**
     * Linear scan by schedule id; returns null when no test has that id.
     */
    public ScheduledTest findTestById(long testId) {
        for (Object scheduledObj : this.getScheduledTests()) {
            ScheduledTest test = (ScheduledTest) scheduledObj;
            if (test.getScheduleId() == testId) {
                return test;
            }
        }

        return null;
    }

    public Set getScheduledTests() {
        return this.scheduledTests;
    }

    public String getUsername() {
        return this.username;
    }

    public TimeZone getTimeZone() {
        return this.timeZone;
    }

    public int getCachedDays() {
        return cachedDays;
    }

}
