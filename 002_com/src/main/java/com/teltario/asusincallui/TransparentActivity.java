/*
 * Shows a blank activity that closes itself almost at once: onCreate sets an empty Space as
 * content and queues finish, a touch also finishes it, and finish logs before delegating.
 */
package com.teltario.asusincallui;

import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.widget.Space;

import androidx.fragment.app.FragmentActivity;

public class TransparentActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.debug(this, "onCreate()...  this = " + this);
        super.onCreate(savedInstanceState);
        setContentView(new Space(this));
        // The no-argument Handler binds to the calling thread's looper, here the main thread, so
        // the zero-delay post runs finish after onCreate returns rather than inside it.
        final Handler ui = new Handler();
        ui.postDelayed(this::finish, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        finish();
        // Returning false reports the touch as not consumed; the activity is already finishing.
        return false;
    }

    @Override
    public void finish() {
        Log.debug(this, "finish()...  this = " + this);
        super.finish();
    }
}
