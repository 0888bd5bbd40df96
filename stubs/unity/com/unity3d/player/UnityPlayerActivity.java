// Stand-in for the Unity engine's main activity, which can't be had here: a plain Activity that
// makes itself UnityPlayer.currentActivity when it is created, as the engine does.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
