/*
 * Serves as the base for the loader callbacks. Subclasses name their loader ID, build the loader
 * and handle its result, while this class wires those into LoaderManager's create, finish and
 * reset hooks.
 */
package com.raltarex.mobileaccessforandroid.controller;

import android.app.LoaderManager;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;

public abstract class MAALoaderCallbacks<E>
        implements LoaderManager.LoaderCallbacks<E> {

    @Override
    public Loader<E> onCreateLoader(int id, Bundle args) {
        // Any other ID yields null, so a callbacks object only ever creates its own loader.
        if (id == getLoaderID()) {
            return getLoader();
        }
        return null;
    }

    @Override
    public void onLoadFinished(Loader<E> loader, E entity) {
        finished(loader, entity);
    }

    @Override
    public void onLoaderReset(Loader<E> loader) {
        Log.d("MAALoaderCallbacks", "MAALoaderCallbacks resetLoader");
    }

    public abstract int getLoaderID();

    public abstract Loader<E> getLoader();

    public abstract void finished(Loader<E> loader, E entity);
}
