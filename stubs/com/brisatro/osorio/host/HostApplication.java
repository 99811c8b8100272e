package com.brisatro.osorio.host;

import android.app.Application;

/**
 * Host stand-in, not the app's code: the application that Robolectric starts (robolectric.properties
 * names it). It installs the AndroidKeyStore stand-in before the app runs, as a device's framework
 * does, then goes on as the plain Application that the app's manifest gives.
 */
public class HostApplication extends Application {

    @Override
    public void onCreate() {
        HostKeyStoreProvider.install();
        super.onCreate();
    }
}
