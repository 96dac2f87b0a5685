package com.obvavik.moalmanshawi;

import android.app.Application;

/** The application: gives NetworkState, whose queries take no Context, the application context. */
public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkState.context = this;
    }
}
