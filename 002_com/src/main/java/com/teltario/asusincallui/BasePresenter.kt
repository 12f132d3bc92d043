package com.teltario.asusincallui

import android.content.Context
import android.os.Bundle

/**
 * Presenter base class that holds a context and the corresponding Ui.
 */

abstract class BasePresenter<U : Ui>(protected val context: Context,
                                     protected val ui: U) {

    abstract fun onStart()
    abstract fun onStop()

    /**
     * Empty and not open, so subclasses cannot override these, and nothing is saved or restored
     * through them.
     */
    fun saveState(outState: Bundle) {}

    fun restoreInstanceState(savedInstanceState: Bundle) {}

}
