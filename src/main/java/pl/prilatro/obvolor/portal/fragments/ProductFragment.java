/*
 * Shows the detail screen for one movie or series chosen by productId and forMovie. setup picks
 * the matching details and recommendation managers and asks them to load; update then redraws from
 * their cached state on every resume and on every matching Changed event. setInterface fills the
 * title, price, info sections, cover, packets and platforms, and stores the details in product.
 * Buy, play, share, download and the pending afterLoadAction all check that field before acting.
 * Bus subscriptions exist only between onResume and onPause, and a series also hosts a child
 * seasons pager that is sized to its content after layout.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.graphics.Typeface;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import carbon.animation.AnimUtils;
import carbon.widget.ProgressBar;
import carbon.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Background;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.UiThread;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.ColorRes;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.activities.VideoActivity;
import pl.prilatro.obvolor.portal.activities.VideoActivity_;
import pl.prilatro.obvolor.portal.managers.ErrorManager;
import pl.prilatro.obvolor.portal.managers.LocalMediaManager;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager;
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager;
import pl.prilatro.obvolor.portal.managers.ProductDetailsProvider;
import pl.prilatro.obvolor.portal.managers.ProductRecommendationsManager;
import pl.prilatro.obvolor.portal.managers.RecommendationProvider;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager;
import pl.prilatro.obvolor.portal.managers.SeriesRecommendationsManager;
import pl.prilatro.obvolor.portal.models.Episode;
import pl.prilatro.obvolor.portal.models.Packet;
import pl.prilatro.obvolor.portal.models.Product;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.models.Season;
import pl.prilatro.obvolor.portal.network.ApiException;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.AfterLoadAction;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.CustomTypefaceSpan;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.ImageLoaderBridge;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.FavoriteButton;
import pl.prilatro.obvolor.portal.views.RatingView;
import pl.prilatro.obvolor.portal.views.adapters.CatalogAdapter;

import timber.log.Timber;

@EFragment(R.layout.fragment_product)
public class ProductFragment extends BaseFragment {
    /**
     * Tag under which the seasons pager child fragment is added to the seasons frame.
     */
    private static final String SEASONS_TAG = "seasons_pager";
    @ViewById
    protected ImageView image;
    @ViewById
    protected View imageMask;
    @ViewById
    protected RatingView rating;
    @ViewById
    protected FavoriteButton favoriteButton;
    @ViewById
    protected TextView title;
    @ViewById
    protected TextView description;
    @ViewById
    protected TextView duration;
    @ViewById
    protected TextView price;

    /**
     * Identifies the product on every manager call; every bus event is filtered against it before
     * the screen reacts.
     */
    @FragmentArg
    protected int productId;
    @ViewById
    protected ScrollView scroll;
    @ViewById(R.id.play_movie)
    protected View movieButton;
    @ViewById(R.id.play_trailer)
    protected View mBtnTrailer;
    @Bean
    protected EventBus bus;
    @Bean
    protected ErrorManager errorManager;
    @Bean
    protected OfflineModeManager offlineModeManager;
    @ViewById
    protected ProgressBar placeholder;
    @Bean
    protected ProductDetailsManager productDetailsManager;
    @Bean
    protected SeriesDetailsManager seriesDetailsManager;
    @ViewById
    protected TextView genres;
    @ViewById
    protected TextView directors;
    @ViewById
    protected TextView actors;
    @ViewById
    protected TextView production;
    @ViewById
    protected TextView available;
    @ViewById
    protected View trailerFrame;
    @ViewById
    protected View buyFrame;
    @ViewById
    protected View downloadFrame;
    @ViewById
    protected TextView downloadText;
    @ViewById
    protected LinearLayout packetsContainer;
    @ViewById
    protected FrameLayout seasons;
    @ViewById
    protected View galleryButton;
    @ViewById
    protected View platforms;
    @ViewById
    protected LinearLayout platformsContainer;
    @Bean
    protected ProductRecommendationsManager productRecommendationsManager;
    @Bean
    protected SeriesRecommendationsManager seriesRecommendationsManager;
    @ViewById
    protected RecyclerView recommendationsList;
    @Bean
    protected CatalogAdapter recommendationsAdapter;
    @ViewById
    protected View recommended;
    @ViewById
    protected View packets;
    @ColorRes
    protected int golden;
    @ColorRes
    protected int white2;
    /**
     * Chooses the movie managers when true and the series managers when false; also passed along
     * to payment, gallery and login-reload navigation.
     */
    @FragmentArg
    protected boolean forMovie;
    @ViewById
    protected View playMovieFrame;
    @Bean
    protected LocalMediaManager localMediaManager;
    @Bean
    protected RestClient restClient;
    @Bean
    protected MmLoginManager loginManager;
    @ViewById
    protected View loading;
    @ViewById
    protected View parentLock;
    @Bean
    protected ToastUtils toastUtils;
    @ViewById
    protected Toolbar toolbar;
    @Bean
    protected ActionHelper actionHelper;
    @ViewById
    protected TextView infoSection;
    @Bean
    protected Strings strings;
    @ViewById
    protected View sectionGenres;
    @ViewById
    protected View sectionCategories;
    @ViewById
    protected TextView categories;
    @ViewById
    protected View sectionActors;
    @ViewById
    protected View sectionDirectors;
    @ViewById
    protected View sectionScriptwriters;
    @ViewById
    protected View sectionProduction;
    @ViewById
    protected View sectionAvailable;
    @ViewById
    protected TextView scriptwriters;
    /**
     * A one-shot action, such as playing or showing the trailer, that runs once details arrive and
     * is then cleared; as instance state it survives re-creation of the fragment, so it still runs
     * after a restart.
     */
    @FragmentArg
    @InstanceState
    protected AfterLoadAction afterLoadAction;

    /**
     * Stays null until setInterface runs with loaded details, so every action handler returns
     * early while it is null.
     */
    private ProductDetails product;
    /**
     * Assigned in setup according to forMovie; update reads it on resume, so setup must have run
     * first.
     */
    private ProductDetailsProvider productManager;
    private RecommendationProvider recommendationProvider;
    /**
     * Created only for series; its measured content height drives the height of the seasons frame.
     */
    private SeasonsPager seasonsPager;

    public int getProductId() {
        return productId;
    }

    /**
     * Logged-out users go to login, and the product reloads afterwards; logged-in users go to
     * movie or series payment when buyable, else an error dialog explains it cannot be bought.
     */
    @Click
    protected void buy() {
        if (product == null) {
            return;
        }
        if (loginManager.isLoggedIn()) {
            if (product.isBuyable()) {
                if (forMovie) {
                    getMainActivity().showVodPayment(productId);
                } else {
                    getMainActivity().showSerialPayment(productId);
                }
            } else {
                toastUtils.showErrorDialog(getActivity(), getString(R.string.not_buyable));
            }
        } else {
            getMainActivity().showLogInAndReloadProductAfter(productId, forMovie);
        }
    }

    /**
     * Runs off the UI thread and makes a player-configuration call only to see whether the API
     * throws; either outcome is passed back to a UI-thread method.
     */
    @Background
    protected void geocheck(int attempt) {
        try {
            restClient.getApi().getPlayerConfiguration(0, null);
            onNoGeoIpError();
        } catch (ApiException e) {
            onGeoIpError(e);
        }
    }

    @UiThread
    protected void onNoGeoIpError() {
        // A null loading view means the view is gone by the time this callback runs, so no
        // navigation or dialog is started.
        if (loading == null) {
            return;
        }

        if (product.isBuyable()) {
            if (forMovie) {
                getMainActivity().showVodPayment(productId);
            } else {
                getMainActivity().showSerialPayment(productId);
            }
        } else {
            toastUtils.showErrorDialog(getActivity(), getString(R.string.not_buyable));
        }
    }

    @UiThread
    protected void onGeoIpError(ApiException e) {
        if (loading == null) {
            return;
        }
        // Only messages starting with these identity or geo prefixes go to errorManager; any other
        // API error, including one with a null message, falls through to the payment path as if
        // the check passed.
        if (e.getMessage() != null && (e.getMessage().startsWith("subscriber.identity") || e.getMessage().startsWith("geoip."))) {
            errorManager.onError(this, e);
        } else {
            onNoGeoIpError();
        }
    }

    @Click({R.id.movie_play, R.id.play_movie, R.id.movie_player_frame})
    protected void playMovie() {
        if (product == null) {
            return;
        }
        // The play button is shown only for paid products that are movies or have episodes, so a
        // tap on the frame or icon while it is hidden does nothing.
        if (movieButton.getVisibility() != View.VISIBLE) {
            return;
        }
        if (product.isMovie()) {
            getMainActivity().playMovie(productId, product.getTitle());
        } else {
            playFirstEpisode();
        }
    }

    /**
     * Does nothing when the series has no episodes at all.
     */
    private void playFirstEpisode() {
        //play first episode
        Episode episode = getFirstEpisode();

        if (episode != null) {
            getMainActivity().playEpisode(episode.getId(), episode.getTitle(), getProductId());
        }
    }

    /**
     * Walks the seasons in the order getSeasons returns them and returns the first episode of the
     * first non-empty season; with seasons holding 0 and 3 episodes, it returns the first episode
     * of the second season.
     */
    private Episode getFirstEpisode() {
        if (product.countSeasons() == 0) {
            return null;
        }

        for (Season season : product.getSeasons()) {
            if (season.countEpisodes() == 0) {
                continue;
            }

            // The loop body returns on its first pass, so this only takes the first element.
            for (Episode episode : season.getEpisodes()) {
                return episode;
            }
        }

        return null;
    }

    @Click
    protected void showGallery() {
        getMainActivity().showGallery(productId, forMovie);
    }

    @Click(R.id.send_notification)
    protected void showContactForm() {
        getMainActivity().showContactForm(productId);
    }

    @Click(R.id.play_trailer)
    protected void playTrailer() {
        startTrailerPlayer();
    }

    /**
     * Runs after view injection and before onResume, which needs productManager and
     * recommendationProvider set here. Details are requested only when isFirstRun reports true, so
     * a rebuilt view reuses what the manager already holds.
     */
    @AfterViews
    protected void setup() {
        if (forMovie) {
            productManager = productDetailsManager;
            recommendationProvider = productRecommendationsManager;
            if (isFirstRun()) {
                productDetailsManager.loadDetails(productId);
            }
        } else {
            productManager = seriesDetailsManager;
            recommendationProvider = seriesRecommendationsManager;

            // A pager already held in the field is kept rather than added a second time to the
            // seasons frame.
            if (seasonsPager == null) {
                log("SEASONS no fragment - create");
                seasonsPager = SeasonsPager_.builder().build();
                getChildFragmentManager().beginTransaction()
                        .replace(R.id.seasons, seasonsPager, SEASONS_TAG)
                        .commit();
            } else {
                log("SEASONS fragment exists");
            }

            if (isFirstRun()) {
                seriesDetailsManager.loadDetails(productId);
            }
        }

        // The adapter pulls items lazily by position from the current provider, so
        // notifyDataSetChanged in updateRecommendations is enough to show newly loaded
        // recommendations.
        recommendationsAdapter.setProductClickListener(new CatalogAdapter.ProductClickListener() {
            @Override
            public void productClicked(Product product) {
                actionHelper.onClicked(product);
            }

            @Override
            public Product get(int position) {
                return recommendationProvider.getRecommendation(productId, position);
            }

            @Override
            public int size() {
                return recommendationProvider.getCount(productId);
            }
        });
        recommendationsList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Safe to declare because the horizontal list keeps its own size when its items change.
        recommendationsList.setHasFixedSize(true);
        recommendationsList.setAdapter(recommendationsAdapter);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow clears the products history on the main activity instead of
                // popping a single fragment.
                getMainActivity().dropProductsHistory();
            }
        });

        toolbar.inflateMenu(R.menu.share);
        toolbar.getMenu().findItem(R.id.menu_share).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Returning false leaves the share click unhandled while details are missing or
                // the fragment is detached.
                if (product == null) {
                    return false;
                }

                if (getActivity() == null) {
                    return false;
                }

                actionHelper.shareUrl(product.getShareUrl());

                return true;
            }
        });
    }

    /**
     * Returns without touching views when the fragment is no longer attached, which also leaves
     * product unchanged.
     */
    private void setInterface(ProductDetails product) {
        if (!isAdded()) {
            return;
        }

        this.product = product;
        trailerFrame.setVisibility(product.isTrailer() ? View.VISIBLE : View.GONE);
        // For title "Dune" and year 2021 the text is "Dune (2021)"; both spans cover indexes 0 to
        // 4, so only the title is enlarged 1.5 times and set in the medium typeface while the year
        // keeps the normal style.
        final SpannableStringBuilder titleText = new SpannableStringBuilder(this.product.getTitle() + " (" + this.product.getYear() + ")");
        titleText.setSpan(new RelativeSizeSpan(1.5f), 0, this.product.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleText.setSpan(new CustomTypefaceSpan(Typeface.createFromAsset(getContext().getAssets(), "carbon/Roboto-Medium.ttf")), 0, this.product.getTitle().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setText(titleText);
        description.setText(product.getDescription());
        // Duration is shown only when positive; zero or a negative value hides the label.
        if (product.getDuration() > 0) {
            duration.setVisibility(View.VISIBLE);
            duration.setText(strings.get(R.string.product_label_duration) + strings.formatDuration(product.getDuration()));
        } else {
            duration.setVisibility(View.GONE);
        }
        // Three price states: paid hides buying and shows play if there is something to play;
        // buyable with a real payment method shows buy and price and hides play; anything else
        // shows neither buy nor play.
        if (this.product.isPaid()) {
            buyFrame.setVisibility(View.GONE);
            setPlayMovieButtonsVisible(product.isMovie() || product.countEpisodes() > 0);
            price.setVisibility(View.GONE);
        } else if (this.product.isBuyable() && this.product.isAnyRealPaymentAvailable()) {
            buyFrame.setVisibility(View.VISIBLE);
            price.setVisibility(View.VISIBLE);
            price.setText(strings.formatPriceLong(this.product.getPrice(), this.product.getPromotionPrice()));
            setPlayMovieButtonsVisible(false);
        } else {
            setPlayMovieButtonsVisible(false);
            price.setVisibility(View.GONE);
        }
        // Download is offered only when the product is paid and offline-available, and is either a
        // VOD movie or a series with at least one season.
        downloadFrame.setVisibility(((this.product.isMovie() && this.product.isVod()) || (this.product.isSerial() && this.product.countSeasons() > 0)) && this.product.isPaid() && this.product.isOfflineAvailable() ? View.VISIBLE : View.GONE);
        // Copies the play button visibility that was just set above, so this line must stay after
        // the price branches.
        imageMask.setVisibility(movieButton.getVisibility());

        // Tablets show each list in its own section view; phones build one HTML block in
        // infoSection.
        if (isTablet()) {
            setupSection(this.product.getGenres(), sectionGenres, genres);
            setupSection(this.product.getCategories(), sectionCategories, categories);

            setupSection(this.product.getActors(), sectionActors, actors);
            setupSection(this.product.getDirectors(), sectionDirectors, directors);
            setupSection(this.product.getScriptwriters(), sectionScriptwriters, scriptwriters);
            // An empty list joins to an empty string, so this call always hides the production
            // section.
            setupSection(Lists.<String>newArrayList(), sectionProduction, production);
            if (this.product.getAvailableDate() == null) {
                setupSection(Lists.<String>newArrayList(), sectionAvailable, available);
            } else {
                setupSection(Lists.<String>newArrayList(strings.formatAvailableDate(this.product.getPaidTill())), sectionAvailable, available);
            }
        } else {
            // Each non-empty makeSection result ends with a newline, so the block is one line per
            // section with a trailing newline.
            final StringBuilder info = new StringBuilder(1024);
            info.append(makeSection(R.string.product_label_scriptwriters, this.product.getScriptwriters()));
            info.append(makeSection(R.string.product_label_directors, this.product.getDirectors()));
            info.append(makeSection(R.string.product_label_genres, this.product.getGenres()));
            info.append(makeSection(R.string.product_label_categories, this.product.getCategories()));
            info.append(makeSection(R.string.product_label_producer, Lists.<String>newArrayList()));
            info.append(makeSection(R.string.product_label_actors, this.product.getActors()));
            if (this.product.getAvailableDate() != null && this.product.isPaid()) {
                info.append(makeSection(R.string.product_label_available, Lists.<String>newArrayList(strings.formatAvailableDate(this.product.getPaidTill()))));
            }
            String infoHtml = info.toString();
            // every section is empty: nothing to trim
            if (infoHtml.length() < 2) {
                infoSection.setText(infoHtml);
            } else {
                // Drops the final newline and turns the rest into line breaks; "A\nB\n" becomes
                // "A\nB" and then "A<br/>B".
                infoSection.setText(Html.fromHtml(infoHtml.substring(0, infoHtml.length() - 1).replace("\n", "<br/>")));
            }
        }

        placeholder.setOutAnimation(AnimUtils.Style.None);
        rating.setRating(this.product.getRating());

        // With no cover, any pending load on this image is cancelled so a late result cannot fill
        // it, and the old picture is cleared.
        if (TextUtils.isEmpty(product.getCover())) {
            log("Load image: NO IMAGE");
            placeholder.setVisibility(View.GONE);
            ImageLoaderBridge.get().cancel(image);
            image.setImageDrawable(null);
        } else {
            placeholder.setVisibility(View.VISIBLE);
            log("Load image: " + product.getCover());
            // The callback checks for a null placeholder because it may arrive after the view has
            // been torn down.
            ImageLoaderBridge.get().load(image, product.getCover(), ImageLoaderBridge.Options.CENTER_CROP, new ImageLoaderBridge.ImageLoadedCallback() {
                @Override
                public void onSuccess() {
                    if (placeholder != null) {
                        placeholder.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError() {
                    // A failed load is handled like a success so the spinner never stays on
                    // screen.
                    onSuccess();
                }
            });
        }
        galleryButton.setVisibility(this.product.getGallery().isEmpty() ? View.GONE : View.VISIBLE);
        updateRecommendations();
        favoriteButton.setProductId(this.product.getId());

        // Rows are rebuilt after removeAllViews, so repeated setInterface calls do not duplicate
        // packets.
        if (this.product.countPackets() == 0) {
            packets.setVisibility(View.GONE);
        } else {
            packets.setVisibility(View.VISIBLE);
            packetsContainer.removeAllViews();
            for (int i = 0; i < this.product.countPackets(); i++) {
                final Packet packet = this.product.getPackets().get(i);
                final View listItem = LayoutInflater.from(getActivity()).inflate(R.layout.packet_as_list_item, packetsContainer, false);
                final TextView packetTitle = (TextView) listItem.findViewById(R.id.text);
                final View line = listItem.findViewById(R.id.line);
                final ImageView arrow = (ImageView) listItem.findViewById(R.id.arrow);
                arrow.setImageResource(R.drawable.ic_right_18_grey);
                // Only the last row hides its divider; with 3 packets, rows 0 and 1 show a line
                // and row 2 does not.
                line.setVisibility(i < this.product.countPackets() - 1 ? View.VISIBLE : View.GONE);
                packetTitle.setText(packet.getTitle());
                listItem.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        actionHelper.onClicked(packet);
                    }
                });
                packetsContainer.addView(listItem);
            }
        }

        AndroidUtils.setupPlatforms(this.product.getPlatforms(), platformsContainer, platforms);

        updateDownloadState();
    }

    /**
     * Maps the offline status of productId to a label; any status not listed, Unknown included,
     * gets the default label. Called after each redraw and on offline-mode events.
     */
    private void updateDownloadState() {
        boolean serial = product != null ? product.isSerial() : false;

        OfflineModeManager.ItemStatus itemStatus = offlineModeManager.getItemStatus(productId);

        switch (itemStatus) {
            case Complete:
                downloadText.setText("Pobrany");
                break;
            case Downloading:
                downloadText.setText("Pobieranie");
                break;
            case Queued:
                downloadText.setText("W kolejce");
                break;
            case PleaseWait:
                downloadText.setText("...");
                break;
            default:
                downloadText.setText("Pobierz");
                break;
        }
    }

    /**
     * A general change refreshes the label unconditionally, while the per-product event below is
     * filtered by id.
     */
    @Subscribe
    public void onEvent(OfflineModeManager.Changed changed) {
        updateDownloadState();
    }

    @Subscribe
    public void onEvent(OfflineModeManager.ProductChanged changed) {
        if (productId == changed.getProductId()) {
            updateDownloadState();
        }
    }

    /**
     * Hides the section when the joined text is empty, which is the case for an empty list or one
     * holding only nulls.
     */
    private void setupSection(List<?> data, View section, TextView textView) {
        final String joined = join(data);
        if (TextUtils.isEmpty(joined)) {
            section.setVisibility(View.GONE);
        } else {
            section.setVisibility(View.VISIBLE);
            textView.setText(joined);
        }
    }

    /**
     * A null or blank list contributes an empty string. Otherwise it yields a label in white2 and
     * the content in golden, ended by the newline that setInterface later strips or turns into a
     * line break.
     */
    private String makeSection(int labelId, List<?> data) {
        if (data == null) {
            return "";
        }
        final String content = join(data);
        if (TextUtils.isEmpty(content)) {
            return "";
        } else {
            return "<font color=\"" + white2 + "\">" + getString(labelId) + ": </font>"
                    + "<font color=\"" + golden + "\">" + content + "</font>" + "\n";
        }
    }

    /**
     * Keeps the play button and its frame in step; playMovie checks movieButton, so hiding it here
     * also blocks playback.
     */
    private void setPlayMovieButtonsVisible(boolean play) {
        final int value = play ? View.VISIBLE : View.GONE;
        movieButton.setVisibility(value);
        playMovieFrame.setVisibility(value);
    }

    /**
     * Uses a Guava Joiner that skips null entries: ["A", null, "B"] gives "A, B", and an empty
     * list gives "".
     */
    private String join(List<?> values) {
        return Joiner.on(", ").skipNulls().join(values);
    }

    /**
     * The recommendations row stays visible while loading, so it does not vanish before results
     * arrive.
     */
    private void updateRecommendations() {
        if (recommendationProvider.getCount(productId) != 0 || recommendationProvider.isLoading(productId)) {
            recommended.setVisibility(View.VISIBLE);
        } else {
            recommended.setVisibility(View.GONE);
        }
        recommendationsAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onEvent(ProductRecommendationsManager.Changed event) {
        if (productId == event.getId()) {
            updateRecommendations();
            // Only a movie recommendations change also scrolls the page back to the top.
            scroll.setScrollY(0);
        }
    }

    @Subscribe
    public void onEvent(SeriesRecommendationsManager.Changed event) {
        if (productId == event.getId()) {
            updateRecommendations();
        }
    }

    /**
     * Launches the video activity with hardware decoding, trailer media type and the trailer
     * playlist URL; does nothing without details or without a trailer.
     */
    private void startTrailerPlayer() {
        if (product == null) {
            return;
        }
        if (product.isTrailer()) {
            VideoActivity_.intent(getActivity()).title(product.getTitle()).productId(product.getId()).hardwareDecoding(true).mediaType(VideoActivity.MediaType.Trailer).url(restClient.getTrailerPlaylistUrl(productId)).start();
        }
    }

    /**
     * Registers with the bus before update so changes after the redraw are delivered, and
     * refreshes the storage figure of offline mode.
     */
    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        update();

        offlineModeManager.updateStorageSizeTaken();
    }

    @Subscribe
    public void onEvent(OfflineModeManager.OnStorageSpaceChanged e) {
        log("space info: " + e);
    }

    /**
     * Checks states in a fixed priority: loading, then parental lock, then loaded details, else
     * the loading view again. Recommendations are requested only after details have loaded, and
     * only when the matching manager does not have them yet.
     */
    private void update() {
        log("is loading " + productManager.isLoading(productId));
        log("hasAdultProtectionError " + productManager.hasAdultProtectionError(productId));
        log("isLoaded " + productManager.isLoaded(productId));

        if (productManager.isLoading(productId)) {
            loading.setVisibility(View.VISIBLE);
            parentLock.setVisibility(View.GONE);
        } else if (productManager.hasAdultProtectionError(productId)) {
            parentLock.setVisibility(View.VISIBLE);
            loading.setVisibility(View.GONE);
        } else if (productManager.isLoaded(productId)) {
            parentLock.setVisibility(View.GONE);
            setInterface(productManager.getProductDetails(productId));
            loading.setVisibility(View.GONE);
            // Reads product, which the setInterface call above has just set, to decide whether the
            // seasons frame is shown and resized.
            if (product.countSeasons() == 0) {
                log("SEASONES gone");
                seasons.setVisibility(View.GONE);
            } else {
                log("SEASONES visible");
                seasons.setVisibility(View.VISIBLE);
                postUpdateSeasonsView();
            }
            if (forMovie) {
                if (!productRecommendationsManager.isLoaded(productId)) {
                    productRecommendationsManager.loadRecommendations(productId);
                }
            } else {
                if (!seriesRecommendationsManager.isLoaded(productId)) {
                    seriesRecommendationsManager.loadRecommendations(productId);
                }
            }
        } else {
            parentLock.setVisibility(View.GONE);
            loading.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the looper of the calling thread so the height is read after the pending layout
     * work has run.
     */
    public void postUpdateSeasonsView() {
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                updateSeasonsViewSize();
            }
        });
    }

    /**
     * Copies the pager content height onto the seasons frame so the outer scroll view can show
     * every row of the pager.
     */
    private void updateSeasonsViewSize() {
        log("SEASONS update " + seasonsPager);
        if (seasonsPager != null && seasons != null) {
            int height = seasonsPager.getContentHeight();
            log("SEASONS Height: " + height);
            ViewGroup.LayoutParams layoutParams = seasons.getLayoutParams();
            layoutParams.height = height;
            seasons.setLayoutParams(layoutParams);
        }
    }

    private void log(String s) {
        Timber.i("PRODET " + s);
    }

    /**
     * update runs first because dispatchAfterLoadAction needs the product field that update fills.
     */
    @Subscribe
    public void onMovieDetailsChanged(ProductDetailsManager.Changed changed) {
        if (changed.getId() == productId) {
            update();
            dispatchAfterLoadAction();
        }
    }

    /**
     * An action is kept for a later Changed event while details are missing; once details exist it
     * runs at most once and is then cleared, even when no case matches.
     */
    private void dispatchAfterLoadAction() {
        log("dispatch: action=" + afterLoadAction + ", product=" + product);

        if (afterLoadAction == null) {
            return;
        }
        if (product == null) {
            return;
        }
        switch (afterLoadAction) {
            case PlayTrailer:
                startTrailerPlayer();
                break;
            case Play:
                if (product.isMovie()) {
                    getMainActivity().playMovie(productId, product.getTitle());
                } else {
                    playFirstEpisode();
                }
                break;
            default:
                break;
        }

        afterLoadAction = null;
    }

    /**
     * Handles the series counterpart of the details event in the same way: redraw, then the
     * pending action.
     */
    @Subscribe
    public void onSeriesDetailsChanged(SeriesDetailsManager.Changed changed) {
        if (changed.getId() == productId) {
            update();
            dispatchAfterLoadAction();
        }
    }

    /**
     * Unregisters before the parent pause so no bus event reaches views of a paused screen.
     */
    @Override
    public void onPause() {
        bus.unregister(this);
        super.onPause();
    }

    /**
     * For a series, opens the first season in the pager and scrolls to the seasons frame after a
     * 200 ms delay. For a movie, it may start a download and then always opens the downloads
     * screen.
     */
    @Click
    protected void downloadFrame() {
        if (product == null) {
            return;
        }

        if (product.isSerial()) {
            if (seasonsPager != null) {
                seasonsPager.showSeason(product.getSeason(0).getId());
                // scroll do seasonow
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed scroll can run after the view is gone, hence the null
                        // checks.
                        if (scroll == null || seasons == null) {
                            return;
                        }
                        scroll.smoothScrollTo(0, (int) seasons.getY());
                    }
                }, 200);
            }
        } else {

            OfflineModeManager.ItemStatus itemStatus = offlineModeManager.getItemStatus(productId);
            // Only an Unknown status starts a download, so queued, running or finished items are
            // not enqueued again; without storage permission it is requested instead.
            if (itemStatus == OfflineModeManager.ItemStatus.Unknown) {
                // pobierz
                if (getMainActivity().hasStoragePermission()) {
                    offlineModeManager.downloadMovie(productId);
                } else {
                    getMainActivity().requestStoragePermission();
                }
            }

            getMainActivity().showDownloads(productId);

        }
    }
}
