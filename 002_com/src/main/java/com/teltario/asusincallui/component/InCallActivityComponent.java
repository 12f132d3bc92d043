/*
 * Callback interface for in-call UI lifecycle and call events. Every method has an empty default
 * body, so an implementer overrides only the events it cares about.
 */
package com.teltario.asusincallui.component;

public interface InCallActivityComponent {
    default void onResumeUi() {}
    default void onPauseUi() {}
    default void onStartUi() {}
    default void onStopUi() {}
    default void onFocusChanged(boolean hasFocus) {}
    default void onCallStarted() {}
    default void onCallEnded() {}
    default void onDestroyUi() {}
    default void onUpdateUi() {}
    default void onBackPressed() {}

    /**
     * Static no-op versions of each callback that take the component as an explicit parameter.
     * Each one does the same as the matching default method, which is nothing.
     */
    final class DefaultImpls {
        public static void onResumeUi(InCallActivityComponent $this) {
        }

        public static void onPauseUi(InCallActivityComponent $this) {
        }

        public static void onStartUi(InCallActivityComponent $this) {
        }

        public static void onStopUi(InCallActivityComponent $this) {
        }

        public static void onUpdateUi(InCallActivityComponent $this) {
        };

        public static void onCallStarted(InCallActivityComponent $this) {
        };

        public static void onCallEnded(InCallActivityComponent $this) {
        };

        public static void onDestroyUi(InCallActivityComponent $this) {
        };

        public static void onFocusChanged(InCallActivityComponent $this, boolean hasFocus) {
        }

        public static void onBackPressed(InCallActivityComponent $this) {
        }
    }
}
