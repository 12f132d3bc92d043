package com.teltario.asusincallui.ringtone;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.google.common.base.Preconditions;
import com.teltario.asusincallui.Log;

/**
 * Plays a tone into the call audio until it is stopped. One tone plays at a time.
 */
public class InCallTonePlayer {
  /** The call-waiting tone. */
  public static final int TONE_CALL_WAITING = 4;

  private static final int VOLUME_RELATIVE_HIGH_PRIORITY = 80;

  private final ToneGeneratorFactory toneGeneratorFactory;
  private ToneGenerator toneGenerator;

  public InCallTonePlayer(ToneGeneratorFactory toneGeneratorFactory) {
    this.toneGeneratorFactory = Preconditions.checkNotNull(toneGeneratorFactory);
  }

  public boolean isPlayingTone() {
    return toneGenerator != null;
  }

  /**
   * A tone asked for while another plays is ignored.
   */
  public void play(int tone) {
    if (isPlayingTone()) {
      Log.info(this, "play(): tone already playing");
      return;
    }
    final int toneType;
    switch (tone) {
      case TONE_CALL_WAITING:
        toneType = ToneGenerator.TONE_SUP_CALL_WAITING;
        break;
      default:
        throw new IllegalArgumentException("Bad tone: " + tone);
    }
    toneGenerator = toneGeneratorFactory.createToneGenerator(
        AudioManager.STREAM_VOICE_CALL, VOLUME_RELATIVE_HIGH_PRIORITY);
    // A negative duration plays until stopTone().
    toneGenerator.startTone(toneType, -1);
  }

  public void stop() {
    if (toneGenerator != null) {
      toneGenerator.stopTone();
      toneGenerator.release();
      toneGenerator = null;
    }
  }
}
