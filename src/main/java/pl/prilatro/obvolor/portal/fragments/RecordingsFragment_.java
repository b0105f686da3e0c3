/*
 * Supplies the annotated members of RecordingsFragment and drives its setup. onCreate fills the
 * bean fields, the item-width dimension and the restored loadedOnce flag before the base onCreate
 * runs. onCreateView inflates fragment_recordings when the base returns no view. onViewCreated
 * then binds the views and click handlers and calls setup(). onDestroyView releases the view
 * references, and onSaveInstanceState stores loadedOnce under the key "loadedOnce".
 */
package pl.prilatro.obvolor.portal.fragments;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MmLoginManager_;
import pl.prilatro.obvolor.portal.managers.RecordingManager_;
import pl.prilatro.obvolor.portal.managers.RecordingStatsManager_;
import pl.prilatro.obvolor.portal.utils.EventBus_;
import pl.prilatro.obvolor.portal.utils.Strings_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;
import pl.prilatro.obvolor.portal.views.adapters.ColSpace4dp_;
import pl.prilatro.obvolor.portal.views.adapters.RecordingsAdapter_;

public final class RecordingsFragment_ extends RecordingsFragment
    implements HasViews, OnViewChangedListener
{

    /**
     * Collects this fragment's view listeners; it fires once per view creation, in onViewCreated.
     */
    private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
    private View contentView_;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The static current notifier is swapped so init_ registers this fragment on its own
        // notifier. The previous one is put back afterwards so other components keep theirs.
        OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
        // Fields are filled before the base onCreate so the injected beans already exist if it
        // uses them.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        OnViewChangedNotifier.replaceNotifier(previousNotifier);
    }

    @Override
    public <T extends View> T internalFindViewById(int id) {
        // Gives null before the view exists or after it is destroyed, so view lookups never reach
        // a stale layout.
        return ((contentView_ == null)?null:((T) contentView_.findViewById(id)));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView_ = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView_ == null) {
            contentView_ = inflater.inflate(R.layout.fragment_recordings, container, false);
        }
        return contentView_;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The references are cleared after the base call. Tasks posted from setup then see a null
        // recyclerView and return early.
        contentView_ = null;
        recyclerView = null;
        toolbar = null;
        loading = null;
        recorderStatus = null;
        recorderStatusText = null;
    }

    private void init_(Bundle savedInstanceState) {
        Resources resources_ = this.getActivity().getResources();
        OnViewChangedNotifier.registerOnViewChangedListener(this);
        // getDimension gives a pixel value, so the span division in setup compares pixels with
        // pixels.
        productWidth = resources_.getDimension(R.dimen.current_program_width);
        loginManagerFromBaseClass = MmLoginManager_.getInstance_(getActivity());
        tvBaseFragmentStrings = Strings_.getInstance_(getActivity());
        bus = EventBus_.getInstance_(getActivity());
        recordingManager = RecordingManager_.getInstance_(getActivity());
        loginManager = MmLoginManager_.getInstance_(getActivity());
        colSpace = ColSpace4dp_.getInstance_(getActivity());
        recordingStatsManager = RecordingStatsManager_.getInstance_(getActivity());
        adapter = RecordingsAdapter_.getInstance_(getActivity());
        strings = Strings_.getInstance_(getActivity());
        toastUtils = ToastUtils_.getInstance_(getActivity());
        // Runs after the beans are set; a null bundle on a fresh start leaves loadedOnce false.
        restoreSavedInstanceState_(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChangedNotifier_.notifyViewChanged(this);
    }

    public static RecordingsFragment_.FragmentBuilder_ builder() {
        return new RecordingsFragment_.FragmentBuilder_();
    }

    @Override
    public void onViewChanged(HasViews hasViews) {
        // A layout without a given id yields null, which is why setup checks the toolbar before
        // using it.
        recyclerView = ((RecyclerView) hasViews.internalFindViewById(R.id.recyclerView));
        toolbar = ((Toolbar) hasViews.internalFindViewById(R.id.toolbar));
        loading = hasViews.internalFindViewById(R.id.loading);
        recorderStatus = hasViews.internalFindViewById(R.id.recorder_status);
        recorderStatusText = ((TextView) hasViews.internalFindViewById(R.id.recorder_status_text));
        View view_logo = hasViews.internalFindViewById(R.id.logo);
        View view_recorder_status_close = hasViews.internalFindViewById(R.id.recorder_status_close);
        if (view_logo!= null) {
            view_logo.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RecordingsFragment_.this.logo();
                }

            }
            );
        }
        // The close control only hides the quota banner; the banner reappears on the next stats
        // event.
        if (view_recorder_status_close!= null) {
            view_recorder_status_close.setOnClickListener(new View.OnClickListener() {


                @Override
                public void onClick(View view) {
                    RecordingsFragment_.this.recorderStatusClose();
                }

            }
            );
        }
        // Runs after every view field and listener is bound, because setup uses them directly.
        setup();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("loadedOnce", loadedOnce);
    }

    private void restoreSavedInstanceState_(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return ;
        }
        // getBoolean returns false when the key is absent.
        loadedOnce = savedInstanceState.getBoolean("loadedOnce");
    }

    public static class FragmentBuilder_
        extends FragmentBuilder<RecordingsFragment_.FragmentBuilder_, RecordingsFragment>
    {


        @Override
        public RecordingsFragment build() {
            // The builder always creates the subclass, so the fields above get filled; its
            // collected arguments are attached.
            RecordingsFragment_ fragment_ = new RecordingsFragment_();
            fragment_.setArguments(args);
            return fragment_;
        }
    }

}
