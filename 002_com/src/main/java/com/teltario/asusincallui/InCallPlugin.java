package com.teltario.asusincallui;

/**
 * A background feature that InCallPresenter creates in setUp and drives for the life of the
 * presenter: onSetUp after every plug-in has been added, onTearDown when the presenter cleans up.
 */
public interface InCallPlugin {

    void onSetUp();

    void onTearDown();
}
