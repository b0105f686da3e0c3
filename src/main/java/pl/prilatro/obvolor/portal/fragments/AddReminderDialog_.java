/*
 * Generated subclass that wires AndroidAnnotations injection into AddReminderDialog's lifecycle
 * and offers a fluent builder for its arguments. onCreate installs this fragment's notifier,
 * copies the arguments into fields, looks up AlarmManager and ToastUtils, and registers for view
 * callbacks, all before the base onCreate. Once the view exists, onViewCreated notifies the
 * listener, which calls setup so the null checks on programId and channelId run. FragmentBuilder_
 * stores each value in a Bundle under the *_ARG keys that injectFragmentArguments_ reads back, so
 * the two must keep the same keys.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.app.AlarmManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.Date;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class AddReminderDialog_ extends AddReminderDialog
        implements HasViews, OnViewChangedListener {

    /**
     * Bundle keys shared by the builder and injectFragmentArguments_; each matches its field name.
     */
    public static final String TITLE_ARG = "title";
    public static final String CHANNEL_NAME_ARG = "channelName";
    public static final String SINCE_ARG = "since";
    public static final String TILL_ARG = "till";
    public static final String PROGRAM_ID_ARG = "programId";
    public static final String CHANNEL_ID_ARG = "channelId";
    private View contentView_;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swaps in this instance's notifier so registerOnViewChangedListener in init_ attaches
        // here, then restores the previous one so other components are unaffected.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Returns null before onCreateView and after onDestroyView, when no content view is held.
        return (contentView_ == null ? null : (T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Keeps whatever the base class returns, possibly null, for use by internalFindViewById.
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared after the base cleanup so lookups stop reaching a destroyed view.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        injectFragmentArguments_();
        // getActivity is dereferenced, so this needs the fragment to be attached, which holds
        // during onCreate.
        alarmManager = ((AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE));
        toastUtils = ToastUtils_.getInstance_(getActivity());
        OnViewChangedNotifier.registerOnViewChangedListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    private void injectFragmentArguments_() {
        Bundle args_ = getArguments();
        // Keys absent from the bundle leave a field at its default, so a missing programId stays
        // null and setup throws.
        if (args_ != null) {
            if (args_.containsKey(TITLE_ARG)) {
                title = args_.getString(TITLE_ARG);
            }
            if (args_.containsKey(CHANNEL_NAME_ARG)) {
                channelName = args_.getString(CHANNEL_NAME_ARG);
            }
            if (args_.containsKey(SINCE_ARG)) {
                // Dates and Integers travel as Serializable and are cast back; a value of another
                // type under these keys would throw ClassCastException.
                since = ((Date) args_.getSerializable(SINCE_ARG));
            }
            if (args_.containsKey(TILL_ARG)) {
                till = ((Date) args_.getSerializable(TILL_ARG));
            }
            if (args_.containsKey(PROGRAM_ID_ARG)) {
                programId = ((Integer) args_.getSerializable(PROGRAM_ID_ARG));
            }
            if (args_.containsKey(CHANNEL_ID_ARG)) {
                channelId = ((Integer) args_.getSerializable(CHANNEL_ID_ARG));
            }
        }
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Only runs setup, because this dialog has no injected views to bind.
        setup();
    }

    public static class FragmentBuilder_ extends FragmentBuilder<FragmentBuilder_, AddReminderDialog> {

        @Override
        public AddReminderDialog build() {
            // Returns the generated subclass so injection runs; a plain AddReminderDialog would
            // keep null arguments and never call setup.
            AddReminderDialog_ fragment_ = new AddReminderDialog_();
            fragment_.setArguments(args);
            return fragment_;
        }

        public FragmentBuilder_ title(String title) {
            args.putString(TITLE_ARG, title);
            return this;
        }

        public FragmentBuilder_ channelName(String channelName) {
            args.putString(CHANNEL_NAME_ARG, channelName);
            return this;
        }

        public FragmentBuilder_ since(Date since) {
            args.putSerializable(SINCE_ARG, since);
            return this;
        }

        public FragmentBuilder_ till(Date till) {
            args.putSerializable(TILL_ARG, till);
            return this;
        }

        /**
         * Stored as a boxed Integer, so passing null stores null under the key and setup later
         * rejects it.
         */
        public FragmentBuilder_ programId(Integer programId) {
            args.putSerializable(PROGRAM_ID_ARG, programId);
            return this;
        }

        public FragmentBuilder_ channelId(Integer channelId) {
            args.putSerializable(CHANNEL_ID_ARG, channelId);
            return this;
        }
    }
}
