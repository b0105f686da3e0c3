/*
 * Turns catalogue clicks and custom-scheme deep links into navigation on the main activity.
 * onClicked routes a Product by its kind, either by posting a CatalogProductSelectedEvent on the
 * bus or by calling a show method directly. follow parses a link with the mmgo scheme, reads its
 * query parameters and dispatches on the authority to VOD, live or packet screens, adjusting the
 * category providers first. A live link to a programme whose details are not loaded yet is stored
 * in programId, channelId and play, and the helper registers on the bus. onEvent then finishes the
 * navigation once ProgramDetailsManager reports those details loaded, and unregisters.
 */
package pl.prilatro.obvolor.portal.utils;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.Date;
import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.activities.MainActivity;
import pl.prilatro.obvolor.portal.events.CatalogProductSelectedEvent;
import pl.prilatro.obvolor.portal.managers.LiveCategoryProvider;
import pl.prilatro.obvolor.portal.managers.ProgramDetailsManager;
import pl.prilatro.obvolor.portal.managers.VodCategoryProvider;
import pl.prilatro.obvolor.portal.models.FilterOptions;
import pl.prilatro.obvolor.portal.models.Packet;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.models.SortOptions;
import pl.prilatro.obvolor.portal.network.RestClient;

import timber.log.Timber;

/**
 * Holds at most one pending live link. A second unloaded link that arrives before the first
 * completes overwrites the stored ids, so only the latest is shown.
 */
@EBean
public class ActionHelper {
    /**
     * Set only when the bean is built from a MainActivity context. Every navigation call in this
     * class goes through it.
     */
    @RootContext
    protected MainActivity activity;

    @Bean
    protected EventBus bus;

    @Bean
    protected VodCategoryProvider vodCategoryProvider;

    @Bean
    protected ProgramDetailsManager programDetailsManager;

    @Bean
    protected LiveCategoryProvider liveCategoryProvider;

    @Bean
    protected RestClient restClient;

    // Pending live link, shown once the program details are loaded
    private Integer programId;
    /**
     * Non-null from the bus.register call in followOrThrow until onEvent clears it and
     * unregisters, so it also marks whether the helper is on the bus.
     */
    private Integer channelId;
    /**
     * Tells whether the pending link should start playback. It has the same name as the local flag
     * in followOrThrow, which is why that method writes this.play.
     */
    private boolean play;

    @AfterInject
    protected void setup() {
        // Runs after injection, so bus is already set. The helper joins the bus only while a live
        // link is pending (see followOrThrow), so the bus keeps no helper after its screen is gone.
    }

    /**
     * Wraps the send intent in a chooser, so the user picks the target app on each share.
     */
    public void shareUrl(String url) {
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, url);
        sendIntent.setType("text/plain");

