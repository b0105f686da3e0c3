/*
 * Subclass of RecordingButton that injects its collaborators and binds its child views before
 * handing control to setup(). The constructor runs init_(), which pulls the event bus and both
 * managers from their getInstance_ factories while this view's own notifier is briefly the active
 * one. onFinishInflate() later inflates the layout once and fires that notifier, which calls
 * onViewChanged() to look up the star and placeholder views and then run setup(). By the time
 * setup() runs, the injected fields and the bound views are all assigned.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import carbon.widget.ImageView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager_;
import pl.prilatro.obvolor.portal.managers.RecordingManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class RecordingButton_ extends RecordingButton implements HasViews, OnViewChangedListener {

    /**
     * Guards against inflating the layout twice when onFinishInflate() is reached more than once,
     * for example via build() and then again by the framework.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public RecordingButton_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    /**
     * For instances created in code: the XML inflater never calls onFinishInflate() for these, so
     * it is invoked here to inflate children and run setup().
     */
    public static RecordingButton build(Context context, AttributeSet attrs) {
        RecordingButton_ instance = new RecordingButton_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.recording_button, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // Registration goes to whichever notifier is current, so this one is swapped in and the
        // previous one restored afterwards to keep outer views' registrations separate.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bus = EventBus_.getInstance_(getContext());
        programDetailsManager = ProgramDetailsManager_.getInstance_(getContext());
        recordingManager = RecordingManager_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        return ((T) findViewById(id));
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Both lookups are cast to carbon widget types, so the layout must declare matching views
        // for these ids.
        star = ((ImageView) hasViews.internalFindViewById(R.id.star));
        favPlaceholder = ((carbon.widget.ProgressBar) hasViews.internalFindViewById(R.id.favPlaceholder));
        setup();
    }

}
