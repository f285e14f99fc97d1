/*
 * Carries one text message, set at construction and read back through getMessage.
 */
package com.jalrora.starkreloaded;

public class TunnelEvent {
    private String message;

    public TunnelEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
