/*
 * A single test, either scheduled (with an id and a testedAt) or created locally (id 0, no
 * testedAt). It is completed by completeWithPhoto or completeWithDigest, which set takenAt and the
 * captured data. Readiness comes from takenAt or from the device schedule, reached through
 * collection, then profile, then assigned device. Equality, hashing and timeline ordering let
 * these results sit in the TreeSets of TestCollection.
 */
package com.dalvevik.trac.android.tracmobilemonitor.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.location.Location;
import android.os.SystemClock;

import java.io.File;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import util.EventTracker;

public class TestResult implements Comparable, Serializable {

    private final long testId;
    private final BigDecimal bloodAlcohol;
    private Date takenAt;
    private final Date testedAt;
    private final ProfileStore resultType;
    private final TestDevice device;
    /**
     * Set when the object is built; it breaks ties between results that have neither testedAt nor
     * takenAt.
     */
    private final Date createdAt = new Date();
    private TestCollection collection;
    /**
     * Default value kept until a completion call supplies a non-empty code.
     */
    private String code = "ABC123";
    /**
     * Not serialized; loadPhoto decodes it again from photoFile when it is null.
     */
    private transient Bitmap photo;
    private File photoFile;
    private byte[] digest;
    private Float reading;
    private Float speed;
    private Double latitude;
    private Double longitude;
    private Float accuracy;
    private Long sensorTime;
    private Long elapsedRealtime;
    private String testCode;
    private String notes;
    private List timestamps;
    private Float scale = 1.f;
    private String signature;

    public TestResult(long testId, ProfileStore type, BigDecimal bloodAlcohol, Date testedAt, TestDevice device) {
        this.testId = testId;
        this.resultType = type;
        this.bloodAlcohol = bloodAlcohol;
        this.testedAt = testedAt;
        this.device = device;
    }

    public TestResult(ProfileStore type, BigDecimal bloodAlcohol, TestDevice device) {
        this.testId = 0L;
        this.resultType = type;
        this.bloodAlcohol = bloodAlcohol;
        this.testedAt = null;
        this.device = device;
    }

    /**
     * A taken result is always ready. When the collection and profile are linked and the device is
     * found, the result becomes ready once now reaches testedAt, or createdAt if testedAt is null,
     * plus the end offset in minutes. Example: tested 9:00 with end offset 20 becomes ready at
     * 9:20. With no links or no matching device, the result counts as ready.
     */
    private boolean computeReady() {
        if (this.takenAt != null) {
            return true;
        }

        if (getCollection() != null && getCollection().getProfile() != null) {
            AssignedDevice assignedDevice = getCollection().getProfile().findDeviceFor(this);
            if (assignedDevice == null) {
                return true;
            }

            TestSchedule schedule = assignedDevice.getStatus();
            Date date = getTestedAt();

            if (date == null) {
                date = getCreatedAt();
            }

            long ready = date.getTime() + (schedule.getEndOffset()*60*1000);
            return ((new Date()).getTime() >= ready);
        }

        return true;
    }

    public Date getTakenAt() {
        return this.takenAt;
    }

    public TestCollection getCollection() {
        return this.collection;
    }

    public ProfileStore getResultType() {
        return this.resultType;
    }

    public String getCode() {
        return this.code;
    }

    public boolean isReady() {
        return this.computeReady();
    }

    /**
     * True for a non-local result tested at a time whose minute field is not zero. Example: 9:15
     * gives true, 9:00 gives false.
     */
    public boolean needsRetest() {
        return (this.testedAt != null && !getResultType().isLocal() &&
                EventTracker.toCalendar(this.testedAt).get(Calendar.MINUTE) != 0);
    }

    /**
     * Pending means bound to a device, scheduled (testedAt set), not yet taken, and the serial
     * matches exactly, case included.
     */
    public boolean isPendingFor(String serialNumber) {
        return serialNumber != null && this.device != null && this.testedAt != null && this.takenAt == null &&
               serialNumber.equals(getDevice().getSerialNumber());
    }

    public void setTestCode(String code) {
        this.testCode = code;
    }

