/*
 * Supplies the BasicSSO form-fill metadata loader under ID 2 and stores a non-null result in the
 * shared Data model. No change notification is sent from here.
 */
package com.raltarex.mobileaccessforandroid.controller;

import android.content.Context;
import android.content.Loader;

import com.raltarex.mobileaccessforandroid.bsso.BasicSSOMetaDataLoader;
import com.raltarex.mobileaccessforandroid.model.BSSOFormFillData;
import com.raltarex.mobileaccessforandroid.model.Data;

import java.util.ArrayList;

public class BasicSSOMetadataLoaderCallbacks extends MAALoaderCallbacks<ArrayList<BSSOFormFillData>> {


    public static int BASICSSO_LOADER_ID = 2;
    private Context context;

    public BasicSSOMetadataLoaderCallbacks(Context ctx) {
        context = ctx;
    }

    @Override
    public int getLoaderID() {
        return BASICSSO_LOADER_ID;
    }

    @Override
    public Loader<ArrayList<BSSOFormFillData>> getLoader() {
        return new BasicSSOMetaDataLoader(context);
    }

    @Override
    public void finished(Loader<ArrayList<BSSOFormFillData>> loader, ArrayList<BSSOFormFillData> basicSSO) {
        // A null result leaves the previously stored form-fill list in place rather than clearing
        // it.
        if (basicSSO != null) {
            Data.getData().setFormfillData(basicSSO);
        }
    }
}
