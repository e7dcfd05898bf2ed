package com.easyndk.classes;

import android.util.Log;

import org.json.JSONObject;

/**
 * Stand-in for EasyNDK's bridge to the game's native side, which is not part of this project: it
 * logs each message it is given.
 */
public class AndroidNDKHelper {

    /**
     * Logs the name and JSON, where EasyNDK's real helper passes them to native code.
     */
    public static void SendMessageWithParameters(String name, JSONObject parameters) {
        Log.i("AndroidNDKHelper", name + " " + parameters);
    }
}
