package com.evlalio.leamos.utils;

/**
 * Error attached to an analytics event: a code (an HTTP status, or -1 when there is none) and a
 * detail text, sent by EventsManager as the event's error code and detail.
 */
public class LogError {
    public int code;
    public String message;

    public LogError(int code, String message) {
        this.code = code;
        this.message = message;
    }
}
