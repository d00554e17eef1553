/*
 * Makes an edit field give up focus when the user ends input. This happens on an editor action
 * such as Done, or on the back key, in which case the soft keyboard is hidden first.
 */
package com.zenrirex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.widget.AppCompatEditText;

public class ClearFocusEditText extends AppCompatEditText {
    public ClearFocusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ClearFocusEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onEditorAction(int actionCode) {
        super.onEditorAction(actionCode);
        // Focus is cleared on a later pass of the message queue, after the platform has finished
        // handling the action.
        post(new Runnable() {

            @Override
            public void run() {
                clearFocus();
            }

        });
    }

    /*
    On back, hides the keyboard and clears focus instead of passing the key on.
     */
    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme runs before the input method sees the key, so back is caught here even while
        // the keyboard is showing.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Hides the keyboard only when the input method is serving this view.
            if (imm != null && imm.isActive(this)) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
            post(new Runnable() {

                @Override
                public void run() {
                    clearFocus();
                }

            });
            // Returning true consumes the back key, so it is not passed on further.
            return true;
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
