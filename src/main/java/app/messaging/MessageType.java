package app.messaging;

/**
 * The what of every message sent to ServiceMessageHandler, as the ordinal.
 */
public enum MessageType {
    MESSAGE_READ,
    SUCCESS_CONNECT,
    NOT_FOUND,
    SOCKET_ERROR,
    FAIL_READ,
    CONNECTION_CLOSED,
    PICTURE_TAKEN,
    FACE_CREATED,
    FACE_CHANGED,
    TIMER_WARMUP,
    OUT_OF_MEMORY
}
