package com.teltario.asusincallui;

import androidx.fragment.app.Fragment;

/**
 * A host that can display a fragment passed in by its callers.
 */
interface FragmentDisplayManager {
    /**
     * Displays the given fragment on the screen.
     * @param fragment the Fragment to display.
     */
    void showFragment2(Fragment fragment);
}
