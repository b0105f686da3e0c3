/*
 * Binds one channel's program schedule into an expandable RecyclerView, framed by a previous-day
 * row and a next-day row. Group positions map onto a ProgramProvider: position 0 is the
 * previous-day button, 1..size are programs at provider index position-1, and size+1 is the
 * next-day button. The provider supplies data, day labels, the channel Epg and on-screen state,
 * and it receives every click. A program row can expand into one detail child, which shows either
 * a live layout with a periodically reloaded channel slide or logo, or a layout with a screenshot,
 * catch-up and reminder controls. Program rows tick their progress bars through self-reposting
 * Runnables on a shared handler, and when a program first becomes current its details are
 * requested from ProgramDetailsManager; once loaded, those details take precedence over the list
 * entry during binding.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import carbon.animation.AnimUtils;
import carbon.widget.ProgressBar;
import carbon.widget.TextView;

import com.daimajia.swipe.SwipeLayout;
import com.google.common.collect.Sets;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractExpandableItemViewHolder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.Set;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.FavoriteButton;
import pl.prilatro.obvolor.portal.views.RecordingButton;

import timber.log.Timber;

@EBean
public class ChannelProgramAdapter extends AbstractExpandableItemAdapter<AbstractExpandableItemViewHolder, ChannelProgramAdapter.ChildViewHolder> {
	
	/**
	 * Delay between reloads of the live slide image, 8000 ms, used only while a current program's
	 * detail is bound and the provider reports it on screen.
	 */
	public static final long SLIDE_REFRESH_DELAY = 1000 * 8; // 8 seconds

    @Bean
    protected EventBus bus;

    @RootContext
    protected Activity activity;

    @Bean
    protected MmLoginManager mmLoginManager;

    @Bean
    protected ProgramDetailsManager programDetailsManager;

    @Bean
    protected ToastUtils toastUtils;
    
    @Bean
    protected CurrentTimeProvider timeProvider;

    @Bean
    RestClient restClient;

    /**
     * Source of every row; getItemType, the counts and all binds read it.
     */
    private ProgramProvider programProvider;

    /**
     * Created with no Looper argument, so it runs callbacks on the constructing thread's Looper.
     * It is shared by imageReloader and by every ParentViewHolder's progress ticks, which is why
     * removeCallbacks with a specific Runnable is used instead of clearing the whole queue.
     */
    final Handler handler = new Handler();
    /**
     * Rebinds everything so the live detail reloads its slide; that rebind posts this Runnable
     * again while the program is still current and on screen, forming an 8-second loop.
     */
    final Runnable imageReloader = new Runnable() {

        @Override
        public void run() {
            try {
                // Any exception from the refresh is swallowed, so a failed tick is simply dropped;
                // the loop resumes only when a later bind posts the Runnable again.
                notifyDataSetChanged();
            } catch (Exception e) {
                //we don't care
            }
        }
    };

    /**
     * Ids of programs that the progress ticks have seen airing. It is shared by all program rows,
     * so a program's details are requested once when it becomes current rather than once per row
     * or per tick.
     */
    final Set<Integer> currentProgramsId = Sets.<Integer>newHashSet();

    /**
     * Adds jitter to each row's tick interval so rows bound together do not all refresh on the
     * same frame.
     */
    private final Random rnd = new Random();

    /**
     * A single static formatter shared by all instances; it produces 24-hour text such as 14:05
     * for the row time.
     */
    @SuppressLint("SimpleDateFormat")
    static final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    
    public void setProgramProvider(ProgramProvider programProvider) {
        this.programProvider = programProvider;
    }

    /**
     * Defaults to false, in which case getChildCount reports no children and no row can show its
     * detail.
     */
    private boolean expandable;
    
    public void setExpandable(boolean expandable) {
        this.expandable = expandable;
    }

    @AfterInject
    protected void setup() {
        // Ids are derived from positions (see getGroupId and getChildId), so they are stable only
        // while the provider's list does not change under the same positions.
        setHasStableIds(true);
    }

    @Override
    public int getGroupCount() {
        // While the provider loads, the list is empty, and even the day buttons are hidden.
        if (programProvider.isLoading()) {
            return 0;
        }
        // Two extra rows surround the programs; for example, with 3 programs this returns 5: 0
        // previous, 1 to 3 programs, 4 next.
        return programProvider.size() + 2;
    }

    @Override
    public int getChildCount(int groupPosition) {
        if (!expandable) {
            return 0;
        }
        // Only program rows carry a child, the single detail view; the button rows can never
        // expand.
        switch (getItemType(groupPosition)) {
            case Program:
                return 1;
            case NextButton:
            	return 0;
            case PrevButton:
            	return 0;
            default:
                return 0;
        }
    }

    @Override
    public long getGroupId(int position) {
        // The group id is the position itself, e.g. group 3 has id 3.
        return position;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Spaces child ids by 100000 per group so they stay distinct from other groups' children;
        // group 3, child 0 gives 300000.
        return groupPosition * 100000L + childPosition;
    }

    @Override
    public int getGroupItemViewType(int position) {
    	ItemType itemType = getItemType(position);
    	// The enum ordinal doubles as the view type, so Program is 0, NextButton 1 and PrevButton
    	// 2; onCreateGroupViewHolder and onBindGroupViewHolder turn it back through
    	// ItemType.values(), and reordering the constants changes the view types.
    	return itemType.ordinal();
    }

    @Override
    public int getChildItemViewType(int groupPosition, int childPosition) {
    	// All children share the one detail layout.
    	return 0;
    }

    @Override
    public AbstractExpandableItemViewHolder onCreateGroupViewHolder(ViewGroup parent, int ordinal) {
    	// The ordinal is the one produced by getGroupItemViewType.
    	switch (ItemType.values()[ordinal]) {
	        case Program:
	        	return new ParentViewHolder(LayoutInflater
	                    .from(parent.getContext())
	                    .inflate(R.layout.channel_program_item, parent, false));
	        // Both day buttons use the same layout and holder class; onBindGroupViewHolder sets
	        // the arrow and direction.
	        case NextButton:
	        case PrevButton:
	        	return new NextButtonViewHolder(LayoutInflater
	                    .from(parent.getContext())
	                    .inflate(R.layout.channel_program_next, parent, false));
	    	default:
	    		throw new RuntimeException("unsupported item type (ordinal " + ordinal + ")");
    	}
    }

    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
    	// The holder class is static, so it gets the provider through its constructor rather than
    	// from this adapter.
    	return new ChildViewHolder(LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.program_expanded, parent, false), programProvider);
    }

    @Override
    public void onBindGroupViewHolder(AbstractExpandableItemViewHolder vholder, int groupPosition, int ordinal) {
    	switch (ItemType.values()[ordinal]) {
	        case Program:
	            ParentViewHolder holder = (ParentViewHolder) vholder;
	            // Subtracts one because group 0 is the previous-day button; group 1 maps to
	            // provider index 0.
	            final EpgProgram epgProgram = programProvider.getProgram(groupPosition - 1);
	            holder.setEpgProgram(epgProgram);
	
	            holder.title.setText(epgProgram.getTitle());
	            holder.time.setText(formatTime(epgProgram.getSince()));
	
	            // Times are held as doubles so that the fraction in updateProgress divides without
	            // integer truncation.
	            double since = epgProgram.getSince().getTime();
	            double till = epgProgram.getTill().getTime();
	            double currentTime = timeProvider.currentTimeMillis();
	
	            // Needs the setEpgProgram call above to run first, since updateProgress reads the
	            // holder's program; it also starts that row's periodic ticks.
	            holder.updateProgress();
	
	            int expandStateFlags = holder.getExpandStateFlags();
	            // A program is past only once its end is strictly before now; at the exact end
	            // millisecond it still counts as current.
	            boolean past = till < currentTime;
	            boolean current = since <= currentTime && till >= currentTime;
	            // bit 4 of the expand state flags marks an expanded group
	            boolean expanded = (expandStateFlags & 4) != 0;
	            // Expanded rows use the light styling, allow up to five title lines and hide the
	            // small catch-up and record indicators, which the detail view replaces.
	            if (expanded) {
	                holder.progress.setTint(activity.getResources().getColor(R.color.program_row_progress_expanded));
	                holder.progress.setBackgroundColor(activity.getResources().getColor(R.color.program_row_progress_bkg_expanded));
	                holder.catchupAvail.setVisibility(View.INVISIBLE);
	                holder.recordAvail.setVisibility(View.INVISIBLE);
	                holder.title.setMaxLines(5);
	            } else {
	                holder.progress.setTint(activity.getResources().getColor(R.color.program_row_progress));
	                holder.progress.setBackgroundColor(activity.getResources().getColor(R.color.program_row_progress_bkg));
	                holder.catchupAvail.setVisibility(epgProgram.isCatchupAvailable() ? View.VISIBLE : View.INVISIBLE);
	                // Recording availability prefers loaded details over the list entry; see
	                // isRecordingAvailable.
	                holder.recordAvail.setVisibility(isRecordingAvailable(epgProgram) ? View.VISIBLE : View.INVISIBLE);
	                holder.title.setMaxLines(1);
	            }
	            holder.progress.setSelected(expanded);
	            holder.topLayer.setBackgroundResource(expanded ? R.drawable.light_bkg : R.drawable.dark_bkg);
	            // The time colour has three cases: the expanded colour first, then a past or
	            // not-past colour for collapsed rows.
	            holder.time.setTextColor(activity.getResources().getColor(expanded ? R.color.program_row_time_expanded : (past ? R.color.program_row_time_past : R.color.program_row_time_not_past)));
	            holder.title.setTextColor(activity.getResources().getColor(expanded ? R.color.program_row_title_expanded : R.color.program_row_title));
	            // The progress bar is visible only for the program airing now; other rows collapse
	            // it to GONE.
	            holder.progress.setVisibility(current ? View.VISIBLE : View.GONE);
	            holder.itemView.setClickable(true);
	            holder.favoriteButton.setProductId(epgProgram.getId());
	            // Programs that cannot be recorded bind the button with a null id and false.
	            if (epgProgram.canRecord()) {
	            	holder.record.setProgramId(epgProgram.getId(), epgProgram.canRecord());
	            } else {
	            	holder.record.setProgramId(null, false);
	            }
	            break;
	            
	        case PrevButton: {
	        	NextButtonViewHolder nextHolder = (NextButtonViewHolder)vholder;
	        	// TextUtils.isEmpty treats both null and "" as empty, and either hides the whole
	        	// tappable area, so there is no previous day to move to.
	        	if (TextUtils.isEmpty(programProvider.getPrevDayLabel())) {
	        		nextHolder.clickable.setVisibility(View.GONE);
	        	} else {
	    	        nextHolder.clickable.setVisibility(View.VISIBLE);
	    	        nextHolder.left.setVisibility(View.VISIBLE);
	    	        nextHolder.right.setVisibility(View.INVISIBLE);
	    	        // The direction flag is read by NextButtonViewHolder.onClick; it stays
	    	        // unchanged when the label is empty, but the tappable view is GONE then, so it
	    	        // cannot be clicked.
	    	        nextHolder.next = false;
	    	        nextHolder.title.setText(programProvider.getPrevDayLabel());
	        	}
	            break;
	        }
	            
	        case NextButton: {
	        	NextButtonViewHolder nextHolder = (NextButtonViewHolder)vholder;
	        	if (TextUtils.isEmpty(programProvider.getNextDayLabel())) {
	        		nextHolder.clickable.setVisibility(View.GONE);
	        	} else {
	    	        nextHolder.clickable.setVisibility(View.VISIBLE);
	    	        nextHolder.left.setVisibility(View.INVISIBLE);
	    	        nextHolder.right.setVisibility(View.VISIBLE);
	    	        nextHolder.next = true;
	    	        nextHolder.title.setText(programProvider.getNextDayLabel());
	        	}
	            break;
	        }
    	}
    }

    /**
     * Holder for both day buttons. The clickable child, not the whole row, receives taps, so
     * hiding that child disables navigation.
     */
    public class NextButtonViewHolder extends AbstractExpandableItemViewHolder implements View.OnClickListener {

        private final TextView title;
		private final View clickable;
		private final View left;
		private final View right;
        boolean next;

        public NextButtonViewHolder(View v) {
            super(v);
            title = (TextView) v.findViewById(R.id.title);
            clickable = v.findViewById(R.id.clickable);
            clickable.setOnClickListener(this);
            left = v.findViewById(R.id.left);
            right = v.findViewById(R.id.right);
        }

        @Override
        public void onClick(View v) {
        	// Forwards the tap to the provider, which is expected to load the other day and
        	// refresh this adapter.
        	if (next) {
        		programProvider.showNextDay();
        	} else {
        		programProvider.showPrevDay();
        	}
        }

    }
    
    /**
     * Loaded details from ProgramDetailsManager win over the flag on the list entry; the list
     * entry is used only until those details arrive.
     */
    private boolean isRecordingAvailable(EpgProgram epgProgram) {
        if (programDetailsManager.isLoaded(epgProgram.getId())) {
            return programDetailsManager.get(epgProgram.getId()).isRecordingAvailable();
        }
        return epgProgram.isRecordingAvailable();
    }


    @Override
    public void onBindChildViewHolder(ChildViewHolder vholder, int groupPosition, final int childPosition, int viewType) {
        // Provider index is the group position minus one, the same mapping as the group bind.
        final EpgProgram epgProgram = programProvider.getProgram(groupPosition - 1);

        // Details fetched after the program became current replace the list entry when available,
        // and the holder keeps that richer object for its click callbacks.
        final EpgProgram loadedEpgProgram = programDetailsManager.isLoaded(epgProgram.getId()) ? programDetailsManager.get(epgProgram.getId()) : epgProgram;
        vholder.setEpgProgram(loadedEpgProgram);

        double since = loadedEpgProgram.getSince().getTime();
        double till = loadedEpgProgram.getTill().getTime();
        final double currentTime = timeProvider.currentTimeMillis();

        // Both ends are inclusive; for a program from 10:00 to 11:00, both 10:00 and 11:00 count
        // as current.
        boolean current = since <= currentTime && till >= currentTime;

        final Epg epg = programProvider.getEpg();

        boolean past = till < currentTime;

        // The detail has two sibling layouts, and exactly one is visible: current shows the live
        // image and play button, the other shows a screenshot, catch-up and reminder controls.
        if (current) {
            vholder.current.setVisibility(View.VISIBLE);
            vholder.notCurrent.setVisibility(View.GONE);

            if (TextUtils.isEmpty(loadedEpgProgram.getDescription())) {
                vholder.currentDescription.setVisibility(View.GONE);
            } else {
                vholder.currentDescription.setVisibility(View.VISIBLE);
                vholder.currentDescription.setText(loadedEpgProgram.getDescription());
            }
            vholder.currentInfo.setText(ToStringHelper.formatSinceTillTime(loadedEpgProgram.getSince(), loadedEpgProgram.getTill()));

            vholder.favoriteCurrent.setProductId(loadedEpgProgram.getId());
            vholder.currentRecord.setProgramId(loadedEpgProgram.getId(), loadedEpgProgram.canRecord() || loadedEpgProgram.isRecordingAvailable());

            // Clears any pending reload before possibly posting a new one, so at most one
            // imageReloader waits on the handler no matter how often this binds.
            handler.removeCallbacks(imageReloader);

            String url;
            if (epg.hasSlides()) {
                url = epg.getFirstSlide();
                Timber.i("slide to refresh: " + epg.getId() + " " + epg.getTitle() + " -> " + url);
                // The reload loop is armed only while the provider says the list is on screen, so
                // an off-screen list stops cycling after its last pending tick.
                if (programProvider.isCurrentlyOnScreen()) {
                    handler.postDelayed(imageReloader, SLIDE_REFRESH_DELAY);
                } else {
                    Timber.i("slide to refresh: " + epg.getId() + " " + epg.getTitle() + " -> not on screen");
                }
            } else {
                url = epg.getLogo();
                Timber.i("no slide to refresh: " + epg.getId() + " " + epg.getTitle());
            }

            // Appending the current time makes every request URL unique, so each rebind fetches a
            // fresh image instead of reusing one cached under an earlier URL.
            final String imageUrl = fixUrlProportions(url) + "?" + timeProvider.currentTimeMillis();

            Timber.i("LOAD IMAGE: " + imageUrl);

            // The tablet path first lets the play layer wrap its content and turns on
            // adjustViewBounds, so the layer's height follows the loaded image; the phone path
            // keeps the layout's own size.
            if (programProvider.isTablet()) {
                log("Load for tablet");

                ViewGroup.LayoutParams position = vholder.currentPlayLayer.getLayoutParams();
                position.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                vholder.currentPlayLayer.setLayoutParams(position);

                vholder.getImage().setAdjustViewBounds(true);
                // Loads get high priority while the list is on screen and low priority otherwise;
                // the spinner is hidden on success and on error alike, so it never stays visible
                // after a failed load.
                Picasso.with(activity)
                        .load(ImageLoaderBridge.fixUrl(imageUrl))
                        .noFade()
                        .fit().centerInside()
                        .priority(programProvider.isCurrentlyOnScreen() ? Picasso.Priority.HIGH : Picasso.Priority.LOW)
                        .noPlaceholder()
                        .into(vholder.getImage(), new Callback() {
                            @Override
                            public void onSuccess() {
                                Timber.i("LOAD IMAGE DONE: " + imageUrl);
                                vholder.placeholder.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                vholder.placeholder.setVisibility(View.GONE);
                            }
                        });
            } else {
                log("Load for phone");

                Picasso.with(activity)
                    .load(ImageLoaderBridge.fixUrl(imageUrl))
                    .noFade()
                    .fit().centerInside()
                    .priority(programProvider.isCurrentlyOnScreen() ? Picasso.Priority.HIGH : Picasso.Priority.LOW)
                    .noPlaceholder()
                    .into(vholder.getImage(), new Callback() {
                        @Override
                        public void onSuccess() {
                            Timber.i("LOAD IMAGE DONE: " + imageUrl);
                            vholder.placeholder.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            vholder.placeholder.setVisibility(View.GONE);
                        }
                    });
            }

            // The play button needs both a logged-in user and a paid channel; otherwise it is
            // GONE.
            vholder.play.setVisibility(mmLoginManager.isLoggedIn() && epg.isPaid() ? View.VISIBLE : View.GONE);

        } else {
            vholder.current.setVisibility(View.GONE);
            vholder.notCurrent.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(loadedEpgProgram.getDescription())) {
                vholder.notCurrentDescription.setVisibility(View.GONE);
            } else {
                vholder.notCurrentDescription.setVisibility(View.VISIBLE);
                vholder.notCurrentDescription.setText(loadedEpgProgram.getDescription());
            }

            vholder.notCurrentInfo.setText(ToStringHelper.formatSinceTillTime(loadedEpgProgram.getSince(), loadedEpgProgram.getTill()));
            vholder.favoriteNotCurrent.setProductId(loadedEpgProgram.getId());
            vholder.notCurrentRecord.setProgramId(loadedEpgProgram.getId(),
            		loadedEpgProgram.canRecord()
            		|| loadedEpgProgram.isRecordingAvailable());

            // Catch-up is offered only when the loaded program reports it.
            vholder.catchupPlay.setVisibility(loadedEpgProgram.isCatchupAvailable() ? View.VISIBLE : View.GONE);
            
            // The reminder button is hidden for programs that have already ended and for ones
            // marked unavailable; only upcoming, available programs keep it.
            vholder.timer.setVisibility(past || !loadedEpgProgram.isAvailable() ? View.GONE : View.VISIBLE);

            String url = loadedEpgProgram.getFirstScreenshot();
            // Without a screenshot the image is cleared and removed, while the spinner goes
            // INVISIBLE rather than GONE, so it still takes up layout space.
            if (TextUtils.isEmpty(url)) {
                vholder.notCurrentImage.setImageDrawable(null);
                vholder.notCurrentImage.setVisibility(View.GONE);
                vholder.notCurrentPlaceholder.setVisibility(View.INVISIBLE);
            } else {
                vholder.notCurrentImage.setVisibility(View.VISIBLE);
                vholder.notCurrentPlaceholder.setVisibility(View.VISIBLE);
                // Clears any drawable left from a recycled binding before the new load, so the
                // previous program's screenshot does not show while this one loads.
                vholder.notCurrentImage.setImageDrawable(null);
                Picasso.with(activity)
                        .load(ImageLoaderBridge.fixUrl(url))
                        .noFade()
                        .fit().centerInside()
                        .noPlaceholder()
                        .into(vholder.getNotCurrentImage(), new Callback() {
                            @Override
                            public void onSuccess() {
                                Timber.i("LOAD IMAGE DONE: " + url);
                                vholder.notCurrentPlaceholder.setVisibility(View.GONE);
                            }

                            @Override
                            public void onError() {
                                vholder.notCurrentPlaceholder.setVisibility(View.GONE);
                            }
                        });
            }
        }
    }

    @Override
    public boolean onCheckCanExpandOrCollapseGroup(AbstractExpandableItemViewHolder holder, int groupPosition, int x, int y, boolean expand) {
    	// Only program rows respond to expand or collapse gestures; the day buttons never do.
    	switch (getItemType(groupPosition)) {
    	case Program:
            return true;
    	default:
    		return false;
    	}
    }
    
    /**
     * Maps a group position to its row kind; with 3 programs, 0 is PrevButton, 1 to 3 are Program,
     * 4 is NextButton, and 5 or any negative position throws.
     */
    public ItemType getItemType(int position) {
        if (position == 0) {
        	return ItemType.PrevButton;
        } else if (position <= programProvider.size()) {
        	return ItemType.Program;
        } else if (position == programProvider.size() + 1) {
        	return ItemType.NextButton;
        } else {
        	throw new RuntimeException("no view type for position " + position + ", channels " + programProvider.size());
        }
    }
    
    
	/**
	 * Constant order fixes the view-type numbers returned by getGroupItemViewType.
	 */
	public enum ItemType {
		Program, NextButton, PrevButton;
	}

    /**
     * Callbacks supplied by the screen hosting the list: data access, on-screen state, day
     * navigation, and click handlers that receive the program bound to the tapped row.
     */
    public interface ProgramProvider {
        /**
         * Takes a zero-based provider index, not a group position.
         */
        EpgProgram getProgram(int position);

        int size();

        void play(EpgProgram epgProgram);

        void catchupClicked(EpgProgram program);

        void reminderClicked(EpgProgram program);

        void shareClicked(EpgProgram program);

        void contact(EpgProgram program);

        void programClicked(EpgProgram epgProgram);

        boolean isTablet();

        boolean isSelected(int position);

        Epg getEpg();

        /**
         * Gates the per-row progress ticks in startUpdatingProgress.
         */
        boolean isViewOnScreen();

        /**
         * Gates the slide reload loop and selects the image request priority in
         * onBindChildViewHolder.
         */
        boolean isCurrentlyOnScreen();

		boolean isLoading();

		String getPrevDayLabel();

		String getNextDayLabel();

		void showPrevDay();

		void showNextDay();
    }

    /**
     * Holder for the expanded detail of one program. The current and non-current layouts reuse the
     * same child ids, so each child is looked up inside its own container rather than from the
     * root.
     */
    public static class ChildViewHolder extends AbstractExpandableItemViewHolder implements View.OnClickListener {

        private final ProgramProvider programProvider;
        private final View current;
        private final ImageView image;
        private final ProgressBar placeholder;
        private final TextView currentInfo;
        private final TextView currentDescription;

        private final View notCurrent;
        private final TextView notCurrentInfo;
        private final TextView notCurrentDescription;

        private final ImageView notCurrentImage;
        private final ProgressBar notCurrentPlaceholder;

        private final View play;

        private final View catchupPlay;

        private final View timer;

        private final ProgressBar progress;
        
        private final View currentShare;
        
        private final View notCurrentShare;
        
        private final View currentPlayLayer;
        
        private final View notCurrentPlayLayer;

        private final RecordingButton currentRecord;
        
        private final RecordingButton notCurrentRecord;
        
        FavoriteButton favoriteCurrent;
        FavoriteButton favoriteNotCurrent;

        /**
         * Set on each bind from onBindChildViewHolder; every click callback passes this value, so
         * a click reports the program bound most recently.
         */
        private EpgProgram epgProgram;

        public FavoriteButton getFavoriteCurrent() {
            return favoriteCurrent;
        }

        public FavoriteButton getFavoriteNotCurrent() {
            return favoriteNotCurrent;
        }

        public TextView getCurrentDescription() {
            return currentDescription;
        }

        public TextView getCurrentInfo() {
            return currentInfo;
        }

        public View getCurrent() {
            return current;
        }

        public ProgressBar getProgress() {
            return progress;
        }

        public View getPlay() {
            return play;
        }

        public View getCatchupPlay() {
			return catchupPlay;
		}

		public View getTimer() {
			return timer;
		}

        public View getNotCurrent() {
            return notCurrent;
        }

        public TextView getNotCurrentInfo() {
            return notCurrentInfo;
        }

        public TextView getNotCurrentDescription() {
            return notCurrentDescription;
        }

        public ProgramProvider getProgramProvider() {
            return programProvider;
        }

        public ImageView getImage() {
            return image;
        }

        public ImageView getNotCurrentImage() {
            return notCurrentImage;
        }

        public ProgressBar getNotCurrentPlaceholder() {
            return notCurrentPlaceholder;
        }

        public ProgressBar getPlaceholder() {
            return placeholder;
        }
        
        public View getCurrentShare(){
        	return currentShare;
        }
        
        public View getNotCurrentShare(){
        	return notCurrentShare;
        }

        public RecordingButton getCurrentRecord(){
        	return currentRecord;
        }
        
        public RecordingButton getNotCurrentRecord(){
        	return notCurrentRecord;
        }

        public View getCurrentPlayLayer(){
        	return currentPlayLayer;
        }

        public View getNotCurrentPlayLayer(){
        	return notCurrentPlayLayer;
        }

        public void setEpgProgram(EpgProgram epgProgram) {
            this.epgProgram = epgProgram;
        }

        public EpgProgram getEpgProgram() {
            return epgProgram;
        }

        public ChildViewHolder(View v, ProgramProvider programProvider) {
            super(v);
            this.programProvider = programProvider;
            notCurrent = v.findViewById(R.id.not_current);
            notCurrentInfo = (TextView) notCurrent.findViewById(R.id.info);
            notCurrentDescription = (TextView) notCurrent.findViewById(R.id.description);
            timer = notCurrent.findViewById(R.id.timer);
            // The same holder listens to every action view, and onClick tells them apart by view
            // id.
            timer.setOnClickListener(this);

            current = v.findViewById(R.id.current);
            currentInfo = (TextView) current.findViewById(R.id.info);

            currentDescription = (TextView) current.findViewById(R.id.description);

            image = (ImageView) current.findViewById(R.id.image);
            placeholder = (ProgressBar) current.findViewById(R.id.placeholder);
            
            play = current.findViewById(R.id.play);
            play.setOnClickListener(this);
            
            currentRecord = (RecordingButton) current.findViewById(R.id.record);
            notCurrentRecord = (RecordingButton) notCurrent.findViewById(R.id.record);
        
            current.findViewById(R.id.share).setOnClickListener(this);

            progress = (ProgressBar) v.findViewById(R.id.progress);


            favoriteCurrent = (FavoriteButton) current.findViewById(R.id.favorite);
            favoriteNotCurrent = (FavoriteButton) notCurrent.findViewById(R.id.favorite);

            currentShare = current.findViewById(R.id.share);
            currentShare.setOnClickListener(this);
            
            notCurrentShare = notCurrent.findViewById(R.id.share);
            notCurrentShare.setOnClickListener(this);
            
            catchupPlay = notCurrent.findViewById(R.id.catchupPlay);
            catchupPlay.setOnClickListener(this);

            notCurrentImage = (ImageView) notCurrent.findViewById(R.id.image);
            notCurrentPlaceholder = (ProgressBar) notCurrent.findViewById(R.id.placeholder);
            
            currentPlayLayer = current.findViewById(R.id.playLayer);
            notCurrentPlayLayer = notCurrent.findViewById(R.id.playLayer);

            current.findViewById(R.id.contact).setOnClickListener(this);
            notCurrent.findViewById(R.id.contact).setOnClickListener(this);

        }

        @Override
        public void onClick(View v) {
            // Both share views have the id R.id.share, and both contact views have R.id.contact,
            // so each pair is covered by one case whichever layout is visible; ids with no case
            // are ignored.
            switch (v.getId()) {
                case R.id.play:
                    programProvider.play(epgProgram);
                    break;
                case R.id.catchupPlay:
                    programProvider.catchupClicked(epgProgram);
                    break;
                case R.id.timer:
                	programProvider.reminderClicked(epgProgram);
                    break;
                case R.id.share:
                    programProvider.shareClicked(epgProgram);
                    break;
                case R.id.contact:
                    programProvider.contact(epgProgram);
                    break;
            }
        }
    }

    private void log(String msg) {
        Timber.i("CHANPA " + msg);
    }

    /**
     * Shows a dev toast and asks the details manager to load full details; once they are loaded,
     * binding prefers them over the list entry.
     */
    private void notifyUpdateRequired(int id) {
        toastUtils.dev("update required " + id);
        programDetailsManager.loadDetails(id);
    }

    /**
     * Inner class, so it uses the adapter's handler, bus, clock, random source and shared id set.
     * It also acts as its own Runnable: run calls updateProgress, which posts the holder again,
     * producing a refresh loop that ends when the list leaves the screen, the holder loses its
     * adapter position, or the activity pauses.
     */
    public class ParentViewHolder extends AbstractExpandableItemViewHolder implements View.OnClickListener, Runnable {

        private View topLayer;
        private TextView time;
        private ProgressBar progress;
        private TextView title;
        private EpgProgram epgProgram;
        private SwipeLayout swipeLayout;
        private FavoriteButton favoriteButton;
        private RecordingButton record;
		private View catchupAvail;
		private View recordAvail;

        public View getTopLayer() {
            return topLayer;
        }

        public ProgressBar getProgress() {
            return progress;
        }

        public TextView getTitle() {
            return title;
        }

        public TextView getTime() {
            return time;
        }

        public SwipeLayout getSwipeLayout() {
            return swipeLayout;
        }

        public FavoriteButton getFavoriteButton() {
            return favoriteButton;
        }

        public RecordingButton getRecord() {
            return record;
        }

		public View getCatchupAvail() {
			return catchupAvail;
		}

		public View getRecordAvail() {
			return recordAvail;
		}
		
        public void setEpgProgram(EpgProgram epgProgram) {
            this.epgProgram = epgProgram;
        }

        public EpgProgram getEpgProgram() {
            return epgProgram;
        }

        public ParentViewHolder(View v) {
            super(v);

            // Receives MainActivity.OnPause while its view is attached, so pending progress
            // updates stop when the activity pauses.
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    bus.register(ParentViewHolder.this);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    bus.unregister(ParentViewHolder.this);
                }
            });

            topLayer = v.findViewById(R.id.topLayer);
            time = (TextView) v.findViewById(R.id.time);
            progress = (ProgressBar) v.findViewById(R.id.progress);
            title = (TextView) v.findViewById(R.id.title);
            // With no out-animation, setting the bar to GONE for non-current rows takes effect at
            // once instead of animating.
            progress.setOutAnimation(AnimUtils.Style.None);

            swipeLayout = (SwipeLayout) v.findViewById(R.id.swipeLayout);
            favoriteButton = (FavoriteButton) v.findViewById(R.id.leftButton);
            record = (RecordingButton) v.findViewById(R.id.record);
            catchupAvail = v.findViewById(R.id.catchupAvail);
            recordAvail = v.findViewById(R.id.recordAvail);

            // Swiping is disabled in both directions.
            swipeLayout.setLeftSwipeEnabled(false);
            swipeLayout.setRightSwipeEnabled(false);
        }

        @Override
        public void onClick(View v) {
            programProvider.programClicked(getEpgProgram());
        }

        @Subscribe
        public void onEvent(MainActivity.OnPause event) {
            stopUpdatingProgress();
        }

        @Override
        public void run() {
            updateProgress();
        }

        void stopUpdatingProgress() {
            handler.removeCallbacks(this);
        }
        
        /**
         * A tick is posted only while the provider reports the view on screen and the holder is
         * still bound to a position, so detached or off-screen rows let the loop end.
         */
        private void startUpdatingProgress() {
        	if (!programProvider.isViewOnScreen()) return;
            // NO_POSITION: holder is not bound to an adapter position
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
            // Removes this holder's earlier tick first, so repeated binds leave at most one
            // pending tick per row.
            stopUpdatingProgress();
            // nextInt(500) gives 0 to 499, so the next tick comes 1700 to 2199 ms later.
            handler.postDelayed(this, rnd.nextInt(500) + 1700);
        }
        
        public void updateProgress() {
            double since = epgProgram.getSince().getTime();
            double till = epgProgram.getTill().getTime();
            double currentTime = timeProvider.currentTimeMillis();

            // Elapsed share of the program: from 10:00 to 11:00, at 10:15 it is 900000 / 3600000 =
            // 0.25. A zero-length program yields NaN or an infinity here.
            float progress = (float) ((currentTime - since) / (till - since));
            // Values outside 0 to 1, as for future or past programs, and NaN all fail this check,
            // so the bar keeps its previous value.
            if (progress >= 0 && progress <= 1.0f) {
                this.progress.setProgress(progress);
            }

            boolean currentProgram = since <= currentTime && till >= currentTime;
            if (currentProgram) {
                // Only the first tick that sees a program as current requests its details; the
                // shared set stops other rows or later ticks from repeating the request.
                if (!currentProgramsId.contains(epgProgram.getId())) {
                    currentProgramsId.add(epgProgram.getId());
                    notifyUpdateRequired(epgProgram.getId());
                }
            } else {
                // Dropping the id once the program is no longer current means that, if the clock
                // later puts it back in range, it will request details again.
                currentProgramsId.remove(epgProgram.getId());
            }

            // Always runs after an update, so each tick schedules the next one, subject to the
            // checks in startUpdatingProgress.
            startUpdatingProgress();
        }

    }

    private String formatTime(Date date) {
        // Uses the shared static formatter, so its pattern and the default time zone apply to
        // every row.
        return dateFormat.format(date);
    }

    /**
     * Returns the URL as given; the caller appends the time query string after this.
     */
    public static String fixUrlProportions(String url) {
        return url;
    }

	public int getCurrentPosition() {
        // Scans the provider's list in order and returns the zero-based provider index, not a
        // group position; the matching group is that index plus one.
        double currentTimeMillis = timeProvider.currentTimeMillis();

        for (int i = 0; i < programProvider.size(); i++) {
            EpgProgram program = programProvider.getProgram(i);
            double since = program.getSince().getTime();
            double till = program.getTill().getTime();
            // With both ends inclusive, a moment that is both one program's end and the next
            // program's start matches the earlier program, since the scan finds it first.
            boolean current = since <= currentTimeMillis && till >= currentTimeMillis;
            if (current) {
                return i;
            }
        }

        // Returned when the list is empty or when no program covers the current time.
        return -1;
	}

}
