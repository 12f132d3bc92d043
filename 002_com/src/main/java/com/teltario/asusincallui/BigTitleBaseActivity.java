/*
 * Activity base that installs a collapsing big-title app bar layout and exposes its views to
 * subclasses through protected fields. onCreate inflates the layout and looks up the views.
 * onPostCreate runs after onCreate; it makes the toolbar the action bar, themes the app bar,
 * enables the up arrow with the theme's back arrow and, in dark mode, colorizes the title.
 */
package com.teltario.asusincallui;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.teltario.commonresx.widget.AsusResxAppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;

public class BigTitleBaseActivity extends BaseActivity {
    // Views
    protected FrameLayout contentFrame;
    protected AsusResxAppBarLayout appBarLayout;
    protected CollapsingToolbarLayout collapsingToolbar;
    protected Toolbar toolbar;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses add their content to contentFrame, which is only set after this super call
        // returns.
        setContentView(View.inflate(this, R.layout.big_title_base_layout, null));
        // Initialize views
        contentFrame = findViewById(R.id.content_frame);
        appBarLayout = findViewById(R.id.app_bar_layout);
        collapsingToolbar = findViewById(R.id.collapsing_toolbar);
        toolbar = findViewById(R.id.toolbar);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setSupportActionBar(toolbar);

        getThemeState().applyAppBarTheme(appBarLayout, collapsingToolbar);

        // Configure the action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeAsUpIndicator(getThemeState().getBackArrow());
        }

        if (getThemeState().isDarkMode()) {
            // Runs after onCreate, so a title set there by a subclass is colorized too.
            setTitle(getThemeState().colorizeTitle(getTitle()));
        }
    }
}
