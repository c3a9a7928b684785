package com.belvirio.swing.app;

import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

/** The activity of the tests' Cordova app, as Cordova's app template writes it. */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loadUrl(launchUrl);
    }
}
