/*
 * Singleton subclass of BookmarkManager that supplies its dependencies and moves the annotated
 * methods onto the right thread. getInstance_ builds the single instance from the application
 * context on first call and wires the other managers through their own getInstance_ methods.
 * setWatchedBkg and removeBookmark are queued on BackgroundExecutor, while reloadSeries and
 * onError are posted to the UI thread; each then runs the BookmarkManager body.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.fragments.PlayerConfigurationManager_;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.ToastUtils_;

public final class BookmarkManager_
		extends BookmarkManager {

	private Context context_;

	private static BookmarkManager_ instance_;

	private BookmarkManager_(Context context) {
		context_ = context;
	}

	/**
	 * Creates the instance lazily on first use; later calls return it and ignore the context
	 * passed. The application context is kept so the singleton does not hold the caller's
	 * activity.
	 */
	public static BookmarkManager_ getInstance_(Context context) {
		if (instance_ == null) {
			// Clears the active view-change notifier while the beans are built and restores the
			// previous one afterward.
			OnViewChangedNotifier previousNotifier_ = OnViewChangedNotifier.replaceNotifier(null);
			instance_ = new BookmarkManager_(context.getApplicationContext());
			instance_.init_();
			OnViewChangedNotifier.replaceNotifier(previousNotifier_);
		}
		return instance_;
	}

	private void init_() {
		loginManager = MmLoginManager_.getInstance_(context_);
		playerConfigurationManager = PlayerConfigurationManager_.getInstance_(context_);
		client = RestClient_.getInstance_(context_);
		toastUtils = ToastUtils_.getInstance_(context_);
		seriesDetailsManager = SeriesDetailsManager_.getInstance_(context_);
	}

	/**
	 * runTask with delay 0 posts the call to the main thread, so reloadSeries returns at once even
	 * when called from a background task.
	 */
	@Override
	protected void reloadSeries(final Integer seriesId) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				BookmarkManager_.super.reloadSeries(seriesId);
			}
		}, 0L);
	}

	@Override
	protected void onError(final ApiException e, final int productId, final int bookmark) {
		UiThreadExecutor.runTask("", new Runnable() {
			@Override
			public void run() {
				BookmarkManager_.super.onError(e, productId, bookmark);
			}
		}, 0L);
	}

	@Override
	protected void setWatchedBkg(final int productId, final int bookmark, final Integer refreshSeriesId) {
		// Any Throwable from the base method is handed to the default uncaught exception handler
		// instead of being lost inside the executor.
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					BookmarkManager_.super.setWatchedBkg(productId, bookmark, refreshSeriesId);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}

	@Override
	public void removeBookmark(final Integer productId, final Integer refreshSeriesId) {
		BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "") {
			@Override
			public void execute() {
				try {
					BookmarkManager_.super.removeBookmark(productId, refreshSeriesId);
				} catch (Throwable e) {
					Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
				}
			}
		});
	}
}
