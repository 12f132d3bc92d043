/*
 * Declares an empty public interface that asks nothing of its implementers.
 */
package com.teltario.asusincallui;

public interface Ui {
}
