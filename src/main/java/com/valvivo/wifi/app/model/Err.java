/*
 * Pairs a flag saying an error exists with its message; the no-arg form means no error and an
 * empty message.
 */
package com.valvivo.wifi.app.model;

public class Err {

    private boolean exists;
    private String message;

    public Err() {
        exists = false;
        message = "";
    }

    public Err(boolean exists, String message) {
        this.exists = exists;
        this.message = message;
    }

    public boolean notNull(){

        return exists;
    }

    public String getMessage() {
        return message;
    }
}
