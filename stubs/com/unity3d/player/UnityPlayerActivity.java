package com.unity3d.player;

import android.app.Activity;

/**
 * Stand-in for Unity's own activity, which the game's host provides; Unity is not rebuilt here.
 * The plug-in's notifications open it by name when tapped.
 */
public class UnityPlayerActivity extends Activity {
}
