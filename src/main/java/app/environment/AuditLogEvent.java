/*
 * An immutable audit record holding a type, status code, time, serial number, description and the
 * default time zone's raw offset; the superclass receives the Context. Equality and hashing use
 * the five fields other than offset, which lets AuditLog find uploaded events in a reread list.
 * Ordering compares toString text.
 */
package app.environment;

import android.content.Context;

import com.dalvevik.trac.android.tracmobilemonitor.model.AbstractPhoneData;

import java.util.Date;
import java.util.TimeZone;

public class AuditLogEvent extends AbstractPhoneData implements Comparable {
    private final AuditEventType type;
    private final Integer status;
    private final Date date;
    private final String serialNumber;
    /**
     * Raw offset in milliseconds, taken at construction; getRawOffset leaves out daylight saving.
     */
    private final Integer offset;
    private final String description;

    AuditLogEvent(AuditEventType type, Integer status, Date date, String serialNumber, String description, Context context) {
        super(context);
        this.type = type;
        this.status = status;
        this.date = date;
        this.serialNumber = serialNumber;
        this.description = description;
        this.offset = TimeZone.getDefault().getRawOffset();
    }

    /**
     * Compares full text. Since toString starts with the type, events sort by type name, then
     * status, then date text, so the order is not chronological.
     */
    public int compareByText(AuditLogEvent auditLogEvent) {
        return toString().compareTo(auditLogEvent.toString());
    }

    @Override
    public int compareTo(Object obj) {
        // Casts without a check, so any argument that is not an AuditLogEvent throws
        // ClassCastException.
        return compareByText((AuditLogEvent) obj);
    }

    public Date getDate() {
        return this.date;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AuditLogEvent other = (AuditLogEvent) obj;
        if (date == null) {
            if (other.date != null) {
                return false;
            }
        } else if (!date.equals(other.date)) {
            return false;
        }
        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (serialNumber == null) {
            if (other.serialNumber != null) {
                return false;
            }
        } else if (!serialNumber.equals(other.serialNumber)) {
            return false;
        }
        if (status == null) {
            if (other.status != null) {
                return false;
            }
        } else if (!status.equals(other.status)) {
            return false;
        }
        if (type == null) {
            if (other.type != null) {
                return false;
            }
        } else if (!type.equals(other.type)) {
            return false;
        }
        return true;
    }

    /**
     * Caps the returned description at 5000 characters; toString and equals still use the full
     * text.
     */
    public String getDescription() {
        if (description == null || description.length() <= 5000) {
            return description;
        }
        return this.description.substring(0, 5000);
    }

    public Integer getStatus() {
        return this.status;
    }

    /**
     * Uses the same fields as equals, combined with the usual multiply-by-31 scheme seeded with 1,
     * so equal events hash alike; offset is left out of both.
     */
    @Override
    public int hashCode() {
        int typeHash;
        int withDate = ((date == null ? 0 : date.hashCode()) + 31) * 31;
        int withDescription = (withDate + (description == null ? 0 : description.hashCode())) * 31;
        int withSerialNumber = (withDescription + (serialNumber == null ? 0 : serialNumber.hashCode())) * 31;
        int withStatus = (withSerialNumber + (status == null ? 0 : status.hashCode())) * 31;
        if (type != null) {
            typeHash = type.hashCode();
        } else {
            typeHash = 0;
        }
        return withStatus + typeHash;
    }

    public AuditEventType getType() {
        return this.type;
    }

    public Integer getOffset() {
        return this.offset;
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    @Override
    public String toString() {
        return "AuditLogEvent [type=" + this.type + ", status=" + this.status + ", date=" + this.date + ", serialNumber=" + this.serialNumber + ", offset=" + this.offset + ", description=" + this.description + "]";
    }
}
