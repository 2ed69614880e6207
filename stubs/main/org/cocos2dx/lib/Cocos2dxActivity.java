// Stand-in for the cocos2d-x engine's activity: no GL view and no JS engine, only what the app calls.
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {

    /** There is no GL thread here, so the task runs at once on the calling thread. */
    public void runOnGLThread(Runnable runnable) {
        runnable.run();
    }
}
