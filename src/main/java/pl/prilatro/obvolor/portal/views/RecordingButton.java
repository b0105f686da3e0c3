/*
 * Clickable layout that shows whether an EPG programme is being recorded, and starts a recording
 * or asks for confirmation before removing one. State comes from RecordingManager and
 * ProgramDetailsManager. update() recomputes the icon, the progress placeholder and, once details
 * are loaded, the visibility. update() runs when setProgramId is called and on each recording,
 * favourites or program-details event. Events are delivered only while the view is attached, since
 * it registers on the bus in onAttachedToWindow and unregisters in onDetachedFromWindow.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import carbon.animation.AnimUtils;
import carbon.widget.ImageView;
import carbon.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import junit.framework.Assert;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.FavoritesManager;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.managers.RecordingManager;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.utils.EventBus;

@EViewGroup(R.layout.recording_button)
public class RecordingButton extends RelativeLayout implements View.OnClickListener {

    @Bean
    RecordingManager recordingManager;
    @Bean
    protected ProgramDetailsManager programDetailsManager;
    @Bean
    protected EventBus bus;

    @ViewById
    protected ProgressBar favPlaceholder;
    @ViewById
    protected ImageView star;

    /**
     * Stays null until setProgramId is called; update returns early while it is null, and onClick
     * asserts it is set.
     */
    protected Integer epgProgrammeId = null;

    /**
     * Defaults for the recorded and not-recorded icons, which styled attributes can override.
     */
    private int starImageOn = R.drawable.ic_rec_on_36;
    private int starImageOff = R.drawable.ic_rec_36;

    public RecordingButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.RecordingButton, 0, 0);

        if (a != null) {
            // Reads indexes 0 and 1 of the RecordingButton styleable; an attribute that is absent
            // keeps its default.
            starImageOn = a.getResourceId(0, starImageOn);
            starImageOff = a.getResourceId(1, starImageOff);
            a.recycle();
        }
    }

    public Integer getEpgProgrammeId() {
        return epgProgrammeId;
    }

    @AfterViews
    protected void setup() {
        favPlaceholder.setInAnimation(AnimUtils.Style.None);
        favPlaceholder.setOutAnimation(AnimUtils.Style.None);
        setOnClickListener(this);
    }

    private boolean hasProgramDetails() {
        if (epgProgrammeId == null) {
            return false;
        }
        return programDetailsManager.isLoaded(epgProgrammeId);
    }

    protected void update() {
        if (epgProgrammeId == null) {
            return;
        }
        boolean recorded = false;
        // The non-short-circuit | calls all three checks. getRecordingId returns -1 when details
        // are not loaded, so isRemoving is then asked about -1.
        boolean placeholderVisible = recordingManager.isStartingInProgress(epgProgrammeId) | recordingManager.isRemoving(getRecordingId())
                | programDetailsManager.isLoading(epgProgrammeId);
        favPlaceholder.setVisibility(placeholderVisible ? VISIBLE : INVISIBLE);

        // Loaded details decide both the icon and the visibility, hiding the button when neither
        // npvr nor recording is available. Without details, the manager's recording state sets the
        // icon and the visibility is left alone.
        if (hasProgramDetails()) {
            EpgProgram program = getProgramDetails();
            recorded = program.isRecordingAvailable();
            RecordingButton.this.setVisibility(program.isNpvrAvailable() || program.isRecordingAvailable() ? VISIBLE : GONE);
        } else {
            recorded = recordingManager.isRecording(epgProgrammeId);
        }
        if (recorded) {
            star.setImageResource(starImageOn);
        } else {
            star.setImageResource(starImageOff);
        }
    }

    private int getRecordingId() {
        // -1 stands for no known recording while the programme details are not loaded.
        return hasProgramDetails() ? getProgramDetails().getRecording().getId() : -1;
    }

    private EpgProgram getProgramDetails() {
        return programDetailsManager.get(epgProgrammeId);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        bus.register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        bus.unregister(this);
    }

    @Subscribe
    public void onEvent(RecordingManager.RecordingStateChanged event) {
        updateRecStateIfNeeded(event.getId());
    }

    @Subscribe
    public void onEvent(RecordingManager.RemoveStarted event) {
        updateRecStateIfNeeded(event.getId());
    }

    @Subscribe
    public void onEvent(RecordingManager.RecordingRemoved event) {
        updateRecStateIfNeeded(event.getId());
    }

    /**
     * recId is not compared with anything, so an event about any programme refreshes every
     * attached button that has an id.
     */
    private void updateRecStateIfNeeded(int recId) {
        if (epgProgrammeId != null) {
            update();
        }
    }

    @Subscribe
    public void onEvent(FavoritesManager.StateChanged e) {
        // Favourites changes refresh the button without checking which programme changed.
        update();
    }

    @Override
    public void onClick(View v) {
        // junit's Assert throws AssertionFailedError if the button is clicked before setProgramId.
        Assert.assertNotNull(epgProgrammeId);
        // Clicks do nothing until the programme details are loaded.
        if (!hasProgramDetails()) {
            return;
        }
        EpgProgram program = getProgramDetails();

        // An existing recording is removed only after the user confirms; otherwise recording
        // starts immediately.
        if (program.isRecordingAvailable()) {
            new MaterialDialog.Builder(getContext())
                    .content(R.string.rem_rec_question)
                    .positiveText(R.string.ok)
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // Re-reads the details when the user confirms rather than reusing the
                            // program fetched at click time, so the recording id is current.
                            recordingManager.remove(getProgramDetails().getRecording().getId(), epgProgrammeId);
                        }
                    })
                    .neutralText(R.string.cancel)
                    .show();
        } else {
            recordingManager.startRecording(epgProgrammeId);
        }
    }

    public void setProgramId(Integer id, boolean isRecordingAvailable) {
        // The caller's visibility is applied first; update may replace it if details are already
        // loaded.
        this.setVisibility(isRecordingAvailable ? VISIBLE : GONE);
        this.epgProgrammeId = id;
        update();
    }

    @Subscribe
    public void onEvent(ProgramDetailsManager.Changed event) {
        updateRecStateIfNeeded(event.getId());
    }
}
