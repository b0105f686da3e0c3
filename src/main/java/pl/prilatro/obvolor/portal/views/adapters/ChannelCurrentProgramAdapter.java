/*
 * Lists TV channels with the program airing now, how far it has progressed, and the next two
 * programs, all read through ChannelProvider, which also handles clicks and reloads. Each row is
 * swipeable and holds favorite and recording buttons. Starting to open a row posts CloseOther on
 * the event bus so other attached rows close, and loads program details if they are missing.
 * Holders listen on the bus only while attached, refresh the progress bar on a timer posted to a
 * shared Handler, and stop that timer on MainActivity.OnPause. If a bind returns a program the
 * holder has already seen end, the adapter asks the provider to reload.
 */
package pl.prilatro.obvolor.portal.views.adapters;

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
import com.google.common.base.Joiner;

import java.util.Date;
import java.util.Random;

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
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.FavoriteButton;
import pl.prilatro.obvolor.portal.views.RatingView;
import pl.prilatro.obvolor.portal.views.RecordingButton;

import timber.log.Timber;

@EBean
public class ChannelCurrentProgramAdapter extends RecyclerView.Adapter<ChannelCurrentProgramAdapter.ViewHolder> {
	
	/**
	 * Required source of channels and programs; binding, counting and clicks all call it without a
	 * null check.
	 */
	private ChannelProvider channelProvider;
	/**
	 * One Handler is shared by all holders, and each holder posts itself as the Runnable, so
	 * removeCallbacks(this) cancels only that holder's tick. new Handler() binds to the
	 * constructing thread's Looper, so the adapter must be built on a thread that has one.
	 */
	private final Handler handler = new Handler();
	/**
	 * Adds jitter to the refresh delays so that holders do not all redraw at the same moment.
	 */
	private final Random rnd = new Random();
	@Bean protected CurrentTimeProvider timeProvider;
	@Bean protected EventBus bus;
	@Bean protected ToastUtils toastUtils;
	@Bean protected ProgramDetailsManager programDetailsManager;
	@Bean protected Strings strings;
	@RootContext protected Activity activity;
	@Bean protected MmLoginManager loginManager;

	public void setChannelProvider(ChannelProvider channelProvider) {
		this.channelProvider = channelProvider;
	}

	/**
	 * Shows a developer toast and asks the provider to reload when binding detects stale program
	 * data.
	 */
	private void notifyUpdateRequired() {
		toastUtils.dev("update required");
		channelProvider.reloadEasy();
	}

