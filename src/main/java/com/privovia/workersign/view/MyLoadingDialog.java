/*
 * Loading dialog that the user cannot dismiss with the back button; the code that shows it must
 * dismiss it.
 */
package com.privovia.workersign.view;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 请求期间显示的等待对话框
 */
public class MyLoadingDialog extends ProgressDialog {

    public MyLoadingDialog(Context context) {
        super(context);
        setCancelable(false);
    }
}
