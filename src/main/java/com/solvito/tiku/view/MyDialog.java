/*
 * A dialog built from dialog_loading whose tip text setTextTip replaces; cancelable decides
 * whether back cancels it.
 */
package com.solvito.tiku.view;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.solvito.hushi.R;

/**
 * A loading dialog that shows one line of text.
 */
public class MyDialog extends Dialog {
    private final TextView tip;

    public MyDialog(Context context, int theme, boolean cancelable) {
        super(context, theme);
        setContentView(R.layout.dialog_loading);
        setCancelable(cancelable);
        // Looked up only after setContentView, because the view exists from then on.
        tip = findViewById(R.id.tip);
    }

    public void setTextTip(String text) {
        tip.setText(text);
    }
}
