package com.veldanex.schoolworld;

import android.app.Application;

import com.calrolin.bdarenaconnector.BDArenaConnector;

/**
 * Starts the BDArena connector, whose push channels the app subscribes, with the app's Arena
 * settings.
 */
public class SchoolWorldApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Application.onCreate runs before any activity, so the connector is ready when the first
        // screen opens.
        BDArenaConnector.init(this, getString(R.string.bdarena_app_key), getString(R.string.bdarena_gcm_sender_id));
    }
}
