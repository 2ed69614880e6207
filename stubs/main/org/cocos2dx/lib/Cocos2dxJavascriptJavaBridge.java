// Stand-in for the cocos2d-x engine's JS bridge: there is no JS engine, so the script is logged.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static final String TAG = "Cocos2dxJavascriptJavaBridge";

    /** Logs the script that the game's JS engine would be handed. */
    public static void evalString(String value) {
        Log.d(TAG, value);
    }
}
