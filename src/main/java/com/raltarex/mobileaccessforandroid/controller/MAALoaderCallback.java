/*
 * Declares a single callback that receives a loader's finished result.
 */
package com.raltarex.mobileaccessforandroid.controller;

import android.content.Loader;

public interface MAALoaderCallback<E> {
    void finished(Loader<E> loader, E entity);
}