    /**
     * If any required argument is missing, nothing changes and false is returned. Location and
     * speed are optional. takenAt is part of equals, hashCode and ordering, so completing a result
     * already held in a set changes how that set sees it.
     */
    public boolean completeWithPhoto(Float reading, String code, String signature, Location location, Float speed, Date takenAt, Bitmap photo, File photoFile) {
        if (takenAt == null || reading == null || photo == null || photoFile == null ||
                code == null || code.isEmpty()) {
            return false;
        }

        this.reading = reading;
        this.code = code;
        this.signature = signature;
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.accuracy = location.getAccuracy();
        }
        this.speed = speed;
        this.photo = photo;
        this.photoFile = photoFile;
        this.takenAt = takenAt;
        return true;
    }

    /**
     * Needs a digest of exactly 16 bytes and a non-empty signature, unlike the photo path. reading
     * is left unset.
     */
    public boolean completeWithDigest(byte[] digest, String code, String signature,
                                      Location location, Float speed, Date takenAt,
                                      Bitmap digestBitmap, File photoFile) {
        if (takenAt == null || digest == null || digest.length != 16 ||
                signature == null || signature.isEmpty() || digestBitmap == null || photoFile == null || code == null
                || code.isEmpty()) {
            return false;
        }

        this.digest = digest;
        this.code = code;
        this.signature = signature;
        if (location != null) {
            this.latitude = location.getLatitude();
            this.longitude = location.getLongitude();
            this.accuracy = location.getAccuracy();
        }
        this.speed = speed;
        this.photo = digestBitmap;
        this.photoFile = photoFile;
        this.takenAt = takenAt;
        return true;
    }

    /**
     * Null arguments leave the old values. A sensor time is always stored together with the
     * elapsedRealtime at the moment of the call.
     */
    public void setScaleAndTime(Float scale, Long sensorTime) {
        if (scale != null) {
            this.scale = scale;
        }

        if (sensorTime != null) {
            this.sensorTime = sensorTime;
            this.elapsedRealtime = SystemClock.elapsedRealtime();
        }
    }

    protected void setCollection(TestCollection collection) {
        this.collection = collection;
    }

    public void addTimestamp() {
        if (this.timestamps == null) {
            this.timestamps = new ArrayList();
        }
        this.timestamps.add(new Date());
    }

    @Override
    public int compareTo(Object o) {
        return compareTimeline((TestResult) o);
    }

    /**
     * Each note is followed by a newline, so notes read back one per line.
     */
    public void appendNote(String note) {
        if (this.notes == null) {
            this.notes = "";
        }
        this.notes += (note + "\n");
    }

    /**
     * Compares testId, testedAt, takenAt and resultType. createdAt decides only when this result
     * has neither testedAt nor takenAt; by then the other has neither as well. So two untaken
     * local results of the same type are equal only if created at the same instant.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        TestResult other = (TestResult) o;
        if (this.testId != other.testId) {
            return false;
        }

        if (this.testedAt == null) {
            if (other.testedAt != null) {
                return false;
            }
        } else if (!this.testedAt.equals(other.testedAt)) {
            return false;
        }

        if (this.takenAt == null) {
            if (other.takenAt != null) {
                return false;
            }
        } else if (!this.takenAt.equals(other.takenAt)) {
            return false;
        }

        if (this.resultType == null) {
            if (other.resultType != null) {
                return false;
            }
        } else if (!this.resultType.equals(other.resultType)) {
            return false;
        }

        if (this.testedAt == null && this.takenAt == null && !this.createdAt.equals(other.createdAt)) {
            return false;
        }

        return true;
    }

    /**
     * Returns 0 only for equal results. Each side's date is testedAt, else takenAt, else
     * createdAt. The earlier date gives -1, and anything else gives 1, so unequal results with the
     * same date never compare as 0. Example: a result tested at 9:00 against one taken at 8:30
     * gives 1.
     */
    public int compareTimeline(TestResult other) {
        if (this.equals(other)) {
            return 0;
        }

        Date first = this.testedAt;
        Date second = other.getTestedAt();

        if (first == null) {
            first = this.takenAt;
        }
        if (second == null) {
            second = other.getTakenAt();
        }

        if (first == null) {
            first = this.createdAt;
        }
        if (second == null) {
            second = other.getCreatedAt();
        }

        return (first.before(second)) ? -1 : 1;
    }

    public Float getAccuracy() {
        return this.accuracy;
    }

    /**
     * Uses the same fields as equals minus createdAt, so equal results always hash alike.
     */
    @Override
    public int hashCode() {
        int result = 31 + (int)(this.testId ^ (this.testId >>> 32));
        result = 31 * result + (this.testedAt == null ? 0 : this.testedAt.hashCode());
        result = 31 * result + (this.takenAt == null ? 0 : this.takenAt.hashCode());
        result = 31 * result + (this.resultType == null ? 0 : this.resultType.hashCode());
        return result;
    }

    public String getTestCode() {
        return this.testCode;
    }

    public Float getScale() {
        return this.scale;
    }

    public Long getSensorTime() {
        return this.sensorTime;
    }

    public Date getCreatedAt() {
        return this.createdAt;
    }

    public TestDevice getDevice() {
        return this.device;
    }

    public Float getReading() {
        return this.reading;
    }

    public Long getElapsedRealtime() {
        return this.elapsedRealtime;
    }

    public byte[] getDigest() {
        return this.digest;
    }

    public String getSignature() {
        return this.signature;
    }

    public long getTestId() {
        return this.testId;
    }

    public Double getLatitude() {
        return this.latitude;
    }

    public List getTimestamps() {
        return this.timestamps;
    }

    /**
     * Epoch-zero dates are left out. Example: label plus "@" plus testedAt, then " taken@" plus
     * takenAt when both are set.
     */
    public String toString() {
        String desc = (this.resultType == null) ? "" : this.resultType.getLabel();

        if (this.testedAt != null && this.testedAt.getTime() != 0L) {
            desc += "@" + this.testedAt;
        }
        if (this.takenAt != null && this.takenAt.getTime() != 0L) {
            desc += " taken@" + this.takenAt;
        }

        return desc;
    }

    public Double getLongitude() {
        return this.longitude;
    }

    public String getNotes() {
        return this.notes;
    }

    public Float getSpeed() {
        return this.speed;
    }

    /**
     * A bitmap already held is returned whatever scale is asked for. Otherwise the file is decoded
     * with inSampleSize set to scale, so 4 gives a quarter of the width and height. The decoded
     * image is copied through a 0-degree matrix and cached. A missing, empty or undecodable file
     * gives null.
     */
    public Bitmap loadPhoto(int scale) {
        if (this.photo != null) {
            return this.photo;
        }

        if (getPhotoFile() == null || getPhotoFile().length() == 0) {
            return null;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(0);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = scale;

        Bitmap photo = BitmapFactory.decodeFile(getPhotoFile().getPath(), options);
        if (photo == null) {
            return null;
        }

        this.photo = Bitmap.createBitmap(photo, 0, 0,
                photo.getWidth(), photo.getHeight(), matrix, true);
        return this.photo;
    }

    public File getPhotoFile() {
        return this.photoFile;
    }

    public Date getTestedAt() {
        return this.testedAt;
    }
}