	private void log(String msg) {
		Timber.i("CCPA", msg);
	}
	
	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.channel_current_program, parent, false);
		return new ViewHolder(view);
	}

	@Override public void onBindViewHolder(ViewHolder holder, int position) {
		Epg channel = channelProvider.get(position);
		holder.setChannel(channel);
		// A recycled holder may still show the previous channel's spinner and rating, so both are
		// reset before anything else.
		holder.showPlaceholder();
		holder.hideRating();
		// With no logo, the image is hidden and the placeholder is removed at once, since no load
		// callback will run to hide it.
		if (TextUtils.isEmpty(channel.getLogo())) {
			holder.getImage().setVisibility(View.INVISIBLE);
			holder.hidePlaceholder();
		} else {
			holder.getImage().setVisibility(View.VISIBLE);
			ImageLoaderBridge.get().load(holder.getImage(), channel.getLogo(), ImageLoaderBridge.Options.CENTER_INSIDE, new ImageLoaderBridge.ImageLoadedCallback() {
				@Override
				public void onSuccess() {
					holder.hidePlaceholder();
				}

				@Override
				public void onError() {
					onSuccess();
				}
			});
		}
		EpgProgram program = channelProvider.getCurrentProgram(channel.getId());
		if (program != null) {
			holder.programId = program.getId();
			// updateProgress sets lastSince once this holder sees its current program pass its end
			// time. If a bind returns a program with the same start, the provider still reports
			// that ended program as current, so a reload is requested. Example: a 20:00–21:00
			// program seen at 21:01 stores 20:00, and getting the 20:00 program again on the next
			// bind triggers notifyUpdateRequired.
			if (holder.lastSince != null && holder.lastSince.equals(program.getSince())) {
				notifyUpdateRequired();
			}
			// Details fetched through programDetailsManager, which are loaded when a row is swiped
			// open, replace the provider's entry for the title, genres and recording state.
			if (programDetailsManager.isLoaded(holder.programId)) {
				program = programDetailsManager.get(holder.programId);
			}
			holder.title.setText(program.getTitle());
			// The description is the genres followed by the since–till time, joined with a space;
			// skipNulls leaves out whichever of the two is null.
			holder.description.setText(Joiner.on(" ").skipNulls().join(program.getGenres(), ToStringHelper.formatSinceTillTime(program.getSince(), program.getTill())));
			holder.favoriteButton.setProductId(channel.getId(), channel.isFavorite());
			holder.updateRecord(program);
			configureProgram(holder.title2nd, channelProvider.get2ndProgram(channel.getId()));
			configureProgram(holder.title3rd, channelProvider.get3rdProgram(channel.getId()));
		} else {
			holder.programId = null;
			holder.title.setText(R.string.no_program);
			holder.title2nd.setVisibility(View.GONE);
			holder.title3rd.setVisibility(View.GONE);
			holder.description.setText("");
			holder.favoriteButton.setProductId(channel.getId(), channel.isFavorite());
			holder.swipeLayout.setRightSwipeEnabled(false);
		}
		// Runs for both branches: it draws the progress bar and schedules the next tick, or hides
		// the bar when there is no program.
		holder.updateProgress();
	}

	/**
	 * Posted when a row starts opening. It carries the opening row's channel id, which every
	 * holder compares with its own.
	 */
	private class CloseOther {

		private final int channelId;

		public CloseOther(int channelId) {
			this.channelId = channelId;
		}

		public int getChannelId() {
			return channelId;
		}

	}

	/**
	 * Shows the start time followed by the title of an upcoming program, or removes the line when
	 * the provider has none.
	 */
	private void configureProgram(TextView view, EpgProgram program) {
		if (program == null) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
			view.setText(Joiner.on(" ").skipNulls().join(strings.formatTime(program.getSince()), program.getTitle()));
		}
	}

	@Override
	public int getItemCount() {
		return channelProvider.size();
	}
	
	public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable {

		private final ImageView image;
		private final View view;
		private final ProgressBar placeholder;
		private final RatingView rating;
		private final TextView title;
		private final TextView title2nd;
		private final TextView title3rd;
		private final TextView description;
		private final SwipeLayout swipeLayout;
		private final ProgressBar progress;
		private final FavoriteButton favoriteButton;
		private final RecordingButton record;
		private Epg channel;
		/**
		 * Id of the current program at the last bind, or null when there was none; read when the
		 * row starts opening.
		 */
		Integer programId;
		/**
		 * Start time of a program this holder has seen pass its end; compared with the next bind's
		 * program to detect stale data.
		 */
		Date lastSince;

		public ImageView getImage() {
			return image;
		}

		public View getView() {
			return view;
		}

		public ProgressBar getPlaceholder() {
			return placeholder;
		}

		public ProgressBar getProgress() {
			return progress;
		}

		public TextView getTitle() {
			return title;
		}

		public TextView getTitle2nd() {
			return title2nd;
		}

		public TextView getTitle3rd() {
			return title3rd;
		}

		public TextView getDescription() {
			return description;
		}

		public RatingView getRating() {
			return rating;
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

		public Integer getProgramId() {
			return programId;
		}

		public Date getLastSince() {
			return lastSince;
		}

		public void setChannel(Epg channel) {
			this.channel = channel;
		}

		public Epg getChannel() {
			return channel;
		}

		public ViewHolder(View view) {
			super(view);
			// Each holder subscribes while its view is attached, so it receives CloseOther, detail
			// changes and pause events for whatever channel it shows.
			view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
				@Override
				public void onViewAttachedToWindow(View v) {
					bus.register(ViewHolder.this);
				}

				@Override
				public void onViewDetachedFromWindow(View v) {
					bus.unregister(ViewHolder.this);
				}
			});
			this.view = view;
			swipeLayout = (SwipeLayout) view.findViewById(R.id.swipeLayout);
			swipeLayout.addSwipeListener(new SwipeLayout.SwipeListener() {
				@Override
				public void onStartClose(SwipeLayout layout) {
				}

				@Override
				public void onClose(SwipeLayout layout) {
				}

				@Override
				public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {
				}

				@Override
				public void onStartOpen(SwipeLayout layout) {
					// Rows are matched by channel id rather than position, so the right rows close
					// even after the list has shifted.
					if (channel != null) {
						bus.post(new CloseOther(channel.getId()));
					}
					// Details are loaded only the first time a row with a program opens; the
					// Changed handler below refreshes the recording state once matching details
					// are loaded.
					if (programId == null) return;
					if (!programDetailsManager.isLoaded(programId)) {
						programDetailsManager.loadDetails(programId);
					}
				}

				@Override
				public void onOpen(SwipeLayout layout) {
				}

				@Override
				public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {
				}
			});
			image = (ImageView) view.findViewById(R.id.image);
			image.setOnClickListener(this);
			placeholder = (ProgressBar) view.findViewById(R.id.placeholder);
			progress = (ProgressBar) view.findViewById(R.id.progress);
			// The progress bar and the placeholder show and hide without animation; progress
			// visibility is set again on every tick.
			progress.setOutAnimation(AnimUtils.Style.None);
			progress.setInAnimation(AnimUtils.Style.None);
			placeholder.setOutAnimation(AnimUtils.Style.None);
			rating = (RatingView) view.findViewById(R.id.rating);
			title = (TextView) view.findViewById(R.id.title);
			title2nd = (TextView) view.findViewById(R.id.title_2nd);
			title3rd = (TextView) view.findViewById(R.id.title_3rd);
			description = (TextView) view.findViewById(R.id.description);
			view.findViewById(R.id.swipeableCover).setOnClickListener(this);
			favoriteButton = (FavoriteButton) view.findViewById(R.id.leftButton);
			record = (RecordingButton) view.findViewById(R.id.record);
		}

		@Subscribe
		public void onEvent(CloseOther closeOther) {
			if (channel == null) return;
			// The row that posted the event keeps its state, and every other attached row animates
			// closed.
			if (channel.getId() != closeOther.getChannelId()) {
				swipeLayout.close(true);
			}
		}

		@Subscribe
		public void onEvent(ProgramDetailsManager.Changed details) {
			if (channel == null) return;
			// Compares against the provider's current program, not programId, so details for a
			// program that is no longer current are ignored.
			EpgProgram currentProgram = channelProvider.getCurrentProgram(channel.getId());
			if (currentProgram == null)
				return;
			if (currentProgram.getId() == details.getId()) {
				if (programDetailsManager.isLoaded(details.getId())) {
					updateRecord(programDetailsManager.get(details.getId()));
				}
			}
		}

		@Subscribe
		public void onEvent(MainActivity.OnPause onPause) {
			// Only removes pending ticks; the next bind or updateProgress call starts them again.
			stopUpdatingProgress();
		}

		@Override
		public void onClick(View view) {
			// A click on the logo image or on a play view starts playback; any other view
			// registered here, such as the swipeable cover, opens the channel.
			switch (view.getId()) {
				case R.id.image:
				case R.id.play:
					channelProvider.playClicked(channel);
					break;
				default:
					channelProvider.channelClicked(channel);
					break;
			}
		}

		public void showPlaceholder() {
			placeholder.setVisibility(View.VISIBLE);
		}

		public void hidePlaceholder() {
			placeholder.setVisibility(View.GONE);
		}

		public void setRating(int rating) {
			this.rating.setRating(rating);
		}

		public void hideRating() {
			rating.hide();
		}

		private void updateRecord(EpgProgram program) {
			// The right swipe to the recording button is offered only when the program can be
			// recorded or already has a recording; otherwise it is disabled.
			if (program.canRecord() || program.isRecordingAvailable()) {
				swipeLayout.setRightSwipeEnabled(true);
				record.setProgramId(program.getId(), true);
			} else {
				swipeLayout.setRightSwipeEnabled(false);
			}
		}

		@Override
		public void run() {
			// Each Handler tick redraws the progress, and that call schedules the next tick.
			updateProgress();
		}

		void stopUpdatingProgress() {
			handler.removeCallbacks(this);
		}

		private void startUpdatingProgress() {
			// Ticks stop when the list is off screen or the holder is no longer bound to a
			// position, so unbound rows do not keep polling.
			if (!channelProvider.isViewOnScreen()) return;
			if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
			stopUpdatingProgress();
			// Removing the pending tick first keeps at most one tick per holder; the delay falls
			// between 1700 and 2199 ms.
			handler.postDelayed(this, 1700 + rnd.nextInt(500));
		}

		public void updateProgress() {
			// Requires channel to be set, which the bind does before calling this method;
			// scheduled ticks run only after that.
			EpgProgram program = channelProvider.getCurrentProgram(channel.getId());
			if (program == null) {
				stopUpdatingProgress();
				lastSince = null;
				progress.setVisibility(View.INVISIBLE);
				return;
			}
			double since = program.getSince().getTime();
			double till = program.getTill().getTime();
			double now = timeProvider.currentTimeMillis();
			progress.setVisibility(View.VISIBLE);
			// The elapsed fraction of the program, computed in doubles so the millisecond values
			// divide fractionally. Example: 20:00–21:00 at 20:15 gives 15/60 = 0.25; once the end
			// time passes, the value goes above 1.
			progress.setProgress((float) ((now - since) / (till - since)));
			// Stores the start only the first time the program is seen past its end, so that a
			// later bind can recognise the same ended program.
			if (now > till && lastSince == null) {
				lastSince = program.getSince();
			}
			startUpdatingProgress();
		}

	}

	public interface ChannelProvider {
		int size();

		Epg get(int position);

		EpgProgram getCurrentProgram(int channelId);

		EpgProgram get2ndProgram(int channelId);

		EpgProgram get3rdProgram(int channelId);

		void channelClicked(Epg channel);

		void playClicked(Epg channel);

		boolean isViewOnScreen();

		void reloadEasy();
	}
}
