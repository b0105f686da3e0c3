/*
 * Subclass of SortView that inflates the sort_spinner layout, binds the spinner field and then
 * runs setup(). The constructor registers this view with its own notifier, and onFinishInflate()
 * inflates once and fires it, which calls onViewChanged().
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

public final class SortView_ extends SortView implements HasViews, OnViewChangedListener {

    /**
     * Keeps onFinishInflate() from inflating and binding a second time when build() and the
     * framework both call it.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public SortView_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * Code-created instances never get onFinishInflate() from the inflater, so it is called here.
     */
    public static SortView build(Context context, AttributeSet attrs) {
        SortView_ instance = new SortView_(context, attrs);
        instance.onFinishInflate();
        return instance;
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
        // Only listener registration happens inside the swap; the previous notifier is restored so
        // other views register with their own.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        spinner = ((Spinner) hasViews.internalFindViewById(R.id.sortSpinnerSpinner));
        // setup() runs only after spinner is assigned, because it sets the adapter and listener on
        // it.
        setup();
    }

}
