package com.torrotro.xlrelease.views;

/**
 * The outcome of configuring a shared configuration by itself: whether it worked, and a message.
 */
public class AutoconfigResponse {
    private boolean success;
    private String message;

    public AutoconfigResponse() {
    }

    public AutoconfigResponse(boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
