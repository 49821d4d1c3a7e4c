/*
 * Base for the app's activities, adding a short toast helper.
 */
package com.privovia.workersign.base;

import android.app.Activity;
import android.widget.Toast;

public class BaseActivity extends Activity {

    public void showToastMsgShort(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
