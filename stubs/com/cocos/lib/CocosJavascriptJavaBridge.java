// Stand-in for the Cocos engine's JavaScript bridge (com.cocos.lib, not served by any registry).
// No JavaScript runs here: the script is logged, so the callbacks the game would get can be seen.
package com.cocos.lib;

import android.util.Log;

public class CocosJavascriptJavaBridge {
    public static final String TAG = "CocosJavascriptJavaBridge";

    public static void evalString(String script) {
        Log.i(TAG, script);
    }
}
