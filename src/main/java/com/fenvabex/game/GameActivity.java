/*
 * Android activity that loads the native library "game" when the class is first initialized. In
 * onCreate it creates an LBAppodealUtils, starts it with itself as the WJUtilsInterface host and
 * registers purchases. It then forwards each lifecycle step and each activity result to that
 * object.
 */
package com.fenvabex.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenvabex.utils.LBAppodealUtils;

import wj.utils.WJUtilsInterface;

/**
 * The start: loads the engine and hands the activity's life to the ad and store bridge.
 */
public class GameActivity extends Activity implements WJUtilsInterface {
    static {
        System.loadLibrary("game");
    }

    private LBAppodealUtils utils;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every later callback uses utils without a null check, so it is created here before
        // anything else reaches it.
        utils = new LBAppodealUtils();
        utils.start(this);
        utils.registerIap();
    }

    @Override
    protected void onStart() {
        super.onStart();
        utils.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        utils.onResume(0, 0, 0);
    }

    @Override
    protected void onPause() {
        // The bridge hears of pause and stop before the framework's own handling, the reverse of
        // start and resume.
        utils.onPause();
        super.onPause();
    }

    @Override
    protected void onStop() {
        utils.onStop();
        super.onStop();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        utils.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        // Purchases are unregistered before the framework's own teardown runs.
        utils.unRegisterIap();
        super.onDestroy();
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
