/*
 * Reports an asynchronous result, or an error code with its cause.
 */
package com.raltarex.mobileaccessforandroid;

public interface AsyncCallback<T> {
    public void onSuccess(final T result);

    public void onError(final int errcode, final Throwable t);
}
