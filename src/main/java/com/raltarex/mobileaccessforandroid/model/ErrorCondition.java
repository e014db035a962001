/*
 * Carries one failure as a message, an optional exception and a REMEDY value for the caller to act
 * on; all three stay settable after construction.
 */
package com.raltarex.mobileaccessforandroid.model;

public class ErrorCondition {

    public enum REMEDY {
        IGNORE, REFRESH, REREGISTER, REAUTHENTICATE, UNKNOWN
    }
    private String error;
    private Exception e;
    private REMEDY rem;

    public ErrorCondition(String error, REMEDY rem) {
        this.rem = rem;
        this.error = error;
    }

    public ErrorCondition(String error, Exception e, REMEDY rem) {
        this.rem = rem;
        this.error = error;
        this.e = e;
    }

    /**
     * Leaves error null, so getError returns null for a condition built only from an exception.
     */
    public ErrorCondition(Exception e) {
        this.rem = REMEDY.UNKNOWN;
        this.e = e;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public REMEDY getRemedy() {
        return rem;
    }

    public void setRemedy(REMEDY rem) {
        this.rem = rem;
    }

    public Exception getException() {
        return e;
    }

    public void setException(Exception e) {
        this.e = e;
    }
}
