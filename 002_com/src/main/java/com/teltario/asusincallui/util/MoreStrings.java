/*
 * Builds text for logs: one method masks a string down to its separator characters, and a small
 * builder produces output such as "{Name: a, key=value}".
 */
package com.teltario.asusincallui.util;

public class MoreStrings {

    public static String maskNonSeparators(String rawString) {
        if (rawString == null) {
            return null;
        }
        StringBuilder maskedString = new StringBuilder();
        for(int i = 0; i < rawString.length(); i++) {
            char currChar = rawString.charAt(i);
            if ((currChar == '-') || (currChar == '@') || (currChar == '.')) {
                maskedString.append(currChar);
            } else {
                maskedString.append('x');
            }
        }
        return maskedString.toString();
    }

    public static class StringHelper {
        private StringBuilder builder;
        private boolean first;

        /**
         * A String module is used as the prefix text, and any other object contributes its simple
         * class name. A null module is not a String, so its getClass call throws a
         * NullPointerException.
         */
        public StringHelper(Object module) {
            this.builder = new StringBuilder();
            this.first = true;
            if (module instanceof String) {
                this.builder.append(module);
            } else {
                this.builder.append(module.getClass().getSimpleName());
            }
            this.builder.append(": ");
        }

        public StringHelper append(Object value) {
            return appendNamed(null, value);
        }

        /**
         * The first flag puts ", " only between entries; e.g. new
         * StringHelper("Call").append(1).appendNamed("id", 7) prints "{Call: 1, id=7}". A null
         * name adds the bare value.
         */
        public StringHelper appendNamed(String name, Object value) {
            if (this.first) {
                this.first = false;
            } else {
                this.builder.append(", ");
            }
            if (name != null) {
                this.builder.append(name).append('=');
            }
            this.builder.append(value);
            return this;
        }

        @Override
        public String toString() {
            return "{" + this.builder.toString() + "}";
        }
    }
}
