package com.nordatec.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * EditText that tells its listener when Back closes the soft keyboard. Back reaches the field
 * before the keyboard, and is then passed on, so the keyboard still closes.
 */
public class CustomEditText extends EditText {

    private OnKeyboardCloseListener mKeyboardCloseListener;

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyboardCloseListener(OnKeyboardCloseListener listener) {
        mKeyboardCloseListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && mKeyboardCloseListener != null) {
            mKeyboardCloseListener.onKeyboardClose();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public interface OnKeyboardCloseListener {
        void onKeyboardClose();
    }
}
