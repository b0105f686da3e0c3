/*
 * Extends FilterView by inflating the sort_spinner layout into itself once and filling its spinner
 * and toastUtils fields. The constructor runs init_, which registers this instance as a
 * view-change listener on its own notifier and fetches the ToastUtils instance. The first
 * onFinishInflate call inflates the layout and fires the notifier, which calls onViewChanged to
 * look up the spinner. build() constructs an instance and calls onFinishInflate itself, for views
 * created in code rather than from XML.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Spinner;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class FilterView_ extends pl.prilatro.obvolor.portal.views.FilterView
    implements HasViews, OnViewChangedListener
{

    /**
     * Guards against inflating twice when onFinishInflate runs more than once, such as once from
     * build and again from the framework.
     */
    private boolean alreadyInflated_ = false;
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FilterView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static FilterView build(Context context, AttributeSet attrs) {
        FilterView_ instance_ = new FilterView_(context, attrs);
        instance_.onFinishInflate();
        return instance_;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.sort_spinner, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Installs this instance's notifier so the next call registers on it; the previous
        // notifier is put back afterwards so other objects under construction keep theirs.
        OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        toastUtils = ToastUtils_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier_);
    }

    @SuppressWarnings({
        "unchecked"
    })
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Runs only after inflation, so spinner stays null until onFinishInflate has been called.
        spinner = ((Spinner) hasViews.internalFindViewById(R.id.sortSpinnerSpinner));
    }

}
