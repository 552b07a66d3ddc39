package com.belbevo.unitybase;

import com.unity3d.player.UnityPlayerActivity;

// base of the game's activities: Unity's player activity
public class DYUnityActivity extends UnityPlayerActivity {
}
