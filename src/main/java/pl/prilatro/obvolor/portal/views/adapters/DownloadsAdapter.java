/*
 * Shows a list of downloaded items in a RecyclerView, taking every count, type, id and field from
 * a Provider callback and reporting clicks back to it by adapter position. getItemViewType turns
 * each item's Provider.Type into its ordinal, and onCreateViewHolder maps that number back to a
 * movie or serial holder. onBindViewHolder fills movie rows according to their download state.
 * While a row is Recording, its holder re-posts itself on a Handler every 2 seconds to refresh the
 * progress bar. setProvider must run before the RecyclerView asks for counts or binds rows,
 * because every override reads provider.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import carbon.animation.AnimUtils;
import carbon.widget.ImageView;
import carbon.widget.TextView;

import java.util.Date;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.CurrentTimeProvider;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.ProgressBar;
import pl.prilatro.obvolor.portal.views.RatingView;

import timber.log.Timber;

@EBean
public class DownloadsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	public interface Provider {

		/**
		 * The ordinal of each constant is used as the RecyclerView view type. A new constant needs
		 * its own case in onCreateViewHolder, or creating that row throws.
		 */
		enum Type {
			Movie,
			Serial
		}

		void detailsClicked(int position);

		void removeClicked(int position);

		void restoreClicked(int position);

		void itemClicked(int position);

		Type getItemType(int position);

		int getItemCount();

		int getItemId(int position);

		String getItemTitle(int position);

		String getItemCover(int position);

		boolean isVodOperationInProgress(int position);

		OfflineModeManager.ItemState getItemState(int position);

		int getItemDuration(int position);

		float getItemProgress(int position);

		Date getLicenseEnd(int position);

		boolean isLicenseOutdated(int position);

		int getTimeWatched(int position);

		Integer getItemRating(int position);
	}

	@RootContext
	protected Activity activity;

	@Bean
	protected ToastUtils toastUtils;

	@Bean
	protected Strings strings;

	@Bean
	protected CurrentTimeProvider currentTimeProvider;

	private Provider provider;

	/**
	 * Replaces the data source without notifying the RecyclerView, so callers must trigger a
	 * refresh themselves.
	 */
	public void setProvider(Provider provider) {
		this.provider = provider;
	}

	@Override
	public long getItemId(int position) {
		// Widens the provider's int id to the long that RecyclerView expects.
		return provider.getItemId(position);
	}

	/**
	 * Row for a Movie item. It implements Runnable so it can post itself to its own Handler to
	 * poll progress.
	 */
	public class VodHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable {

		/**
		 * Created while the holder is built in onCreateViewHolder, so posted runs go back to the
		 * thread that created the holder.
		 */
		final Handler handler = new Handler();
		private final TextView title;
		private final ImageView image;
		private final TextView time;
		private final TextView duration;
		private final RatingView rating;
		private final TextView stateInfo;
		private final TextView info;
		private final ImageView playPause;
		private final ProgressBar progress;
		private final TextView progressText;
		private final View removeFrame;
		private final View restoreFrame;
		private final carbon.widget.ProgressBar loading;

		public VodHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			image = (ImageView) view.findViewById(R.id.image);
			time = (TextView) view.findViewById(R.id.time);
			duration = (TextView) view.findViewById(R.id.duration);
			rating = (RatingView) view.findViewById(R.id.rating);
			playPause = (ImageView) view.findViewById(R.id.play_pause);
			// With no in or out animation, visibility and icon changes on this button take effect
			// at once when a row is rebound.
			playPause.setOutAnimation(AnimUtils.Style.None);
			playPause.setInAnimation(AnimUtils.Style.None);
			stateInfo = (TextView) view.findViewById(R.id.state_info);
			progress = (ProgressBar) view.findViewById(R.id.progress);
			progressText = (TextView) view.findViewById(R.id.progress_text);
			// The row root shares this listener, but its id matches no case in onClick, so tapping
			// the row outside the buttons only shows the dev toast.
			view.setOnClickListener(this);
			view.findViewById(R.id.remove).setOnClickListener(this);
			removeFrame = view.findViewById(R.id.remove_frame);
			restoreFrame = view.findViewById(R.id.restore_frame);
			playPause.setOnClickListener(this);
			view.findViewById(R.id.restore).setOnClickListener(this);

			// itemView is the same view passed to super, so this lookup matches the findViewById
			// calls above.
			info = (TextView) itemView.findViewById(R.id.info);
			loading = (carbon.widget.ProgressBar) itemView.findViewById(R.id.loading);
			loading.setOutAnimation(AnimUtils.Style.None);
			loading.setInAnimation(AnimUtils.Style.None);
		}

		public Handler getHandler() {
			return handler;
		}

		public TextView getDuration() {
			return duration;
		}

		public TextView getInfo() {
			return info;
		}

		public TextView getStateInfo() {
			return stateInfo;
		}

		public TextView getTime() {
			return time;
		}

		public TextView getTitle() {
			return title;
		}

		public ImageView getImage() {
			return image;
		}

		public ImageView getPlayPause() {
			return playPause;
		}

		public RatingView getRating() {
			return rating;
		}

		public ProgressBar getProgress() {
			return progress;
		}

		public TextView getProgressText() {
			return progressText;
		}

		public carbon.widget.ProgressBar getLoading() {
			return loading;
		}

		public View getRemoveFrame() {
			return removeFrame;
		}

		public View getRestoreFrame() {
			return restoreFrame;
		}

		@Override
		public void onClick(View view) {
			// A click while the holder is being removed has no position (NO_POSITION) and is ignored.
			toastUtils.dev("clicked " + getAdapterPosition());
			if (getAdapterPosition() == RecyclerView.NO_POSITION)
				return;
			// Only the play/pause button opens the item through provider.itemClicked. Remove and
			// restore have their own callbacks.
			switch (view.getId()) {
				case R.id.remove:
					provider.removeClicked(getAdapterPosition());
					break;
				case R.id.play_pause:
					provider.itemClicked(getAdapterPosition());
					break;
				case R.id.restore:
					provider.restoreClicked(getAdapterPosition());
					break;
			}
		}

		/**
		 * Polls once and schedules the next poll only while the item is still Recording. The loop
		 * ends by itself when the state changes or the holder loses its position.
		 */
		public void updateProgress() {
			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION) {
				log("update progress - no position");
				return;
			}
			if (provider.getItemState(position) == OfflineModeManager.ItemState.Recording) {
				float progressValue = provider.getItemProgress(position);
				log("update progress: " + progressValue);
				progress.setProgress(progressValue);
				// The label reads the value back from the bar rather than using progressValue, so
				// it shows whatever the bar stored.
				progressText.setText(progress.getProgress() + "%");
				// Schedules run(), which calls this method again 2000 ms later.
				handler.postDelayed(this, 2000);
			}
		}

		@Override
		public void run() {
			updateProgress();
		}
	}

	/**
	 * Row for a Serial item. Its only action is the details button.
	 */
	public class SerialHolder extends RecyclerView.ViewHolder implements View.OnClickListener, Runnable {

		final Handler handler = new Handler();
		private final TextView title;
		private final ImageView image;
		private final TextView time;
		private final TextView duration;
		private final RatingView rating;
		private final TextView stateInfo;

		public SerialHolder(View view) {
			super(view);
			title = (TextView) view.findViewById(R.id.title);
			image = (ImageView) view.findViewById(R.id.image);
			time = (TextView) view.findViewById(R.id.time);
			duration = (TextView) view.findViewById(R.id.duration);
			rating = (RatingView) view.findViewById(R.id.rating);
			stateInfo = (TextView) view.findViewById(R.id.state_info);
			view.findViewById(R.id.details).setOnClickListener(this);
		}

		public Handler getHandler() {
			return handler;
		}

		public TextView getDuration() {
			return duration;
		}

		public TextView getStateInfo() {
			return stateInfo;
		}

		public TextView getTime() {
			return time;
		}

		public TextView getTitle() {
			return title;
		}

		public ImageView getImage() {
			return image;
		}

		public RatingView getRating() {
			return rating;
		}

		@Override
		public void onClick(View view) {
			toastUtils.dev("clicked " + getAdapterPosition());
			if (getAdapterPosition() == RecyclerView.NO_POSITION)
				return;
			switch (view.getId()) {
				case R.id.details:
					provider.detailsClicked(getAdapterPosition());
					break;
			}
		}

		/**
		 * Only checks the position and never posts to the handler, so serial rows have no polling
		 * loop.
		 */
		public void updateProgress() {
			int position = getAdapterPosition();
			if (position == RecyclerView.NO_POSITION) {
				log("update progress - no position");
				return;
			}
		}

		@Override
		public void run() {
			updateProgress();
		}
	}

	private void log(String msg) {
		// Adds a fixed tag prefix so adapter log lines can be filtered.
		Timber.i("OffAda " + msg);
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// viewType is the ordinal from getItemViewType. For example, Serial gives 1, which
		// inflates offline_serial_item. A number outside the enum fails in values() before
		// reaching the throw below.
		switch (Provider.Type.values()[viewType]) {
			case Movie:
				return new VodHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.offline_vod_item, parent, false));
			case Serial:
				return new SerialHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.offline_serial_item, parent, false));
		}
		// The compiler needs this line because a switch over an enum is not treated as exhaustive.
		throw new RuntimeException("unsupported view type " + viewType);
	}

	@Override
	public int getItemViewType(int position) {
		return provider.getItemType(position).ordinal();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The holder class, not the position, decides how the row is filled. This matches because
		// the class was chosen from the same item type.
		if (holder instanceof VodHolder) {
			VodHolder vodHolder = (VodHolder) holder;
			vodHolder.title.setText(provider.getItemTitle(position));
			ImageLoaderBridge.get().load(vodHolder.getImage(), provider.getItemCover(position), ImageLoaderBridge.Options.CENTER_CROP);
			vodHolder.getRating().setRating(provider.getItemRating(position));
			int duration = provider.getItemDuration(position);
			Timber.i("OFFPROGRESS " + position + " duration " + duration);
			String durationText = "";
			// A duration of 0 or less leaves the text empty, and the view is then hidden. For
			// example, 90 gives the duration label followed by formatDuration(90).
			if (duration > 0) {
				durationText = strings.get(R.string.product_label_duration) + strings.formatDuration(duration);
			}
			if (TextUtils.isEmpty(durationText)) {
				vodHolder.getDuration().setVisibility(View.GONE);
			} else {
				vodHolder.getDuration().setVisibility(View.VISIBLE);
				vodHolder.getDuration().setText(durationText);
			}
			OfflineModeManager.ItemState state = provider.getItemState(position);
			// Holders are recycled, so every state-dependent view is reset here. Each case below
			// then turns on only what it needs.
			vodHolder.stateInfo.setVisibility(View.GONE);
			vodHolder.playPause.setVisibility(View.VISIBLE);
			vodHolder.removeFrame.setVisibility(View.GONE);
			vodHolder.restoreFrame.setVisibility(View.GONE);
			vodHolder.progressText.setVisibility(View.VISIBLE);
			switch (state) {
				case Recording:
					vodHolder.info.setText("Pobieranie...");
					// Starts the 2-second polling loop and fills the bar before the alpha and the
					// label below are set.
					vodHolder.updateProgress();
					vodHolder.progress.setAlpha(0.5f);
					vodHolder.progressText.setText(vodHolder.progress.getProgress() + "%");
					vodHolder.playPause.setImageResource(R.drawable.ic_download_pause_36);
					break;
				case Complete:
					// An outdated license hides play, but remove and restore stay available.
					vodHolder.playPause.setVisibility(provider.isLicenseOutdated(position) ? View.GONE : View.VISIBLE);
					vodHolder.restoreFrame.setVisibility(View.VISIBLE);
					vodHolder.progress.setAlpha(1);
					Timber.i("OFFPROGRESS " + position + " timeWatched " + provider.getTimeWatched(position));
					// Watched fraction is timeWatched / (duration × 60). For example, 1800 watched
					// with duration 90 gives 1800 / 5400 ≈ 0.33. The duration check avoids
					// dividing by zero, which with floats would give NaN or infinity rather than
					// an error.
					vodHolder.progress.setProgress(duration > 0 ? (float)provider.getTimeWatched(position) / ((float)duration * 60.0f) : 0);
					vodHolder.progressText.setVisibility(View.INVISIBLE);
					vodHolder.playPause.setImageResource(R.drawable.ic_play_36);
					vodHolder.removeFrame.setVisibility(View.VISIBLE);
					Date licenseEnd = provider.getLicenseEnd(position);
					// With no license end date, the info line is cleared instead of keeping a
					// recycled row's text.
					if (licenseEnd != null) {
						vodHolder.info.setText(strings.get(R.string.offline_available_to) + strings.formatFullDate(licenseEnd));
					} else {
						vodHolder.info.setText("");
					}
					break;
				case Removing:
					vodHolder.info.setText("Usuwanie...");
					// playPause keeps the icon from the row's previous bind, because it is not
					// reset above.
					vodHolder.progress.setProgress(0);
					vodHolder.progressText.setText(vodHolder.progress.getProgress() + "%");
					break;
				case Partial:
					vodHolder.info.setText("Zatrzymany");
					vodHolder.progress.setAlpha(0.5f);
					vodHolder.progress.setProgress(provider.getItemProgress(position));
					vodHolder.progressText.setText(vodHolder.progress.getProgress() + "%");
					vodHolder.playPause.setImageResource(R.drawable.ic_download_play_36);
					vodHolder.removeFrame.setVisibility(View.VISIBLE);
					break;
				case Queued:
					vodHolder.info.setText("W kolejce");
					vodHolder.progress.setAlpha(0.5f);
					vodHolder.progress.setProgress(provider.getItemProgress(position));
					vodHolder.progressText.setText(vodHolder.progress.getProgress() + "%");
					vodHolder.playPause.setImageResource(R.drawable.ic_download_play_36);
					vodHolder.removeFrame.setVisibility(View.VISIBLE);
					break;
				// Covers any other ItemState value by showing an empty, zero-progress row.
				default:
					vodHolder.info.setText("");
					vodHolder.progress.setProgress(0);
					vodHolder.progressText.setText(vodHolder.progress.getProgress() + "%");
					break;
			}
			// Checked after the state switch, so the spinner can appear over any state while the
			// provider reports an operation in progress.
			vodHolder.loading.setVisibility(provider.isVodOperationInProgress(position) ? View.VISIBLE : View.GONE);
		} else if (holder instanceof SerialHolder) {
			SerialHolder serialHolder = (SerialHolder) holder;
			serialHolder.title.setText(provider.getItemTitle(position));
			ImageLoaderBridge.get().load(serialHolder.getImage(), provider.getItemCover(position), ImageLoaderBridge.Options.CENTER_CROP);
			serialHolder.getRating().setRating(provider.getItemRating(position));
			// Serial rows never show a duration or state line, so both are hidden on every bind.
			serialHolder.getDuration().setVisibility(View.GONE);
			serialHolder.stateInfo.setVisibility(View.GONE);
		} else {
			// Reached only if onCreateViewHolder returned a holder type this method does not know.
			throw new RuntimeException("unsupported holder " + holder.getClass());
		}
	}

	@Override
	public int getItemCount() {
		return provider.getItemCount();
	}
}
