package com.teltario.asusincallui.translation;

import java.util.List;

/**
 * The translation state of one call, kept on the call while another call is the primary one:
 * the messages so far, the sequence counters, the languages and whether playback is on.
 */
public class TranslationTranscript {
    String mCallId;
    List<TranslationMessage> mMessages;
    int mFromSeqId;
    int mToSeqId;
    int mSpeakSeqId;
    int mSpeakIndex;
    int mToLang;
    int mFromLang;
    boolean mToPlay;
}
