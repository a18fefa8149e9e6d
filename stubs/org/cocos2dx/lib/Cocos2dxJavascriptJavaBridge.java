// Stand-in for the Cocos2d-x engine's script bridge: no script engine; it logs the script it is given.
package org.cocos2dx.lib;

import android.util.Log;

public class Cocos2dxJavascriptJavaBridge {
    public static void evalString(String script) {
        Log.i("evalString", script);
    }
}
