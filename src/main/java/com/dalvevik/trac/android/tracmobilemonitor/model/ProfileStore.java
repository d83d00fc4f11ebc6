package com.dalvevik.trac.android.tracmobilemonitor.model;

import java.io.Serializable;
import java.util.Objects;

/**
 * A test type. The server's types have their own ids; DEFAULT and ALTERNATE are the local types
 * the app creates when no scheduled test is due (negative ids). Equal by id and name, so types
 * restored from the saved profile match the constants.
 */
public class ProfileStore implements Serializable {

    public static final ProfileStore DEFAULT = new ProfileStore(-1, "Default", "Test taken without a schedule", false);
    public static final ProfileStore ALTERNATE = new ProfileStore(-2, "Alternate", "Test taken shortly after a missed schedule", false);

    private final long id;
    private final String name;
    private final String description;
    private final Boolean isEventResponse;

    public ProfileStore(long id, String name, String description, Boolean isEventResponse) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.isEventResponse = isEventResponse;
    }

    public long getId() {
        return id;
    }

    public String getLabel() {
        return name;
    }

    public boolean isLocal() {
        return id < 0;
    }

    /**
     * Tests called in response to an event are not announced ahead of time.
     */
    public boolean suppressesAdvanceWarning() {
        return Boolean.TRUE.equals(isEventResponse);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ProfileStore other = (ProfileStore) o;
        return id == other.id && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, name);
    }
}
