/*
 * Creates a ToneGenerator for a given stream type and percent of maximum volume.
 */
package com.teltario.asusincallui.ringtone;

import android.media.ToneGenerator;

/**
 * Factory to generate tone generator.
 */
public class ToneGeneratorFactory {
  public ToneGenerator createToneGenerator(int streamType, int percentOfMaxVolume) {
    return new ToneGenerator(streamType, percentOfMaxVolume);
  }
}
