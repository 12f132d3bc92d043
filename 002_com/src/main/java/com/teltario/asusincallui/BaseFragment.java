/*
 * Base class for in-call fragments that pairs each fragment with a presenter and tracks whether it
 * is visible to the user. The presenter is created and restored in onCreate, started in
 * onActivityCreated and stopped in onDestroyView. Visibility is true only between onStart and
 * onStop while the fragment is not hidden. Each change calls onVisibilityChanged2 and delivers any
 * pending system window inset. The host must implement FragmentDisplayManager and be an
 * InCallActivity, because of the casts below.
 */
package com.teltario.asusincallui;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.teltario.asusincallui.externalstate.ThemeState;

public abstract class BaseFragment<T extends BasePresenter<U>, U extends Ui> extends Fragment {

    private T presenter;
    /**
     * True between onStart and onStop.
     */
    private boolean isResumed = false;
    private boolean visibleToUser = false;
    private Rect systemWindowInset = new Rect();
    /**
     * True while the stored inset has not yet been delivered. It starts true, so the first time
     * the fragment becomes visible it receives the initial empty Rect.
     */
    private boolean insetPending = true;

    /**
     * Acts only on an actual change. On becoming visible, it delivers an inset that changed while
     * the fragment was hidden.
     */
    private void updateVisibility(boolean visible) {
        if (visibleToUser != visible) {
            visibleToUser = visible;
            onVisibilityChanged2(visible);
            if (visibleToUser && insetPending) {
                onSystemWindowInsetChanged(systemWindowInset);
            }
        }
    }

    protected BaseFragment() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter.onStart();
    }

    public abstract T createPresenter();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws if the host context does not implement FragmentDisplayManager.
        final FragmentDisplayManager manager = (FragmentDisplayManager) context;
        manager.showFragment2(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        presenter = createPresenter();

        if (savedInstanceState != null) {
            presenter.restoreInstanceState(savedInstanceState);

            // Reads the flag written in onSaveInstanceState from isHidden().
            if (savedInstanceState.getBoolean("key_fragment_hidden")) {
                // Hides the fragment again after recreation if it was hidden when its state was
                // saved.
                getFragmentManager().beginTransaction().hide(this).commit();
            }
        }
    }

    public T getPresenter() {
        return presenter;
    }

    protected ThemeState getThemeState() {
        return ((InCallActivity) requireActivity()).getThemeState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        presenter.onStop();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Being unhidden makes the fragment visible only while it is started.
        updateVisibility(isResumed && !hidden);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
        outState.putBoolean("key_fragment_hidden", isHidden());
    }

    protected void onSystemWindowInsetChanged(Rect inset) {
        // Clearing this flag stops updateVisibility from delivering the same inset again. An
        // override that skips super leaves the inset pending.
        insetPending = false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Set before updateVisibility, which reads it through onHiddenChanged's rule.
        isResumed = true;
        updateVisibility(!isHidden());
    }

    @Override
    public void onStop() {
        super.onStop();
        isResumed = false;
        updateVisibility(false);
    }

    protected void onVisibilityChanged2(boolean visible) {}

    /**
     * Stores the system window inset and passes it on to the fragment
     * right away if it changed while the fragment is visible.
     *
     * @param systemWindowInset The system window inset.
     */
    public void setSystemWindowInset(Rect systemWindowInset) {
        Log.verbose(this, "setSystemWindowInset " + systemWindowInset);
        // Compared by value, but the caller's Rect is stored as given, without a copy.
        if (!this.systemWindowInset.equals(systemWindowInset)) {
            this.systemWindowInset = systemWindowInset;
            insetPending = true;
            if (visibleToUser) {
                onSystemWindowInsetChanged(systemWindowInset);
            }
        }
    }
}
