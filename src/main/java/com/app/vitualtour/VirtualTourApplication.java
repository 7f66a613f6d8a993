/*
 * Initialises Realm once when the process starts, before any activity opens a Realm.
 */
package com.app.vitualtour;

import android.app.Application;

import io.realm.Realm;

public class VirtualTourApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
    }
}
