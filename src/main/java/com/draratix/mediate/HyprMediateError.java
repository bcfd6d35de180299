/*
 * An immutable error value holding a type, a title and a description. toString joins them as
 * "HyprMediateError AD_ERROR: title - description" for log output, and the example app prints it
 * that way.
 */
package com.draratix.mediate;

/**
 * An error handed to the app's listener, from HyprMediate itself or from an adapter.
 */
public class HyprMediateError {

    public enum ErrorType {
        AD_ERROR,
        REWARD_ERROR
    }

    private final ErrorType errorType;
    private final String errorTitle;
    private final String errorDescription;

    /**
     * No argument is checked, so any part may be null and then prints as "null" in toString.
     */
    public HyprMediateError(ErrorType errorType, String errorTitle, String errorDescription) {
        this.errorType = errorType;
        this.errorTitle = errorTitle;
        this.errorDescription = errorDescription;
    }

    public ErrorType errorType() {
        return errorType;
    }

    public String errorTitle() {
        return errorTitle;
    }

    public String errorDescription() {
        return errorDescription;
    }

    @Override
    public String toString() {
        return "HyprMediateError " + errorType + ": " + errorTitle + " - " + errorDescription;
    }
}
