/*
 * Categories of audit events, each with a fixed integer code returned by getCode.
 */
package app.environment;

public enum AuditEventType {
    AUTHENTICATION(0),
    TEST_COMPLETE(1),
    APP_ERROR(2),
    APP_INFO(3);

    private final int code;

    private AuditEventType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