        activity.startActivity(Intent.createChooser(sendIntent, ""));
    }

    /**
     * Returns true when the product kind is handled and false for any other kind. Checks run in
     * the order VOD, serial, live, packet, episode, so a product matching several kinds takes the
     * first match.
     */
    public boolean onClicked(Product product) {
        log("Clicked: " + product);

        if (product.isVod()) {
            // VOD items pass true as the second argument; serials, below, pass false.
            bus.post(new CatalogProductSelectedEvent(product.getId(), true, product.getCover()));
            return true;
        }

        if (product.isSerial()) {
            bus.post(new CatalogProductSelectedEvent(product.getId(), false, product.getCover()));
            return true;
        }

        if (product.isLive()) {
            activity.showTvChannel(product.getId());
            return true;
        }

        if (product.isPacket()) {
            activity.showPackageDetails(product.getId());
            return true;
        }

        // An episode that carries a serial id opens its serial and is posted like a serial
        // (false). Without a serial id it is opened as a standalone item, like a VOD (true).
        if (product.isEpisode()) {
            log("http get " + product.getSerialId());
            if (product.getSerialId() != null) {
                bus.post(new CatalogProductSelectedEvent(product.getSerialId(), false, product.getCover()));
            } else {
                bus.post(new CatalogProductSelectedEvent(product.getId(), true, product.getCover()));
            }
            return true;
        }

        return false;
    }

    /**
     * Programme clicks skip the bus and go straight to the programme details screen at fromWhen.
     */
    public void onClicked(int channelId, int programId, Date fromWhen) {
        activity.showTvProgramDetails(channelId, programId, fromWhen);
    }

    public void onClicked(Packet packet) {
        activity.showPackageDetails(packet.getId());
    }

    /**
     * Null and empty strings both count as absent.
     */
    private boolean has(String string) {
        return !TextUtils.isEmpty(string);
    }

    private boolean has(Integer integer) {
        return integer != null;
    }

    public void follow(String href) {
        follow(href, false);
    }

    /**
     * Any exception from parsing or navigation is reported to Crashlytics when an instance exists,
     * and is otherwise dropped, so the caller never sees it. For example, a link without an
     * authority makes the switch on section throw, and the exception ends up here.
     */
    public void follow(String href, boolean forKids) {
        try {
            followOrThrow(href, forKids);
        } catch (Exception ex) {
            if (Crashlytics.getInstance() != null) {
                Crashlytics.logException(ex);
            }
        }
    }

    private void followOrThrow(String href, boolean forKids) {
        Uri uri = Uri.parse(href);
        log("follow uri: " + uri);
        // Links with any other scheme, or with no scheme, are ignored without logging a failure.
        if (!"mmgo".equals(uri.getScheme())) {
            return;
        }
        String section = uri.getAuthority();

        // Missing or non-numeric ids become null, and missing or non-true flags become false. For
        // example, productId=abc gives null, and play=TRUE gives true because parseBoolean ignores
        // case.
        Integer categoryId = getIntegerParam(uri, "categoryId");
        Integer productId = getIntegerParam(uri, "productId");
        Integer programmeId = getIntegerParam(uri, "programmeId");
        boolean play = getBooleanParam(uri, "play");
        boolean playTrailer = getBooleanParam(uri, "playTrailer");

        String sort = getStringParam(uri, "sort");
        String order = getStringParam(uri, "order");
        List<String> filters = getStringArrayParam(uri, "filter");

        log("FFILTER: " + filters);
        // Only the AVAILABLE and FAVOURITE filter values are recognised. Every repeated filter
        // parameter is read, so filter=AVAILABLE&filter=FAVOURITE sets both options, and no filter
        // parameter sets neither.
        FilterOptions filterOptions = new FilterOptions(filters.contains("AVAILABLE"), filters.contains("FAVOURITE"));
        SortOptions sortOptions = new SortOptions(sort, order);

        switch (section) {
            case "vod":
                // A product id takes precedence over a category. Within it, play takes precedence
                // over playTrailer, and when neither is set, plain details open.
                if (has(productId)) {
                    if (play) {
                        activity.showVodDetailsAndPlay(productId);
                    } else if (playTrailer) {
                        activity.showVodDetailsAndPlayTrailer(productId);
                    } else {
                        activity.showVodDetails(productId);
                    }
                    return;
                } else {
                    if (has(categoryId)) {
                        vodCategoryProvider.selectCategory(categoryId);
                    } else {
                        vodCategoryProvider.selectNone();
                    }

                    if (forKids) {
                        activity.showAllMoviesForKids(sortOptions, filterOptions);
                    } else {
                        // Without sort parameters the standard listing falls back to
                        // SortOptions.YEAR, while the kids listing receives sortOptions exactly as
                        // parsed.
                        if (sortOptions.isNone()) {
                            activity.showAllMovies(SortOptions.YEAR, filterOptions);
                        } else {
                            activity.showAllMovies(sortOptions, filterOptions);
                        }
                    }
                    return;
                }

            case "live":

                // A programme link needs both ids. Navigation needs the programme's start time
                // from the loaded details, so the details must be present before showing the
                // screen.
                if (has(programmeId) && has(productId)) {
                    if (programDetailsManager.isLoaded(programmeId)) {
                        log("already have details, show fragment");
                        liveCategoryProvider.selectNone();
                        if (play) {
                            showProgramDetailsAndPlay(productId, programmeId);
                        } else {
                            showProgramDetails(productId, programmeId);
                        }
                    } else {
                        log("no details, load");
                        // Registration is what lets onEvent() complete the pending link; a link
                        // already pending has registered.
                        if (channelId == null) {
                            bus.register(this);
                        }
                        channelId = productId;
                        programId = programmeId;
                        this.play = play;
                        // The result arrives later as a ProgramDetailsManager.Changed event, which
                        // onEvent handles.
                        programDetailsManager.loadDetails(programmeId);
                    }

                } else if (has(productId)) {
                    // Channel links clear the live category selection before opening the channel.
                    liveCategoryProvider.selectNone();
                    if (play) {
                        activity.showTvChannelAndPlay(productId);
                    } else {
                        activity.showTvChannel(productId);
                    }
                    return;
                } else {

                    if (has(categoryId)) {
                        // Both sub-branches first set the one-shot sort and filter options, then
                        // select either the category or none, and then show the TV screen. They
                        // differ only in the selection call.
                        liveCategoryProvider.setOneShotSortOptions(sortOptions);
                        liveCategoryProvider.setOneShotFilterOptions(filterOptions);
                        liveCategoryProvider.selectCategory(categoryId);
                        activity.showTv();
                        return;
                    } else {
                        liveCategoryProvider.setOneShotSortOptions(sortOptions);
                        liveCategoryProvider.setOneShotFilterOptions(filterOptions);
                        liveCategoryProvider.selectNone();
                        activity.showTv();
                    }
                    return;
                }

                break;

            // A packet link opens one package by its product id, or the package list when no
            // product id is given.
            case "packet":
                if (has(productId)) {
                    activity.showPackageDetails(productId);
                } else {
                    activity.showPackages();
                }
                break;

            // Unknown authorities are only logged.
            default:
                log("Unable to follow " + uri + " - " + section + " not supported");
        }
    }

    @Subscribe
    public void onEvent(ProgramDetailsManager.Changed event) {
        // Ignores the event when no link is pending or the id differs. The pending ids are cleared,
        // and the bus left, only once details are loaded, so an earlier Changed event keeps the
        // link waiting.
        if (channelId != null && programId != null) {
            if (programId == event.getId()) {
                if (programDetailsManager.isLoaded(programId)) {
                    if (play) {
                        showProgramDetailsAndPlay(channelId, programId);
                    } else {
                        showProgramDetails(channelId, programId);
                    }
                    // Clearing channelId before unregistering lets the next unloaded link see null
                    // and register again.
                    channelId = null;
                    programId = null;
                    bus.unregister(this);
                }
            }
        }
    }

    /**
     * Both show helpers read getSince from the stored details and dereference the result of get.
     * Callers therefore check isLoaded before calling them.
     */
    private void showProgramDetails(Integer channelId, Integer programId) {
        activity.showTvProgramDetails(channelId, programId, programDetailsManager.get(programId).getSince());
    }

    private void showProgramDetailsAndPlay(Integer channelId, Integer programId) {
        activity.showTvProgramDetailsAndPlay(channelId, programId, programDetailsManager.get(programId).getSince());
    }

    private boolean getBooleanParam(Uri uri, String key) {
        return Boolean.parseBoolean(uri.getQueryParameter(key));
    }

    /**
     * For example, categoryId=12 gives 12, while categoryId= or categoryId=x give null. A value
     * outside the int range also gives null, through the caught NumberFormatException.
     */
    private Integer getIntegerParam(Uri uri, String key) {
        String value = uri.getQueryParameter(key);
        if (has(value)) {
            try {
                return Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        return null;
    }

    private String getStringParam(Uri uri, String key) {
        return uri.getQueryParameter(key);
    }

    /**
     * Returns every value of a repeated key in order, or an empty list when the key is absent.
     */
    private List<String> getStringArrayParam(Uri uri, String key) {
        return uri.getQueryParameters(key);
    }

    private void log(String str) {
        Timber.i("ACTIONH " + str);
    }
}
