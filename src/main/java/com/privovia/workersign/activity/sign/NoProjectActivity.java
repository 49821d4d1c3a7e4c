/*
 * Static screen shown when no project nearby is open for this worker's sign-in.
 */
package com.privovia.workersign.activity.sign;

import android.os.Bundle;

import com.privovia.workersign.R;
import com.privovia.workersign.base.BaseActivity;

/**
 * 附近没有该工人可以签到的工程
 */
public class NoProjectActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_noproject);
    }
}
