// Stand-in for the Unity engine's player activity, which hosts the game; only the base class is needed here.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {}
