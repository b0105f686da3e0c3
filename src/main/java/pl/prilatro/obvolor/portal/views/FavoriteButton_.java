/*
 * Subclass of FavoriteButton that performs the AndroidAnnotations wiring. The constructor assigns
 * the favourites manager and the event bus. The first onFinishInflate inflates the favourite
 * layout, binds star and favPlaceholder, and then calls setup(). build() creates an instance from
 * code and runs that inflation step directly.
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
import pl.prilatro.obvolor.portal.managers.FavoritesManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class FavoriteButton_ extends FavoriteButton implements HasViews, OnViewChangedListener {

    /**
     * Makes any repeat call to onFinishInflate skip inflation and view binding.
     */
    private boolean alreadyInflated_ = false;

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

    public FavoriteButton_(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    public static FavoriteButton build(Context context, AttributeSet attrs) {
        FavoriteButton_ instance = new FavoriteButton_(context, attrs);
        instance.onFinishInflate();
        return instance;
    }

    /**
     * Inflates the layout only on the first call.
     */
    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.favorite, this);
            onViewChangedNotifier_.notifyViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        // This view's own notifier is swapped in only while it registers itself, so the later
        // notifyViewChanged reaches this view. The previous notifier is restored afterwards for
        // any enclosing component.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        favoritesManager = FavoritesManager_.getInstance_(getContext());
        bus = EventBus_.getInstance_(getContext());
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @SuppressWarnings({ "unchecked", "TypeParameterUnusedInFormals" })
    @Override
    public <T extends View> T internalFindViewById(int id) {
        return (T) findViewById(id);
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // Views are bound before setup() because setup() calls methods on both of them.
        star = hasViews.internalFindViewById(R.id.star);
        favPlaceholder = hasViews.internalFindViewById(R.id.favPlaceholder);
        setup();
    }
}
