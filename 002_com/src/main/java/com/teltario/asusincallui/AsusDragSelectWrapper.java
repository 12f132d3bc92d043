/*
 * A drag selector for an incoming call whose targets depend on the answer mode. Each mode except
 * None shows one answer-style target on the positive side and the disconnect target on the
 * negative side. onFinishInflate builds all six targets with tokens (0 for the answer variants, 1
 * for disconnect, 2 for locked answer) and registers itself as listener. setAnswerMode swaps the
 * target pair, and onTargetSelected maps the chosen token to a call on the AnswerListener.
 * startWaveAnimation and stopWaveAnimation drive a handle redraw that repeats through the base
 * class handler.
 */
package com.teltario.asusincallui;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.teltario.asusincallui.widget.AsusDragSelectView;

/**
 * Widget that shows a "Slide to answer/reject" style selector.
 */
public class AsusDragSelectWrapper extends AsusDragSelectView implements AsusDragSelectView.Listener {

    /**
     * Decides which positive target setAnswerMode shows; None shows no targets.
     */
    public enum AnswerMode {
        None,
        Audio,
        AudioLocked,
        AudioSpeaker,
        AudioBluetooth,
        Video,
    }

    /**
     * Starts as None, so an early setAnswerMode(None) returns without clearing or laying out.
     */
    private AnswerMode answerMode = AnswerMode.None;

    private AnswerListener answerListener;

    /**
     * Calls showHandle and reposts itself every 1300 ms until stopWaveAnimation removes it.
     */
    private Runnable waveRefreshRunnable = new Runnable() {
        @Override
        public void run() {
            showHandle();
            handler.postDelayed(this, 1300);
        }
    };

    /**
     * These stay null until onFinishInflate creates them.
     */
    private DragTarget answerTarget;
    private DragTarget lockedAnswerTarget;
    private DragTarget speakerTarget;
    private DragTarget bluetoothTarget;
    private DragTarget videoTarget;
    private DragTarget disconnectTarget;

    public interface AnswerListener {
        /**
         * Indicates that the slider has been slid to the target.
         *
         * @param incallAnswerMode The InCallAnswerMode mode.
         */
        void onAnswer(int incallAnswerMode);

        /**
         * Indicates that the slider has been slid to reject the call.
         */
        void onDecline();

        /**
         * Indicates that the slider has been slid to answer with lock.
         */
        void onAnswerLocked();
    }


    public AsusDragSelectWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onTargetSelected(View target, int which) {
        Log.debug(this, "onTrigger() view=" + target + " target=" + which);

        // which is the token set on the target. The answer, speaker, bluetooth and video targets
        // all carry 0, so they share one onAnswer path, which takes its mode from the incoming
        // call controller and not from the target.
        switch (which) {
            case 0:
                if (answerListener != null) {
                    int mode = InCallPresenter.getInstance().getIncomingCallController()
                            .getAnswerVideoState();
                    answerListener.onAnswer(mode);
                }
                break;
            case 1:
                if (answerListener != null) {
                    answerListener.onDecline();
                }
                break;
            case 2:
                if (answerListener != null) {
                    answerListener.onAnswerLocked();
                }
                break;
            // Any token other than 0, 1 or 2 is only logged.
            default:
                Log.e(this, "Trigger detected on unhandled resource. Skipping.");
                break;
        }
    }

    @Override
    public void onActiveTargetChanged(DragTarget target) {
        // Ticks only when a target becomes active; a null target plays nothing.
        if (target != null) {
            InCallPresenter.getInstance().getVibratorTech().playTick();
        }
    }


