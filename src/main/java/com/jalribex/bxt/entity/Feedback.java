/*
 * Serializable feedback message with plain getters and setters. Ints default to 0 and strings to
 * null until set.
 */
package com.jalribex.bxt.entity;

import java.io.Serializable;

/**
 * 意见反馈
 */
public class Feedback implements Serializable {
    /**
     * Fixed at 1 so that compatible field changes keep older serialized feedback loadable.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    private int userId;
    /**
     * message and time are stored as given, with no length or format check, so an empty or null
     * message is accepted.
     */
    private String message;
    private String time;
    private int sync;
    private int recordId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getSync() {
        return sync;
    }

    public void setSync(int sync) {
        this.sync = sync;
    }

    public int getRecordId() {
        return recordId;
    }

    public void setRecordId(int recordId) {
        this.recordId = recordId;
    }
}
