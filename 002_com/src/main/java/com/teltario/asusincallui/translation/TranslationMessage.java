/*
 * Holds one row of the translation chat: either a spoken message with before and after texts, or
 * an advisory with a single text. The kinds are told apart by public flags that callers set
 * directly. The factory methods build the advisory kinds from string resources and return null for
 * a null context. The text getters strip the leading word from the stored texts before display.
 */
package com.teltario.asusincallui.translation;

import android.content.Context;
import android.text.TextUtils;

import com.teltario.asusincallui.R;
import com.teltario.asusincallui.util.MoreStrings;

public class TranslationMessage {

    /**
     * Set by callers; none of the factories here assign it, so they leave it at 0.
     */
    public int messageId;
    public boolean isRemote;
    public boolean isDefault;
    public boolean isAdvisory;
    public boolean isCountDown;
    public boolean isCountDownStart;
    public boolean isHistoryAdvisory;
    public boolean isShowAnim;
    public String beforeText;
    public String afterText;
    public String advisory;

    /**
     * Example: "1 Hello there " gives "Hello there". Text with no space has indexOf -1, so
     * substring(0) keeps all of it. "Hi " leaves an empty remainder, so "Hi " is returned
     * untrimmed. Null or empty text gives an empty string.
     */
    private String extractText(String text) {
        String extractedText = "";
        if (!TextUtils.isEmpty(text)) {
            // Drop everything up to the first space; keep the whole text if nothing follows it.
            String remainder = text.substring(text.indexOf(" ") + 1);
            extractedText = TextUtils.isEmpty(remainder) ? text : remainder.trim();
        }
        return extractedText;
    }

    public String getAdvisory() {
        return advisory;
    }

    public String getAfterText() {
        return extractText(afterText);
    }

    public String getBeforeText() {
        return extractText(beforeText);
    }

    @Override
    public String toString() {
        // Built from the getters, so logs show the stripped texts, not the stored ones.
        return new MoreStrings.StringHelper(this)
                .appendNamed("id", String.valueOf(messageId))
                .appendNamed("isRemote", isRemote)
                .appendNamed("isDefault", isDefault)
                .appendNamed("isAdvisory", isAdvisory)
                .appendNamed("isCountDown", isCountDown)
                .appendNamed("isCountDownStart", isCountDownStart)
                .appendNamed("isHistoryAdvisory", isHistoryAdvisory)
                .appendNamed("isShowAnim", isShowAnim)
                .appendNamed("beforeText", getBeforeText())
                .appendNamed("afterText", getAfterText())
                .appendNamed("advisory", getAdvisory())
                .toString();
    }

    /**
     * A default advisory with isCountDown set; MessageAdapter starts its countdown on the first
     * bind and marks isCountDownStart.
     */
    public static TranslationMessage createCountDownFinishMessage(Context context) {
        if (context == null) {
            return null;
        }
        TranslationMessage message = new TranslationMessage();
        message.isDefault = true;
        message.isAdvisory = true;
        message.isCountDown = true;
        message.advisory = context.getString(R.string.translation_advisory_countdown_finish_text);
        return message;
    }

    public static TranslationMessage createAdvisoryMessage(Context context) {
        if (context == null) {
            return null;
        }
        TranslationMessage message = new TranslationMessage();
        message.isDefault = true;
        message.isAdvisory = true;
        message.advisory = context.getString(R.string.translation_advisory_text);
        return message;
    }

    /**
     * Not marked isDefault. AsusTranslationPresenter.onMessagesUpdated checks isHistoryAdvisory
     * and isDefault on the last message so that it does not append this message twice.
     */
    public static TranslationMessage createHistoryAdvisoryMessage(Context context) {
        if (context == null) {
            return null;
        }
        TranslationMessage message = new TranslationMessage();
        message.isAdvisory = true;
        message.isHistoryAdvisory = true;
        message.advisory = context.getString(R.string.translation_advisory_history_text);
        return message;
    }

    public static TranslationMessage createLanguageMessage(Context context) {
        if (context == null) {
            return null;
        }
        String langOne, langTwo;
        // The order of the pair depends on the locale. With a Chinese locale, the "to" line names
        // English and the "from" line names Chinese; otherwise it is the reverse. The two lines
        // are joined by a newline.
        if (AsusTranslationManager.isChineseLocale()) {
            langOne = context.getString(R.string.translation_language_english_text);
            langTwo = context.getString(R.string.translation_language_chinese_text);
        } else {
            langOne = context.getString(R.string.translation_language_chinese_text);
            langTwo = context.getString(R.string.translation_language_english_text);
        }
        String msg = context.getString(R.string.translation_to_language_text)
                + langOne + "\n"
                + context.getString(R.string.translation_from_language_text)
                + langTwo;
        TranslationMessage message = new TranslationMessage();
        message.isDefault = true;
        message.isAdvisory = true;
        message.advisory = msg;
        return message;
    }
}
