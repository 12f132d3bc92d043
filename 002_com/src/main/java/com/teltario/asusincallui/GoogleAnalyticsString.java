package com.teltario.asusincallui;

/**
 * One analytics event: its category, action, label and an optional value. The label may be
 * changed before the event is sent again.
 */
public class GoogleAnalyticsString {
    public String Category;
    public String Action;
    public String Label;
    public Long Value;

    public GoogleAnalyticsString(String category, String action, String label, Long value) {
        Category = category;
        Action = action;
        Label = label;
        Value = value;
    }
}
