/*
 * Extends OfflineFragment with the AndroidAnnotations wiring it relies on. At creation it injects
 * the event bus and app state controller, restores the answered flag and registers itself for view
 * callbacks; once the view exists it hooks the logo, yes and no buttons to the base class
 * handlers. The alreadyAnswered flag is written in onSaveInstanceState and read back in init_
 * under one shared key, so it survives recreation. Instances come from builder(), which attaches
 * the argument bundle.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class OfflineFragment_
    extends OfflineFragment
    implements HasViews, OnViewChangedListener
{

    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Swapping in this instance's notifier makes the registration done inside init_ land here
        // rather than on another fragment's notifier; the previous notifier is put back
        // afterwards.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Runs before super.onCreate so the injected fields and the restored flag are already set
        // when the base class's onCreate runs.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Before onCreateView and after onDestroyView there is no view, so lookups return null and
        // the click binding below skips every button.
        if (contentView_ == null) {
            return null;
        }
        return ((T) contentView_.findViewById(id));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            // Falls back to the offline_splash layout only when the base class supplies no view of
            // its own.
            contentView_ = inflater.inflate(R.layout.offline_splash, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the reference stops later lookups from reaching a detached view tree.
        contentView_ = null;
    }

    private void init_(Bundle savedInstanceState) {
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        bus = EventBus_.getInstance_(getActivity());
        appStateController = AppStateController_.getInstance_(getActivity());
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Triggers onViewChanged with this fragment as the view source, which is where the buttons
        // get their listeners.
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static FragmentBuilder_ builder() {
        return new FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        View view_yes = hasViews.internalFindViewById(R.id.yes);
        View view_no = hasViews.internalFindViewById(R.id.no);
        // Each button is optional; a layout lacking one just leaves that action unbound.
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OfflineFragment_.this.logo();
                }

            }
            );
        }
        if (view_yes!= null) {
            view_yes.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OfflineFragment_.this.yes();
                }

            }
            );
        }
        if (view_no!= null) {
            view_no.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    OfflineFragment_.this.no();
                }

            }
            );
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("alreadyAnswered", alreadyAnswered);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        // A first creation has no saved state, so alreadyAnswered keeps its field default.
        if (savedInstanceState == null) {
            return ;
        }
        alreadyAnswered = savedInstanceState.getBoolean("alreadyAnswered");
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<OfflineFragment_.FragmentBuilder_, OfflineFragment>
    {


        @Override
        public OfflineFragment build() {
            OfflineFragment_ fragment_ = new OfflineFragment_();
            // The builder's argument bundle becomes the fragment's arguments.
            fragment_.setArguments(args);
            return fragment_;
        }

    }

}
