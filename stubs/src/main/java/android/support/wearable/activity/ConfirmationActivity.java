// Stand-in for ConfirmationActivity of the old Wear UI library (android.support.wearable, not
// served): shows a confirmation for a moment and finishes. The app starts it only with the
// "animation_type" extra 2 (open on phone), so it shows a phone icon.
package android.support.wearable.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class ConfirmationActivity extends Activity {

    private static final long DISPLAY_TIME_MS = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView icon = new ImageView(this);
        icon.setImageResource(android.R.drawable.sym_action_call);
        FrameLayout content = new FrameLayout(this);
        content.addView(icon, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(content);
        content.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
            }
        }, DISPLAY_TIME_MS);
    }
}
