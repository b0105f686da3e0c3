/*
 * Common base for the app's fragments: it tracks whether a fragment is on its first run, exposes
 * the host as MainActivity, and offers helpers for screen size, returning home and removing
 * itself. firstRun is true from an onCreate without saved state until onActivityCreated resets it,
 * so subclasses must read it in between, as setup does during view creation.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;

import pl.prilatro.obvolor.portal.activities.MainActivity;

@EFragment
public class BaseFragment extends Fragment {

    private boolean firstRun = false;

    public BaseFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstRun = (savedInstanceState == null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        firstRun = false;
    }

    protected MainActivity getMainActivity() {
        // Unchecked cast, so a host activity that is not MainActivity throws ClassCastException.
        return (MainActivity) getActivity();
    }

    public boolean isFirstRun() {
        return firstRun;
    }

    public boolean isTablet() {
        return getMainActivity().isTablet();
    }

    protected boolean isTinyScreen() {
        return getMainActivity().isTinyScreen();
    }

    @Click
    protected void logo() {
        // Shows home before dropping history.
        getMainActivity().showHome();
        getMainActivity().dropHistory();
    }

    protected void removeSelf() {
        try {
            // Commits synchronously even after state is saved; an IllegalStateException is only
            // printed, leaving the fragment in place.
            getMainActivity().getSupportFragmentManager().beginTransaction().remove(this).commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }
}
