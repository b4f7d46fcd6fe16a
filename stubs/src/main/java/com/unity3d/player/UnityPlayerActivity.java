package com.unity3d.player;

import android.app.Activity;

/**
 * A plain stand-in for the Unity player's activity, which a Unity export supplies. It is not the
 * engine: it only lets the entry activity start the game in its host.
 */
public class UnityPlayerActivity extends Activity {
}
