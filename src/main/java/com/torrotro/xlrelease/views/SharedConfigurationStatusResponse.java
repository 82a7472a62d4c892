package com.torrotro.xlrelease.views;

/**
 * The outcome of testing a shared configuration: whether it could be used, else why not.
 */
public class SharedConfigurationStatusResponse {
    private boolean success;
    private String errorText;

    public SharedConfigurationStatusResponse() {
    }

    public SharedConfigurationStatusResponse(boolean success, String errorText) {
        this.success = success;
        this.errorText = errorText;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorText() {
        return errorText;
    }

    public void setErrorText(String errorText) {
        this.errorText = errorText;
    }
}