    @Override
    protected void onFinishInflate() {
        Log.debug(this, "onFinishInflate()");

        super.onFinishInflate();

        // Every target uses one square size; the handle has its own size.
        final int targetSize = getResources()
                .getDimensionPixelSize(R.dimen.asus_answer_drag_bar_target_size);
        final int handleSize = getResources()
                .getDimensionPixelSize(R.dimen.asus_answer_drag_bar_handle_size);

        answerTarget = new DragTarget(getResources(), R.drawable.asus_answer_ic_answer);
        // Token 0 makes onTargetSelected report a normal answer.
        answerTarget.setToken(0);
        answerTarget.setSize(targetSize, targetSize);

        lockedAnswerTarget = new DragTarget(getResources(), R.drawable.asus_answer_ic_answer_locked);
        // Token 2 makes onTargetSelected call onAnswerLocked.
        lockedAnswerTarget.setToken(2);
        lockedAnswerTarget.setSize(targetSize, targetSize);

        speakerTarget = new DragTarget(getResources(), R.drawable.asus_answer_ic_answer_speaker);
        speakerTarget.setToken(0);
        speakerTarget.setSize(targetSize, targetSize);

        bluetoothTarget = new DragTarget(getResources(), R.drawable.asus_answer_ic_answer_bluetooth);
        bluetoothTarget.setToken(0);
        bluetoothTarget.setSize(targetSize, targetSize);

        videoTarget = new DragTarget(getResources(), R.drawable.asus_answer_ic_answer_video);
        videoTarget.setToken(0);
        videoTarget.setSize(targetSize, targetSize);

        disconnectTarget = new DragTarget(getResources(), R.drawable.asus_answer_ic_disconnect);
        // Token 1 makes onTargetSelected call onDecline.
        disconnectTarget.setToken(1);
        disconnectTarget.setSize(targetSize, targetSize);

        // Sends target selections and active-target changes to this class's own handlers.
        setListener(this);

        Drawable handleDrawable = getResources().getDrawable(R.drawable.asus_answer_ic_draggable_handle, null);
        setHandleDrawable(handleDrawable, handleSize);

        ActivityManager activityManager = getContext().getSystemService(ActivityManager.class);
        // Other devices get five wave rings, starting at the smallest radius and spaced by the
        // interval dimension; low-RAM devices get none.
        if (!activityManager.isLowRamDevice()) {
            // Display the wave around the handle
            Log.verbose(this, "onFinishInflate Device is not LowRam, setShowWave");
            int waveSmallestRadius = getResources().getDimensionPixelSize(
                    R.dimen.asus_answer_drag_bar_wave_smallest_radius);
            int waveInterval = getResources().getDimensionPixelSize(
                    R.dimen.asus_answer_drag_bar_wave_interval);
            createWaves(5, waveSmallestRadius, waveInterval);
        }

        // In the layout editor, shows the audio target pair for preview.
        if (isInEditMode()) {
            setAnswerMode(AnswerMode.Audio);
        }
    }

    public void setAnswerListener(AnswerListener listener) {
        answerListener = listener;
    }

    /**
     * Returns early for the same mode. Otherwise it clears the targets, adds the pair for the
     * mode, lays them out and redraws.
     */
    public void setAnswerMode(AnswerMode mode) {
        if (answerMode == mode) {
            return;
        }
        answerMode = mode;

        clearTargets();
        if (mode == AnswerMode.Video) {
            addTarget(videoTarget, Position.Positive);
            addTarget(disconnectTarget, Position.Negative);
        } else if (mode == AnswerMode.Audio) {
            addTarget(answerTarget, Position.Positive);
            addTarget(disconnectTarget, Position.Negative);
        } else if (mode == AnswerMode.AudioLocked) {
            addTarget(lockedAnswerTarget, Position.Positive);
            addTarget(disconnectTarget, Position.Negative);
        } else if (mode == AnswerMode.AudioSpeaker) {
            addTarget(speakerTarget, Position.Positive);
            addTarget(disconnectTarget, Position.Negative);
        } else if (mode == AnswerMode.AudioBluetooth) {
            addTarget(bluetoothTarget, Position.Positive);
            addTarget(disconnectTarget, Position.Negative);
        }
        layoutTargets();

        invalidate();
    }

    public void startWaveAnimation() {
        // Removing any pending post first keeps two copies of the runnable from reposting and
        // doubling the refresh rate.
        stopWaveAnimation();
        handler.post(waveRefreshRunnable);
    }

    public void stopWaveAnimation() {
        // Can be called when nothing is posted; removeCallbacks then does nothing.
        handler.removeCallbacks(waveRefreshRunnable);
        stopAnimations();
    }
}
