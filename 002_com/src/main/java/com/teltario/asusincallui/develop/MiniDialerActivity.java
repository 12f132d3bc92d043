/*
 * Empty activity that takes all of its behaviour from BaseActivity.
 */
package com.teltario.asusincallui.develop;

import com.teltario.asusincallui.BaseActivity;

public final class MiniDialerActivity extends BaseActivity {
}
