// Stand-in for the Cocos engine's activity (com.cocos.lib, not served by any registry): it shows
// the SurfaceView the engine would render into, and registers itself with GlobalObject.
package com.cocos.lib;

import android.app.Activity;
import android.os.Bundle;
import android.view.SurfaceView;

public class CocosActivity extends Activity {
    private SurfaceView mSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GlobalObject.setActivity(this);
        mSurfaceView = new SurfaceView(this);
        setContentView(mSurfaceView);
    }

    public SurfaceView getSurfaceView() {
        return mSurfaceView;
    }
}
