/*
 * Dialog with a title, a message and up to two buttons, built only through getDialog. A button
 * with null text is hidden. A null listener makes the button just close the dialog; otherwise the
 * listener gets the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE, and must dismiss it itself.
 */
package com.privovia.workersign.base;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.privovia.workersign.R;

/**
 * 标题、内容和至多两个按钮的对话框；按钮文字为null时不显示该按钮
 */
public class BaseDialog extends Dialog {

    private Button mButton1;

    /**
     * Private, so every instance gets its layout and buttons from getDialog.
     */
    private BaseDialog(Context context) {
        super(context);
    }

    public static BaseDialog getDialog(Context context, String title, String message,
                                       String button1, DialogInterface.OnClickListener listener1,
                                       String button2, DialogInterface.OnClickListener listener2) {
        BaseDialog dialog = new BaseDialog(context);
        // Must come before setContentView; Android rejects window features requested after content
        // is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_base);
        ((TextView) dialog.findViewById(R.id.tv_title)).setText(title);
        ((TextView) dialog.findViewById(R.id.tv_message)).setText(message);
        // Only the first button is kept, for setButton1Background; it is stored even when hidden.
        dialog.mButton1 = dialog.initButton(R.id.btn1, button1, listener1, BUTTON_POSITIVE);
        dialog.initButton(R.id.btn2, button2, listener2, BUTTON_NEGATIVE);
        return dialog;
    }

    /**
     * Returns the button in both cases, so the caller's reference is never null.
     */
    private Button initButton(int id, String text, final DialogInterface.OnClickListener listener, final int which) {
        Button button = (Button) findViewById(id);
        if (text == null) {
            button.setVisibility(View.GONE);
            return button;
        }
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null) {
                    dismiss();
                } else {
                    listener.onClick(BaseDialog.this, which);
                }
            }
        });
        return button;
    }

    /**
     * Valid only on a dialog from getDialog, which sets mButton1.
     */
    public void setButton1Background(int resId) {
        mButton1.setBackgroundResource(resId);
    }
}
