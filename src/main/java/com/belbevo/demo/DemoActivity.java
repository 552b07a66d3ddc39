/*
 * Demo screen that sets its layout, initializes the SDK and starts login with a null listener, so
 * login results are reported nowhere.
 */
package com.belbevo.demo;

import android.app.Activity;
import android.os.Bundle;

import com.belbevo.dysdk.DYSdkHelper;
import com.belbevo.dysdk.R;

public class DemoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dysdk_demo);

        DYSdkHelper.init(this);

        // login
        DYSdkHelper.login(this,null);
    }
}
