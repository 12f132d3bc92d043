package com.teltario.asusincallui.translation;

import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltario.asusincallui.R;

/**
 * Holder for one advisory line. The countdown row counts the seconds until translation starts
 * (the announcement and the playback switch-on take 11 s) and then shows its finish text.
 */
public class AdvisoryViewHolder extends RecyclerView.ViewHolder {
    private static final long COUNTDOWN_MILLIS = 11000;
    private static final long COUNTDOWN_INTERVAL_MILLIS = 1000;

    private final Resources resources;
    private final TextView advisoryTextView;
    private CountDownTimer countDownTimer;

    public AdvisoryViewHolder(Context context, View view) {
        super(view);
        resources = context.getResources();
        advisoryTextView = view.findViewById(R.id.asus_translation_advisory_list_item_text);
    }

    public void bind(TranslationMessage message) {
        cancelCountdown();
        advisoryTextView.setText(message.getAdvisory());
    }

    public void startCountdown() {
        cancelCountdown();
        countDownTimer = new CountDownTimer(COUNTDOWN_MILLIS, COUNTDOWN_INTERVAL_MILLIS) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Rounded up, so the first tick shows 11 and the last one 1.
                long seconds = (millisUntilFinished + COUNTDOWN_INTERVAL_MILLIS - 1)
                        / COUNTDOWN_INTERVAL_MILLIS;
                advisoryTextView.setText(String.valueOf(seconds));
            }

            @Override
            public void onFinish() {
                countDownTimer = null;
                advisoryTextView.setText(R.string.translation_advisory_countdown_finish_text);
            }
        };
        countDownTimer.start();
    }

    /**
     * Extra space above the line when it follows a message, normal space otherwise; only the top
     * padding changes.
     */
    public void setExtraSpacing(boolean previousIsMessage) {
        int padding = previousIsMessage
                ? resources.getDimensionPixelSize(R.dimen.asus_translation_list_item_extra_space)
                : resources.getDimensionPixelSize(R.dimen.asus_translation_list_item_space);
        advisoryTextView.setPaddingRelative(advisoryTextView.getPaddingStart(), padding,
                advisoryTextView.getPaddingEnd(), advisoryTextView.getPaddingBottom());
    }

    private void cancelCountdown() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
            countDownTimer = null;
        }
    }
}
