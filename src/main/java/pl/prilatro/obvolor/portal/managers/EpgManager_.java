/*
 * Singleton subclass of EpgManager that supplies its collaborators and moves annotated methods
 * onto the right threads. getInstance_ builds the instance once with the application context and
 * calls init_, which assigns every collaborator and then setup. Methods marked @UiThread are
 * posted to the main thread, @Background ones go to BackgroundExecutor, and notifyChanged checks
 * it is already on the UI thread before posting.
 */
package pl.prilatro.obvolor.portal.managers;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.androidannotations.api.BackgroundExecutor;
import org.androidannotations.api.UiThreadExecutor;
import org.androidannotations.api.view.OnViewChangedNotifier;

import pl.prilatro.obvolor.portal.models.Epg;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient_;
import pl.prilatro.obvolor.portal.utils.EventBus_;

public final class EpgManager_
    extends EpgManager
{

    private Context context;

    /**
     * Created on the first getInstance_ call and returned on every later call.
     */
    private static EpgManager_ instance_;

    private EpgManager_(Context context) {
        this.context = context;
    }

    public static EpgManager_ getInstance_(Context context) {
        if (instance_ == null) {
            // The notifier is cleared while the bean is built and restored afterwards, so
            // construction does not touch a notifier the caller has active.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            // The application context is stored, so the singleton holds no reference to a
            // shorter-lived context.
            instance_ = new EpgManager_(context.getApplicationContext());
            instance_.init_();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance_;
    }

    private void init_() {
        bus = EventBus_.getInstance_(context);
        currentTimeProvider = CurrentTimeProvider_.getInstance_(context);
        recordingManager = RecordingManager_.getInstance_(context);
        categoryProvider = LiveCategoryProvider_.getInstance_(context);
        client = RestClient_.getInstance_(context);
        currentEpgProvider = CurrentEpgProvider_.getInstance_(context);
        // setup registers on the bus, so it must run after bus is assigned above.
        setup();
    }

    /**
     * No options specified.
     */
    @Override
    protected void onLoadChannelEpgError(final int channelId, final Integer requestId, final ApiException e) {
        // Posted to the main thread with no delay; when called from a background task the handler
        // runs later, after this method has returned.
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EpgManager_ .super.onLoadChannelEpgError(channelId, requestId, e);
            }
        }, 0L);
    }

    /**
     * No options specified.
     */
    @Override
    protected void updateChannelEpg(final int channelId, final List<Epg> lives, final Integer requestId, final Map<Integer, Integer> availableRecordings) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EpgManager_ .super.updateChannelEpg(channelId, lives, requestId, availableRecordings);
            }
        }, 0L);
    }

    /**
     * No options specified.
     */
    @Override
    protected void loadAllChannelsError(final long requestId, final ApiException e) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EpgManager_ .super.loadAllChannelsError(requestId, e);
            }
        }, 0L);
    }

    /**
     * No options specified.
     */
    @Override
    protected void updateAllChannels(final long requestId, final Epgs model, final String category, final List<String> list) {
        UiThreadExecutor.runTask("", new Runnable() {


            @Override
            public void run() {
                EpgManager_ .super.updateAllChannels(requestId, model, category, list);
            }
        }, 0L);
    }

    @Override
    protected void loadChannelEpgBkg(final int channelId, final Integer requestId, final String title) {
        // Queued with a 200 ms delay; any throwable escaping the task goes to the default uncaught
        // exception handler.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 200L, "") {


            @Override
            public void execute() {
                try {
                    EpgManager_ .super.loadChannelEpgBkg(channelId, requestId, title);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void loadAllInBkg(final long requestId, final String category, final List<String> list) {
        // The serial key all_channels makes channel list loads run one after another.
        BackgroundExecutor.execute(new BackgroundExecutor.Task("", 0L, "all_channels") {


            @Override
            public void execute() {
                try {
                    EpgManager_ .super.loadAllInBkg(requestId, category, list);
                } catch (Throwable e) {
                    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), e);
                }
            }
        });
    }

    @Override
    protected void notifyChanged() {
        // Fails when called off the UI thread, before ChannelsChanged is posted.
        BackgroundExecutor.checkUiThread();
        super.notifyChanged();
    }

}
