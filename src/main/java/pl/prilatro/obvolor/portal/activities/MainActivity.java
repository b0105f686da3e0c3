/*
 * Runs the main screen: a five-tab ViewPager (TV, movies, kids, available, more) with detail
 * screens stacked over it in a separate container, a home screen laid over the pager, and a splash
 * or offline downloads screen chosen from the app state. Events from the bus and the ErrorManager,
 * along with connectivity changes, arrive only between onResume and onPause, and each one leads to
 * updateAppState, a fragment swap or an error snackbar. Playback runs in two steps: play() stores
 * the video fields and asks PlayerConfigurationManager to load a configuration, and the
 * StateChanged event for that same id later starts VideoActivity. The tabs list is shared by the
 * pager adapter, the tab icons and getTabPosition, so its order decides every tab position.
 */
package pl.prilatro.obvolor.portal.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import carbon.animation.AnimUtils;
import carbon.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;
import com.google.common.collect.Lists;
import com.zplesac.connectionbuddy.ConnectionBuddy;
import com.zplesac.connectionbuddy.interfaces.ConnectivityChangeListener;
import com.zplesac.connectionbuddy.models.ConnectivityEvent;
import com.zplesac.connectionbuddy.models.ConnectivityState;

import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.LongClick;
import org.androidannotations.annotations.SystemService;
import org.androidannotations.annotations.ViewById;
import org.androidannotations.annotations.res.DimensionPixelSizeRes;
import org.androidannotations.annotations.sharedpreferences.Pref;
import org.greenrobot.eventbus.Subscribe;

import pl.obvolor.player.utils.ObvoLorPlayerUtils;
import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.events.CatalogProductSelectedEvent;
import pl.prilatro.obvolor.portal.fragments.Activable;
import pl.prilatro.obvolor.portal.fragments.AgreementsFragment_;
import pl.prilatro.obvolor.portal.fragments.BaseFragment;
import pl.prilatro.obvolor.portal.fragments.CatalogForKidsFragment_;
import pl.prilatro.obvolor.portal.fragments.CatalogFragment_;
import pl.prilatro.obvolor.portal.fragments.DevicesFragment_;
import pl.prilatro.obvolor.portal.fragments.DocumentFragment_;
import pl.prilatro.obvolor.portal.fragments.DownloadsFragment_;
import pl.prilatro.obvolor.portal.fragments.FavoritesFragment_;
import pl.prilatro.obvolor.portal.fragments.HelpFragment_;
import pl.prilatro.obvolor.portal.fragments.HomeFragment;
import pl.prilatro.obvolor.portal.fragments.HomeFragment_;
import pl.prilatro.obvolor.portal.fragments.IdNumberDialog_;
import pl.prilatro.obvolor.portal.fragments.KidsSectionsFragment_;
import pl.prilatro.obvolor.portal.fragments.LoginWithPinFragment_;
import pl.prilatro.obvolor.portal.fragments.MoreFragment_;
import pl.prilatro.obvolor.portal.fragments.MoviesSectionsFragment_;
import pl.prilatro.obvolor.portal.fragments.OfflineEpisodes_;
import pl.prilatro.obvolor.portal.fragments.PacketDetailsFragment_;
import pl.prilatro.obvolor.portal.fragments.PacketsFragment_;
import pl.prilatro.obvolor.portal.fragments.ParentPinFragment;
import pl.prilatro.obvolor.portal.fragments.ParentPinFragment_;
import pl.prilatro.obvolor.portal.fragments.ParentalControlFragment;
import pl.prilatro.obvolor.portal.fragments.ParentalControlFragment_;
import pl.prilatro.obvolor.portal.fragments.PaymentFragment;
import pl.prilatro.obvolor.portal.fragments.PaymentFragment_;
import pl.prilatro.obvolor.portal.fragments.PaymentsFragment_;
import pl.prilatro.obvolor.portal.fragments.PaymentsPageFragment_;
import pl.prilatro.obvolor.portal.fragments.PlayerConfigurationManager;
import pl.prilatro.obvolor.portal.fragments.ProductFragment_;
import pl.prilatro.obvolor.portal.fragments.RecordingsFragment_;
import pl.prilatro.obvolor.portal.fragments.RegulationsFragment_;
import pl.prilatro.obvolor.portal.fragments.SearchPager;
import pl.prilatro.obvolor.portal.fragments.SearchPager_;
import pl.prilatro.obvolor.portal.fragments.SendErrorFragment_;
import pl.prilatro.obvolor.portal.fragments.SeriesFragment_;
import pl.prilatro.obvolor.portal.fragments.SettingsFragment_;
import pl.prilatro.obvolor.portal.fragments.SplashFragment_;
import pl.prilatro.obvolor.portal.fragments.TvCurrentProgramsFragment_;
import pl.prilatro.obvolor.portal.fragments.TvDayProgramsFragment_;
import pl.prilatro.obvolor.portal.fragments.UnderConstructionFragment_;
import pl.prilatro.obvolor.portal.fragments.WalletFragment_;
import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.managers.CurrentEpgProvider;
import pl.prilatro.obvolor.portal.managers.DevicesProvider;
import pl.prilatro.obvolor.portal.managers.EpgProgramDetailsManager;
import pl.prilatro.obvolor.portal.managers.ErrorManager;
import pl.prilatro.obvolor.portal.managers.LocalMediaManager;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.OfflineModeManager;
import pl.prilatro.obvolor.portal.managers.ParentPinManager;
import pl.prilatro.obvolor.portal.managers.PaymentManager;
import pl.prilatro.obvolor.portal.managers.PaymentsProvider;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.managers.ProductDetailsManager;
import pl.prilatro.obvolor.portal.managers.ProductRecommendationsManager;
import pl.prilatro.obvolor.portal.managers.ProductsManager;
import pl.prilatro.obvolor.portal.managers.SearchEpgManager;
import pl.prilatro.obvolor.portal.managers.SectionsProvider;
import pl.prilatro.obvolor.portal.managers.SeriesDetailsManager;
import pl.prilatro.obvolor.portal.managers.SeriesManager;
import pl.prilatro.obvolor.portal.managers.SeriesRecommendationsManager;
import pl.prilatro.obvolor.portal.managers.Stats;
import pl.prilatro.obvolor.portal.models.FilterOptions;
import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.models.SortOptions;
import pl.prilatro.obvolor.portal.utils.AfterLoadAction;
import pl.prilatro.obvolor.portal.utils.AndroidUtils;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EActivity(R.layout.activity_main)
public class MainActivity extends DialogHandlingActivity implements ErrorManager.ErrorDispatcher,
		FragmentManager.OnBackStackChangedListener, ConnectivityChangeListener {

	/**
	 * Request code given to requestPermissions so the storage permission result can be told apart
	 * from other requests.
	 */
	private static final int STORAGE_PERM_REQUEST = 3452;
	private static final String TV_PROG_DETAILS_TAG = "tv_prog_details";

	/**
	 * Intent actions read by processIntent: SHOW opens the offline downloads list or one offline
	 * series, PLAY starts local playback.
	 */
	public static final String ACTION_OFFLINE_SHOW = "offline_action_show";
	public static final String ACTION_OFFLINE_PLAY = "offline_action_play";
	/**
	 * Extra keys for the offline actions; processIntent reads a missing episode id as -1, a
	 * negative rating as null, and a missing hardware decoding flag as true.
	 */
	public static final String PARAM_OFFLINE_PRODUCT_ID = "offline_product_id";
	public static final String PARAM_OFFLINE_TITLE = "offline_title";
	public static final String PARAM_OFFLINE_RATING = "offline_rating";
	public static final String PARAM_OFFLINE_EPISODE_ID = "offline_episode_id";
	public static final String PARAM_OFFLINE_HARD_DECO = "offline_hardware_deco";
	public static final String PARAM_OFFLINE_LRM_ID = "offline_lrm_id";

	/**
	 * Tags used to find the parental screens, so showParentPin and showParentAccept never stack a
	 * second copy.
	 */
	private static final String PARENT_PIN_TAG = "parent_pin";
	private static final String PARENT_INFO_TAG = "parent_screen_tag";

	/**
	 * Each tag is used both as the fragment tag and as the back-stack entry name, so popBackStack
	 * with a tag and POP_BACK_STACK_INCLUSIVE removes that entry and every entry added after it.
	 */
	private static final String LOGIN_TAG = "login_frag";
	private static final String SETTINGS_TAG = "settings_frag";
	private static final String HOME_TAG = "home_frag";
	private static final String SEARCH_TAG = "search_tag";
	private static final String FILTERS_TAG = "filters_frag";
	private static final String PRODUCT_TAG = "product_frag";
	private static final String EPG_TAG = "epg_tag";
	private static final String DEVICES_TAG = "devices_frag";
	private static final String FAVORITES_TAG = "favorites_tag";
	private static final String PAYMENTS_TAG = "payments_frag";
	private static final String PAYMENT_TAG = "payment_tag";
	private static final String SERIES_TAG = "series_tag";
	private static final String ERROR_FORM_TAG = "error_form";
	private static final String HELP_TAG = "help_tag";
	private static final String DOCUMENT_TAG = "document_tag";
	private static final String AGREEMENTS_TAG = "agreements_tag";
	private static final String ALL_MOVIES_TAG = "all_movies_tag";
	private static final String KIDS_MOVIES_TAG = "movies_for_kids_tag";
	private static final String SPLASH_TAG = "splash_frag";
	private static final String UNDER_CONSTRUCTION_TAG = "under_construction_tag";
	private static final String RESTORE_PASSWORD_TAG = "restore_frag";
	private static final String RECORDINGS_TAG = "recordings_tag";
	private static final String PACKAGES_TAG = "packages_tag";
	private static final String PACKAGE_DETAILS_TAG = "package_details";
	private static final String REGISTER_TAG = "register_tag";
	private static final String DOWNLOADS_TAG = "downloads_tag";
	private static final String WALLET_TAG = "wallet_tag";
	private static final String OFFLINE_SERIAL_TAG = "off_serial_tag";

	/**
	 * Anchor view for the error snackbars built in dispatchError.
	 */
	@ViewById
	FrameLayout mainFrame;

	@Bean
	AppStateController appStateController;

	/**
	 * Built in onCreate but attached to the pager only in onReadyToGo, so the pager has no pages
	 * until the app becomes operational.
	 */
	private SectionsPagerAdapter adapter;
	/**
	 * Posts work to the main loop so it runs after the current callback has finished; used for
	 * deferred tab highlighting and for home activation.
	 */
	final Handler handler = new Handler();

	@SystemService
	protected WindowManager windowManager;

	@Bean
	protected EventBus bus;

	@Bean
	protected CurrentEpgProvider epgProvider;

	@Bean
	protected EpgProgramDetailsManager epgProgramDetailsManager;

	@ViewById
	Toolbar toolbar;

	@Bean
	protected PlayerConfigurationManager playerConfigurationManager;

	@Bean
	protected SeriesDetailsManager seriesDetailsManager;

	/**
	 * Id whose player configuration is being loaded; StateChanged events for any other id are
	 * ignored, and it is reset to 0 once playback starts.
	 */
	@InstanceState
	protected int videoId;

	/**
	 * Parent series id passed to the player; it is set only by playEpisode and cleared by every
	 * other play method.
	 */
	@InstanceState
	protected Integer mainProductId;

	@InstanceState
	protected VideoActivity.MediaType mediaType;

	@InstanceState
	protected String videoTitle;

	/**
	 * Channel logo handed to the player for live, catch-up and recording playback; null for movies
	 * and episodes.
	 */
	@InstanceState
	protected String videoLogo;

	/**
	 * Holds one of "MOVIE", "LIVE", "CATCHUP" or "RECORDING"; it picks the configuration loader in
	 * play() and the player setup in startMoviePlayerFrom.
	 */
	@InstanceState
	protected String videoType;

	@Bean
	ToastUtils toastUtils;

	@Bean
	protected SeriesRecommendationsManager seriesRecommendationsManager;

	@Bean
	protected ErrorManager errorManager;

	private Snackbar snackbar;

	/**
	 * Kept in saved state while the tabs list is not, so after a restore updateAppState also
	 * rebuilds when tabs is empty.
	 */
	@InstanceState
	boolean wasStarted;

	@Bean
	protected DevicesProvider devicesProvider;

	@Bean
	ProductsManager productsManager;

	@Bean
	SeriesManager seriesManager;

	@Bean
	protected ProductDetailsManager productDetailsManager;

	@Bean
	protected ProductRecommendationsManager productRecommendationsManager;

	@Bean
	protected SectionsProvider sectionsProvider;

	@Bean
	protected PaymentsProvider paymentsProvider;

	@Bean
	protected Stats stats;

	@Pref
	protected PreferencesManager_ preferencesManager;

	@Bean
	protected OfflineModeManager offlineModeManager;

	@ViewById
	TextView info;

	@Bean
	protected MmLoginManager loginManager;

	@Bean
	protected MmLoginManager mmLoginManager;

	@Bean
	protected ParentPinManager parentPinManager;

	@ViewById
	ViewPager pager;

	@ViewById
	TabLayout tabLayout;

	/**
	 * Null until measureDefCoverSize runs in setup(), so callers must not read it before the views
	 * are bound.
	 */
	public Integer getCoverWidth() {
		return coverWidth;
	}

	public Integer getCoverHeight() {
		return coverHeight;
	}

	public void showVodDetailsAndPlay(int productId) {
		showVodDetails(productId, AfterLoadAction.Play);
	}

	public void showVodDetailsAndPlayTrailer(int productId) {
		showVodDetails(productId, AfterLoadAction.PlayTrailer);
	}

	public void showHelp() {
		replaceFragment(HelpFragment_.builder().build(), HELP_TAG, true);
	}

	public void showDocument(String documentAlias) {
		replaceFragment(DocumentFragment_.builder().documentAlias(documentAlias).build(), DOCUMENT_TAG, true);
	}

	public void showRegulations() {
		replaceFragment(RegulationsFragment_.builder().build(), DOCUMENT_TAG, true);
	}

	public void showAgreements() {
		replaceFragment(AgreementsFragment_.builder().build(), AGREEMENTS_TAG, true);
	}

	public void showContactForm() {
		replaceFragment(SendErrorFragment_.builder().build(), ERROR_FORM_TAG, true);
	}

	public void showContactForm(int productId) {
		replaceFragment(SendErrorFragment_.builder().productId(productId).build(), ERROR_FORM_TAG,
				true);
	}

	public void showContactMessage() {
		toastUtils.showErrorDialog(this, R.string.not_buyable);
	}

	/**
	 * Uses commitAllowingStateLoss so it does not throw when called after the activity state was
	 * saved.
	 */
	public void removeUnderConstruction() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(UNDER_CONSTRUCTION_TAG);
		if (fragment == null) {
			return;
		}
		getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
	}

	protected Integer coverWidth;

	protected Integer coverHeight;

	/**
	 * A logged-out user gets the login screen with its downloads flag set instead; if a downloads
	 * screen is already attached the call does nothing, so repeated offline triggers never stack
	 * it twice.
	 */
	public void showDownloads(Integer productId) {
		if (loginManager.wasLoggedOut()) {
			showLogIn(true);
			return;
		}
		if (getSupportFragmentManager().findFragmentByTag(DOWNLOADS_TAG) != null) {
			return;
		}
		// Added rather than replaced, so the screen beneath stays in the container under it.
		addNewFragment(DownloadsFragment_.builder().productId(productId).build(), DOWNLOADS_TAG, true);
	}

	/**
	 * Unlike showDownloads, a logged-out user gets the plain login screen without the downloads
	 * flag.
	 */
	public void showOfflineSerialDetails(int productId, Integer episodeId) {
		if (loginManager.wasLoggedOut()) {
			showLogIn();
			return;
		}
		addNewFragment(OfflineEpisodes_.builder().productId(productId).episodeId(episodeId).build(),
				OFFLINE_SERIAL_TAG, true);
	}

	@Click
	protected void logo() {
		showHome();
	}

	long exitClickTime;

	/**
	 * The pager adapter is created here because onReadyToGo may set it on the pager during
	 * setup().
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = new SectionsPagerAdapter(getSupportFragmentManager());
		lockOrientation();
	}

	/**
	 * Renews the login session first, so that when updateAppState leaves the splash screen the
	 * session is already being refreshed.
	 */
	@Subscribe
	public void onAppStateChanged(AppStateController.Changed event) {
		if (appStateController.isOperational() && loginManager.isLoggedIn()) {
			loginManager.renewSession();
		}
		updateAppStateNoRte();
	}

	/**
	 * Any IllegalStateException thrown while fragments are updated is dropped, so an event that
	 * comes at a bad point in the lifecycle leaves the screen as it is instead of crashing.
	 */
	private void updateAppStateNoRte() {
		try {
			updateAppState();
		} catch (IllegalStateException ex) {
		}
	}

	/**
	 * Chooses the screen from the app state: a splash state adds the splash fragment once, outside
	 * the back stack; an operational state removes the splash and then opens home or downloads,
	 * and finally builds the tabs if they are missing.
	 */
	private void updateAppState() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(SPLASH_TAG);
		if (appStateController.isSplash()) {
			if (fragment == null) {
				addNewFragment(SplashFragment_.builder().build(), SPLASH_TAG, false);
			}
		} else if (appStateController.isOperational()) {
			// Going operational while online marks offline mode as accepted; onBackPressed checks
			// this flag to decide between an exit prompt and a direct finish.
			if (!appStateController.isOffline()) {
				appStateController.setOfflineAccepted(true);
			}
			if (fragment != null) {
				// Removed with commitNow so that, by the next step, the splash fragment is gone
				// before home or downloads is added.
				getSupportFragmentManager().beginTransaction().remove(fragment)
						.commitNowAllowingStateLoss();
				// Three cases: no network, not flagged offline and not logged out opens downloads;
				// flagged offline reads the network again and opens downloads or home; anything
				// else, including a logged-out user, opens home.
				if (!AndroidUtils.isNetworkAvailable(this) && !appStateController.isOffline()
						&& !loginManager.wasLoggedOut()) {
					log("go offline");
					showOfflineSplash();
				} else if (appStateController.isOffline() && !loginManager.wasLoggedOut()) {
					appStateController
							.setOffline(!ConnectionBuddy.getInstance().hasNetworkConnection());
					if (appStateController.isOffline()) {
						showDownloads();
					} else {
						showHome();
					}
				} else {
					showHome();
				}
			} else if (appStateController.isOffline() && !loginManager.wasLoggedOut()) {
				showDownloads();
			}
			// Paired with stopKeepingSessionAlive in onPause, so the session is kept alive only
			// while the activity is resumed.
			mmLoginManager.startKeepingSessionAlive();
			if (!wasStarted || pager.getAdapter() == null || tabs.isEmpty()) {
				wasStarted = true;
				log("READY TO GO, tabs " + pager.getAdapter());
				onReadyToGo();
			}
		}
	}

	public void showDownloads() {
		showDownloads(null);
	}

	private void showOfflineSplash() {
		showDownloads();
	}

	/**
	 * Clears the list before filling it so that calling it again gives five tabs, not ten;
	 * positions come out as Tv 0, Movies 1, Kids 2, Available 3, More 4.
	 */
	private void onReadyToGo() {
		log("ready to go");
		tabs.clear();
		tabs.add(TabType.Tv);
		tabs.add(TabType.Movies);
		tabs.add(TabType.Kids);
		tabs.add(TabType.Available);
		tabs.add(TabType.More);
		// The adapter must be set before setupWithViewPager, which creates one TabLayout tab per
		// adapter page; setCustomTabs then needs those tabs to exist.
		pager.setAdapter(adapter);
		tabLayout.setupWithViewPager(pager);
		setCustomTabs();
	}

	/**
	 * Gives each tab an ImageView, then sets the icons; while the home overlay is shown no tab is
	 * drawn as selected, because home belongs to no tab.
	 */
	private void setCustomTabs() {
		for (int i = 0; i < tabs.size(); i++) {
			setCustomViewForTab(i);
		}
		setTabLayoutIcons();
		if (isHomeVisible()) {
			for (int i = 0; i < tabLayout.getTabCount(); i++) {
				TabLayout.Tab tab = tabLayout.getTabAt(i);
				if (tab != null) {
					// The cast relies on setCustomViewForTab having given this tab an ImageView;
					// the loop above does that for every entry of tabs.
					ImageView view = (ImageView) tab.getCustomView();
					view.setSelected(false);
				}
			}
		}
	}

	@DimensionPixelSizeRes(R.dimen.product_width)
	protected int productWidth;

	@DimensionPixelSizeRes(R.dimen.size_4dp)
	protected int sizeOf4dp;

	/**
	 * Fits at least three covers in a row. Example: a width of 1080 px with sizeOf4dp 12 gives
	 * padding 24 and width 1056; with productWidth 330, perRow is 3, coverWidth is 1056 / 3 - 24 =
	 * 328, and coverHeight is 328 / 0.6972973, which is 470. A productWidth of 400 gives perRow 2,
	 * which is raised to 3.
	 */
	private void measureDefCoverSize() {
		final int padding = sizeOf4dp * 2;
		Point size = new Point();
		windowManager.getDefaultDisplay().getSize(size);

		int width = size.x - padding;
		int perRow = width / productWidth;
		if (perRow < 3) {
			perRow = 3;
		}
		this.coverWidth = width / perRow - padding;
		// cover aspect ratio (width / height)
		this.coverHeight = (int) (coverWidth / 0.6972973F);
		log("Cover image getItemCount " + coverWidth + "x" + coverHeight);
	}

	/**
	 * Cover sizes are measured first so the fragments can read getCoverWidth and getCoverHeight;
	 * the tabs are built here only if the app is already operational, and otherwise updateAppState
	 * builds them on a later state change.
	 */
	@AfterViews
	protected void setup() {
		stats.dev("MainActivity.onCreate");
		measureDefCoverSize();

		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportFragmentManager().addOnBackStackChangedListener(this);
		info.setVisibility(View.GONE);

		appStateController.initializeIfNeeded();

		// A limit of 4 keeps four pages on each side of the current one, so all five tab fragments
		// stay alive once created.
		pager.setOffscreenPageLimit(4);
		// The indicator stays transparent until a tab is really chosen; postUpdateTabIconSelection
		// turns it orange.
		tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.trans));

		if (appStateController.isOperational()) {
			log("is operational");
			onReadyToGo();
		}
		pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(final int position) {
				// While the home overlay is attached, a page change is neither activated nor
				// allowed to remove home; callers such as showTv remove home on their own.
				if (isHomeVisible()) {

					log("big change: page " + position + " selected, but home is visible");
					return;
				}

				activatePage(position);
				removeHomeIfPresent();
			}

			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		// Read last, after the pager listener and tabs are set up, so a launch intent can open
		// screens on top of them.
		processIntent(getIntent());
	}

	/**
	 * Handles three kinds of launch intent: a TV program id opens program details,
	 * ACTION_OFFLINE_SHOW opens downloads or one offline series, and ACTION_OFFLINE_PLAY starts
	 * local playback, asking to resume when a bookmark exists.
	 */
	private void processIntent(Intent intent) {
		log("PROCESS INTENT: " + intent);
		if (intent.hasExtra("program_id")) {
			int programId = intent.getIntExtra("program_id", -1);
			int channelId = intent.getIntExtra("channel_id", -1);
			// A missing date extra gives 0, which is the epoch.
			Date date = new Date(intent.getLongExtra("date", 0));
			showTvProgramDetails(channelId, programId, date);
			// The extra is removed so that processing the same Intent object again does not open
			// the details a second time.
			intent.removeExtra("program_id");
		} else if (ACTION_OFFLINE_SHOW.equals(intent.getAction())) {
			int productId = intent.getIntExtra(MainActivity.PARAM_OFFLINE_PRODUCT_ID, -1);
			int episodeId = intent.getIntExtra(MainActivity.PARAM_OFFLINE_EPISODE_ID, -1);
			if (episodeId == -1) {
				showDownloads(productId);
			} else {
				showOfflineSerialDetails(productId, episodeId);
			}
		} else if (ACTION_OFFLINE_PLAY.equals(intent.getAction())) {
			// processIntent returns right after the permission request, so the offline play
			// request is not carried out in this pass.
			if (!hasStoragePermission()) {
				requestStoragePermission();
				return;
			}
			final int productId = intent.getIntExtra(MainActivity.PARAM_OFFLINE_PRODUCT_ID, -1);
			final int episodeId = intent.getIntExtra(MainActivity.PARAM_OFFLINE_EPISODE_ID, -1);
			final String lrmId = intent.getStringExtra(PARAM_OFFLINE_LRM_ID);
			final String title = intent.getStringExtra(MainActivity.PARAM_OFFLINE_TITLE);
			final Integer rating = intent.getIntExtra(MainActivity.PARAM_OFFLINE_RATING, -1);
			// A negative rating, which includes the -1 default for a missing extra, is passed on
			// as null.
			final Integer ratingOrNull = rating < 0 ? null : rating;
			final Boolean hardwareDecoParam = intent.getBooleanExtra(PARAM_OFFLINE_HARD_DECO, true);
			// The stored bookmark is in seconds while the player takes milliseconds: a bookmark of
			// 90 starts playback at 90000, and "no" starts at 0.
			final Integer bookmark = offlineModeManager.getBookmark(productId, episodeId);
			if (bookmark != null && bookmark > 0) {
				MaterialDialog.SingleButtonCallback onClickAsk = new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(MaterialDialog dialog, final DialogAction which) {
						playOffline(productId, episodeId, lrmId, title, ratingOrNull, bookmark * 1000,
								hardwareDecoParam);
					}
				};

				new MaterialDialog.Builder(this)
						.title("")
						.content(
								String.format(getString(R.string.continue_watching_question),
										strings.formatDurationFromSeconds(bookmark)))
						.positiveText("tak")
						.negativeText("nie")
						.onPositive(onClickAsk)
						.onNegative(new MaterialDialog.SingleButtonCallback() {

							@Override
							public void onClick(@NonNull MaterialDialog dialog,
									@NonNull DialogAction which) {
								playOffline(productId, episodeId, lrmId, title, ratingOrNull, 0,
										hardwareDecoParam);
							}
						}).show();
			} else {
				playOffline(productId, episodeId, lrmId, title, ratingOrNull, bookmark, hardwareDecoParam);
			}
		}
	}

	/**
	 * Starts VideoActivity in a new task for a local file, passing both storage roots from
	 * LocalMediaManager so the player can look for the content id in either one.
	 */
	private void playOffline(final int productId, final int episodeId, final String localContentId,
			final String title, final Integer rating, final Integer bookmark,
			Boolean hardwareDecoParam) {
		log("play offline productId:" + productId);
		log("play offline episodeId:" + episodeId);
		log("play offline title:" + title);
		VideoActivity_.intent(this)
				.flags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.title(title)
				.rating(rating)
				.bookmark(bookmark)
				.productId(episodeId)
				.mainProductId(productId)
				.localContentId(localContentId)
				.internalStorage(localMediaManager.getInternalStorageDir().getAbsolutePath())
				.externalStorage(localMediaManager.getExternalStorageDir().getAbsolutePath())
				.mediaType(VideoActivity.MediaType.LocalVod).hardwareDecoding(hardwareDecoParam).start();

	}

	/**
	 * A running instance receives new launches here; getIntent() is not replaced, so only the
	 * intent passed in is read.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		processIntent(intent);
	}

	/**
	 * Posted to run after the current event has been handled, so getSelectedTabPosition reads the
	 * tab just chosen; only that tab's icon is marked selected and the indicator turns orange.
	 */
	private void postUpdateTabIconSelection() {
		log("Update selected icon");
		handler.post(new Runnable() {
			@Override
			public void run() {
				for (int i = 0; i < tabLayout.getTabCount(); i++) {
					ImageView imageView = (ImageView) tabLayout
							.getTabAt(i).getCustomView();
					imageView.setSelected(i == tabLayout.getSelectedTabPosition());
				}
				tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.orange));
			}
		});
	}

	/**
	 * Home is removed with an asynchronous commit, so isHomeVisible may still return true for the
	 * rest of the current call.
	 */
	private void removeHomeIfPresent() {
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(HOME_TAG);
		log("remove home " + fragment);
		if (fragment != null) {
			getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
		}
		postUpdateTabIconSelection();
	}

	/**
	 * FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<item id>", and that
	 * tag is used here to find the page fragment. If the pager has not created it yet, the call is
	 * posted again until the fragment exists; a fragment that exists but is not Activable is left
	 * alone.
	 */
	private void activatePage(final int position) {
		log("big change: activate page " + position);

		closeSnackbar();

		if (!appStateController.isOperational()) {
			Timber.i("not ready to go");
			return;
		}
		setTabLayoutIcons();
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + pager.getId() + ":" + adapter.getItemId(position));
		Timber.i("activate: " + fragment);
		if (fragment instanceof Activable) {
			((Activable) fragment).activate();
		} else if (fragment == null) {
			new Handler().post(new Runnable() {
				@Override
				public void run() {
					activatePage(position);
				}
			});
			log("no page to activate");
		}
	}

	/**
	 * Tab i takes its icon from tabs.get(i); this lines up because onReadyToGo builds the
	 * TabLayout tabs from the same list.
	 */
	private void setTabLayoutIcons() {
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			setTabIcon(i, tabs.get(i));
		}
	}

	/**
	 * Tablets get the 36 size and phones the 24 size; a missing tab is skipped.
	 */
	private void setTabIcon(int i, TabType tabType) {
		TabLayout.Tab tab = tabLayout.getTabAt(i);
		if (tab == null) {
			return;
		}

		switch (tabType) {
			case Tv:
				tab.setIcon(isTablet() ? R.drawable.ic_tv_36 : R.drawable.ic_tv_24);
				break;
			case Movies:
				tab.setIcon(isTablet() ? R.drawable.ic_vod_36 : R.drawable.ic_vod_24);
				break;
			case Series:
				tab.setIcon(isTablet() ? R.drawable.ic_series_36 : R.drawable.ic_series_24);
				break;
			case Kids:
				tab.setIcon(isTablet() ? R.drawable.ic_kids_36 : R.drawable.ic_kids_24);
				break;
			case Available:
				tab.setIcon(isTablet() ? R.drawable.ic_payments_36 : R.drawable.ic_payments_24);
				break;
			case More:
				tab.setIcon(isTablet() ? R.drawable.ic_more_36 : R.drawable.ic_more_24);
				break;
		}

	}

	/**
	 * The order of the constants does not decide tab positions; the tabs list does.
	 */
	enum TabType {
		Tv,
		Movies,
		Series,
		Kids,
		Available,
		More
	}

	/**
	 * Backs the adapter's page count, items and titles as well as getTabPosition; it stays empty
	 * until onReadyToGo runs.
	 */
	private final List<TabType> tabs = Lists.newArrayList();

	public void showRemembered() {
		replaceFragment(FavoritesFragment_.builder().build(), FAVORITES_TAG, true);
	}

	/**
	 * Unlike the TV and packet payments, this path does not clear the PaymentManager before adding
	 * the payment screen.
	 */
	public void showVodPayment(int productId) {
		addNewFragment(
				PaymentFragment_.builder().productId(productId)
						.productType(PaymentFragment.ProductType.Vod).build(), PAYMENT_TAG, true);
	}

	public void showSerialPayment(int productId) {
		addNewFragment(
				PaymentFragment_.builder().productId(productId)
						.productType(PaymentFragment.ProductType.Serial).build(), PAYMENT_TAG, true);
	}

	/**
	 * Payment data is cleared only when no load is running, so a request in progress is left
	 * alone.
	 */
	public void showTvPayment(int productId) {
		if (!paymentManager.isLoading()) {
			paymentManager.clear();
		}
		addNewFragment(
				PaymentFragment_.builder().productId(productId)
						.productType(PaymentFragment.ProductType.Live).build(), PAYMENT_TAG, true);
	}

	@Bean
	PaymentManager paymentManager;

	/**
	 * Packets need a logged-in user; without one the login screen opens instead.
	 */
	public void showPacketPayment(int productId) {
		if (!loginManager.isLoggedIn()) {
			showLogIn();
			return;
		}
		if (!paymentManager.isLoading()) {
			paymentManager.clear();
		}
		addNewFragment(
				PaymentFragment_.builder().productId(productId)
						.productType(PaymentFragment.ProductType.Packet).build(), PAYMENT_TAG, true);
	}

	public void showGallery(int productId, boolean isMovie) {

		GalleryActivity2_.intent(this).productId(productId).isMovie(isMovie).start();
	}

	public void showInfoMessage(int infoMessage) {
		new MaterialDialog.Builder(this).title(R.string.app_name).content(infoMessage)
				.positiveText(R.string.ok).show();
	}

	/**
	 * Pops back to and including the product details entry, along with anything stacked above it.
	 */
	public void dropProductsHistory() {
		getSupportFragmentManager().popBackStack(PRODUCT_TAG, FragmentManager.POP_BACK_STACK_INCLUSIVE);
	}

	/**
	 * ViewPager does not report a selection when the item does not change, so when TV is already
	 * current the page is activated directly. Smooth scrolling is turned off under the home
	 * overlay, and home is then removed.
	 */
	public void showTv() {
		if (pager.getCurrentItem() == getTabPosition(TabType.Tv)) {
			activatePage(pager.getCurrentItem());
		}
		pager.setCurrentItem(getTabPosition(TabType.Tv), !isHomeVisible());
		if (isHomeVisible()) {
			removeHomeIfPresent();
		}
	}

	/**
	 * Returns -1 when the tab is not in the list, for example before onReadyToGo has filled it.
	 */
	private int getTabPosition(TabType tab) {
		return tabs.indexOf(tab);
	}

	public void showTvChannel(int currentChannel) {
		showTvChannel(currentChannel, null);
	}

	public void showTvChannelAndPlay(int currentChannel) {
		showTvChannel(currentChannel, AfterLoadAction.Play);
	}

	/**
	 * Earlier EPG entries are popped first, so only one TV schedule screen sits on the back stack.
	 */
	private void showTvChannel(int channelId,
			AfterLoadAction after) {
		dropEpgFragments();
		addNewFragment(TvDayProgramsFragment_.builder().startChannelId(channelId).afterLoadAction(after).build(),
				EPG_TAG, true);
	}

	/**
	 * Adds the "maina: " prefix so this activity's lines can be found in the Timber output.
	 */
	@Override
	protected void log(String message) {
		Timber.i("maina: " + message);
	}

	public void showTvProgramDetails(int channelId, int programId, Date date) {
		showTvProgramDetails(channelId, programId, date, null);
	}

	public void showTvProgramDetailsAndPlay(int channelId, int programId, Date date) {
		showTvProgramDetails(channelId, programId, date, AfterLoadAction.Play);
	}

	/**
	 * Home is added outside the back stack into pagerContainer, so being attached under its tag is
	 * the only sign it is showing; a commit that is still pending is not yet found.
	 */
	private boolean isHomeVisible() {
		return getSupportFragmentManager().findFragmentByTag(HOME_TAG) != null;
	}

	/**
	 * Replaces the container content, whereas showTvChannel adds on top of it.
	 */
	private void showTvProgramDetails(int channelId,
			int programId, Date date, AfterLoadAction after) {
		dropEpgFragments();
		replaceFragment(
				TvDayProgramsFragment_.builder().startChannelId(channelId)
						.programId(programId).afterLoadAction(after)
						.startDate(date).build(), EPG_TAG, true);
	}

	/**
	 * popBackStackImmediate throws IllegalStateException once the state has been saved; that case
	 * is ignored and the back stack is left as it was.
	 */
	private void dropEpgFragments() {
		try {
			getSupportFragmentManager().popBackStackImmediate(EPG_TAG,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch (IllegalStateException e) {

		}
	}

	public void showVod() {
		pager.setCurrentItem(getTabPosition(TabType.Movies), !isHomeVisible());
	}

	public void showSeries() {
		addNewFragment(SeriesFragment_.builder().build(), SERIES_TAG, true);
	}

	/**
	 * Home is laid over the pager in pagerContainer and not put on the back stack, so Back does
	 * not remove it; only a tab touch or a page change through showTv does. activate() is posted
	 * because the fragment is not attached until the commit runs.
	 */
	public void showHome() {

		if (isHomeVisible()) {

			return;
		}
		final HomeFragment fragment = HomeFragment_.builder().build();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.add(R.id.pagerContainer, fragment, HOME_TAG);
		fragmentTransaction.commit();

		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			ImageView imageView = (ImageView) tabLayout.getTabAt(i)
					.getCustomView();
			imageView.setSelected(false);
		}

		handler.post(new Runnable() {
			@Override
			public void run() {
				fragment.activate();
			}
		});
		tabLayout.setSelectedTabIndicatorColor(getResources().getColor(
				android.R.color.transparent));
	}

	@DimensionPixelSizeRes(R.dimen.tab_icon_width)
	protected int tabIconWidth;

	/**
	 * Builds the tab icon view. The touch listener returns false, so TabLayout still handles the
	 * tap; touching the current tab activates it again, since ViewPager reports no change for the
	 * same item.
	 */
	public void setCustomViewForTab(final int tabId) {
		ImageView imageView = new ImageView(this);
		imageView.setId(android.R.id.icon);
		imageView.setOutAnimation(AnimUtils.Style.None);
		imageView.setInAnimation(AnimUtils.Style.None);
		imageView.setTint(getResources().getColorStateList(R.color.selectable_button));

		imageView.setSelected(false);

		imageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				log("big change: tabId " + tabId + " touched, but home is visible? "
						+ isHomeVisible());

				removeHomeIfPresent();
				if (pager.getCurrentItem() == tabId) {
					activatePage(tabId);
				}
				return false;
			}
		});

		imageView.setContentDescription("tab_img_" + tabId);
		// Assumes the tab at tabId already exists, which setupWithViewPager guarantees for every
		// adapter page.
		tabLayout.getTabAt(tabId).setCustomView(imageView);
		tabLayout.getTabAt(tabId).setContentDescription("tab_" + tabId);
		// On tablets the icon gets the fixed tabIconWidth instead of the width the layout gave it.
		if (isTablet()) {
			ViewGroup.LayoutParams lp = imageView.getLayoutParams();
			lp.width = tabIconWidth;
			imageView.setLayoutParams(lp);

		}
	}

	/**
	 * Maps each position through the tabs list to a new fragment; FragmentPagerAdapter calls
	 * getItem only when no fragment with the switcher tag for that position exists, so existing
	 * pages are reused.
	 */
	public class SectionsPagerAdapter extends FragmentPagerAdapter {

		public SectionsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			switch (tabs.get(position)) {
				case Tv:
					return TvCurrentProgramsFragment_.builder().build();
				case Movies:
					return MoviesSectionsFragment_.builder().build();
				case Series:
					return CatalogFragment_.builder().showSeries(true).build();
				case Kids:
					return KidsSectionsFragment_.builder().build();
				case Available:
					return PaymentsPageFragment_.builder().build();
				case More:
					return MoreFragment_.builder().build();
			}
			// Reached only for a TabType that has no case above.
			throw new RuntimeException("unknown tab, position " + position);
		}

		@Override
		public int getCount() {
			return tabs.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return super.isViewFromObject(view, o);
		}

		/**
		 * Titles are upper-cased with the device locale.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			switch (tabs.get(position)) {
				case Tv:
					return getString(R.string.tv).toUpperCase(Locale.getDefault());
				case Movies:
					return getString(R.string.movies).toUpperCase(Locale.getDefault());
				case Series:
					return getString(R.string.series).toUpperCase(Locale.getDefault());
				case Kids:
					return getString(R.string.for_kids).toUpperCase(Locale.getDefault());
				case Available:
					return getString(R.string.payments).toUpperCase(Locale.getDefault());
				case More:
					return getString(R.string.more).toUpperCase(Locale.getDefault());
			}
			throw new RuntimeException("no tab title for item " + position + " - not implemented");
		}
	}

	public void showPackages() {
		addNewFragment(PacketsFragment_.builder().build(), PACKAGES_TAG, true);
	}

	public void showPackageDetails(int packageId) {
		addNewFragment(PacketDetailsFragment_.builder().packageId(packageId).build(),
				PACKAGE_DETAILS_TAG, true);
	}

	public void showRecordings() {
		addNewFragment(RecordingsFragment_.builder().build(), RECORDINGS_TAG, true);

	}

	/**
	 * True only when the TV tab is current and no TV schedule screen is stacked over it.
	 */
	public boolean isTvActive() {
		return pager.getCurrentItem() == getTabPosition(TabType.Tv)
				&& getSupportFragmentManager().findFragmentByTag(EPG_TAG) == null;
	}

	/**
	 * Any back-stack change dismisses the current error snackbar, so an error never outlives the
	 * screen it was shown on.
	 */
	@Override
	public void onBackStackChanged() {
		closeSnackbar();
		if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
			return;
		}
	}

	public void showForKids() {
		pager.setCurrentItem(getTabPosition(TabType.Kids), !isHomeVisible());
	}

	public void showAvailable() {
		pager.setCurrentItem(getTabPosition(TabType.Available), !isHomeVisible());
	}

	/**
	 * Sort and filter options go straight into the catalog fragment, which replaces the container
	 * content and can be popped with Back.
	 */
	public void showAllMovies(SortOptions sortOptions, FilterOptions filterOptions) {
		replaceFragment(
				CatalogFragment_.builder().showSeries(false).sortOptions(sortOptions)
						.filterOptions(filterOptions).build(), ALL_MOVIES_TAG, true);
	}

	public void showAllMoviesForKids(SortOptions sortOptions, FilterOptions filterOptions) {
		replaceFragment(
				CatalogForKidsFragment_.builder().showSeries(false).sortOptions(sortOptions)
						.filterOptions(filterOptions).build(), KIDS_MOVIES_TAG, true);
	}

	/**
	 * Bus event from the catalog: movies open VOD details and everything else opens series
	 * details.
	 */
	@Subscribe
	public void onCatalogProductSelected(CatalogProductSelectedEvent event) {
		Timber.i("product clicked, open: " + event.getId());
		if (event.isMovie()) {
			showVodDetails(event.getId());
		} else {
			showSeriesDetails(event.getId());
		}
	}

	public void showVodDetails(int productId) {
		showVodDetails(productId, null);
	}

	private void showVodDetails(int productId, AfterLoadAction afterLoadAction) {
		replaceFragment(
				ProductFragment_.builder().productId(productId).forMovie(true)
						.afterLoadAction(afterLoadAction).build(), PRODUCT_TAG, true);
	}

	public void showSeriesDetails(int productId) {
		replaceFragment(ProductFragment_.builder().productId(productId).forMovie(false).build(),
				PRODUCT_TAG, true);

	}

	/**
	 * Registers for the bus, errors and connectivity, then runs updateAppStateNoRte to catch up on
	 * state changes missed while paused; the info text is filled even though setup() hides the
	 * view.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		bus.register(this);
		errorManager.register(this);
		ConnectionBuddy.getInstance().registerForConnectivityEvents(this, this);
		updateAppStateNoRte();
		String main = "prod 1.0.10 (102)\n";
		info.setText(main + restClient.getApiUrl() + "\n" + mmRestClient.getApiUrl());
	}

	/**
	 * Undoes onResume's registrations; OnPause is posted before the activity unregisters, so
	 * listeners get it while this activity is still registered.
	 */
	@Override
	protected void onPause() {
		ConnectionBuddy.getInstance().unregisterFromConnectivityEvents(this);
		errorManager.unregister(this);
		bus.post(new OnPause());
		bus.unregister(this);
		mmLoginManager.stopKeepingSessionAlive();
		super.onPause();
	}

	/**
	 * Back must be pressed twice within 1500 ms to exit. Example: a press at 10000 with
	 * exitClickTime 0 shows the prompt and stores 10000; a press at 10900 (900 ms later) finishes;
	 * a press at 12000 instead (2000 ms later) prompts again. Offline mode shows a dialog whose
	 * button finishes; otherwise a short toast is shown.
	 */
	private void askToExit(final boolean offline) {
		Timber.e("ask to exit " + offline);
		if (System.currentTimeMillis() - exitClickTime > 1500) {
			exitClickTime = System.currentTimeMillis();
			if (offline) {
				toastUtils.showOfflineExitDialog(this,
						new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog,
									@NonNull DialogAction which) {
								MainActivity.this.finish();
							}
						});
			} else {
				toastUtils.displayShort(getString(R.string.exit_question));
			}
			return;
		}
		finish();
	}

	/**
	 * Empty event posted on the bus from onPause.
	 */
	public class OnPause {

	}

	/**
	 * Resets the app state on every finish, so the next launch starts from a fresh state.
	 */
	@Override
	public void finish() {
		appStateController.reset();
		super.finish();
	}

	/**
	 * With an empty back stack Back asks to exit. Offline, with downloads showing and no offline
	 * series screen above, Back exits too: with a prompt if offline mode was accepted and at once
	 * if not. Otherwise the default pop runs.
	 */
	@Override
	public void onBackPressed() {
		if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
			askToExit(false);
		} else {
			try {
				Timber.e("entry count " + getSupportFragmentManager().getBackStackEntryCount());
				Timber.e(" getSupportFragmentManager().findFragmentByTag(DOWNLOADS_TAG) != null "
						+ (getSupportFragmentManager().findFragmentByTag(DOWNLOADS_TAG) != null));
				Timber.e("appStateController.isOffline() " + appStateController.isOffline());
				if (getSupportFragmentManager().getBackStackEntryCount() >= 1
						&& getSupportFragmentManager().findFragmentByTag(DOWNLOADS_TAG) != null
						&& appStateController.isOffline()
						&& getSupportFragmentManager().findFragmentByTag(OFFLINE_SERIAL_TAG) == null) {
					if (appStateController.isOfflineAccepted()) {
						askToExit(true);
					} else {
						finish();
					}
					return;
				}
				Timber.e("super.onBackPressed();");
				super.onBackPressed();
			} catch (IllegalStateException ex) {
				Crashlytics.logException(ex);
			}
			if (isFinishing() && getSupportFragmentManager().getBackStackEntryCount() == 0) {
				appStateController.reset();
			}
		}
	}

	/**
	 * Searches live TV from the TV tab and VOD from any other tab; a current item beyond the list,
	 * as when tabs is still empty, also falls back to VOD.
	 */
	public void showSearch() {
		if (pager.getCurrentItem() >= tabs.size()) {
			showSearchVod();
			return;
		}
		switch (tabs.get(pager.getCurrentItem())) {
			case Tv:
				showSearchLive();
				break;
			default:
				showSearchVod();
		}
	}

	public void showSearchVod() {
		replaceFragment(SearchPager_.builder().startPage(SearchPager.StartPage.Vod).build(), SEARCH_TAG, true);
	}

	public void showSearchLive() {
		replaceFragment(SearchPager_.builder().startPage(SearchPager.StartPage.Live).build(), SEARCH_TAG, true);
	}

	public void showSearchSeries() {
		replaceFragment(SearchPager_.builder().startPage(SearchPager.StartPage.Series).build(), SEARCH_TAG,
				true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.search, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_search:
				showSearch();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Clears the whole back stack first, so Back from settings returns to the tabs.
	 */
	public void showSettings() {
		dropHistory();
		replaceFragment(SettingsFragment_.builder().build(), SETTINGS_TAG, true);
	}

	/**
	 * Login screen for a parental lock request; any product queued for reload after login is
	 * forgotten.
	 */
	public void showLogIn(ParentPinManager.LockType lockType) {
		loginManager.clearProductToReload();
		replaceFragment(LoginWithPinFragment_.builder().lockType(lockType).build(), LOGIN_TAG, true);
	}

	public void showLogIn() {
		showLogIn(false);
	}

	/**
	 * Does nothing while a login is already running; it also cancels any pending parent PIN retry,
	 * so that retry does not fire after the login.
	 */
	public void showLogIn(boolean showDownloads) {
		if (loginManager.isLoading()) {
			return;
		}
		loginManager.clearProductToReload();
		parentPinManager.cancelRetryAction();
		replaceFragment(LoginWithPinFragment_.builder().showDownloads(showDownloads).build(),
				LOGIN_TAG, true);
	}

	/**
	 * The product is stored on the login manager before the screen opens, so it is already set
	 * when the login screen appears.
	 */
	public void showLogInAndReloadProductAfter(int productId, boolean showDownloads) {
		loginManager.setProductToReload(productId, showDownloads);
		parentPinManager.cancelRetryAction();
		replaceFragment(LoginWithPinFragment_.builder().build(), LOGIN_TAG, true);
	}

	/**
	 * A null name with POP_BACK_STACK_INCLUSIVE pops every entry; an IllegalStateException after
	 * the state is saved is ignored.
	 */
	@Override
	public void dropHistory() {
		try {
			getSupportFragmentManager().popBackStackImmediate(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch (IllegalStateException e) {

		}
	}

	public void showPaymentsList() {
		addNewFragment(PaymentsFragment_.builder().build(), PAYMENTS_TAG, true);
	}

	public void showWallet() {
		addNewFragment(WalletFragment_.builder().build(), WALLET_TAG, true);
	}

	@LongClick(R.id.logoImage)
	protected void longLogo() {

	}

	public void openDevicesList() {
		addNewFragment(DevicesFragment_.builder().build(), DEVICES_TAG, true);
	}

	/**
	 * Adds over the current container content, leaving the previous fragment in place beneath it.
	 * The tag is also the back-stack name, and commitAllowingStateLoss avoids a throw after the
	 * state is saved, at the cost of losing the change if the activity is later restored.
	 */
	protected void addNewFragment(BaseFragment baseFragment, String tag, boolean addToStack) {
		Timber.d("MainActivity", "addNewFragment " + tag + " " + baseFragment);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.container, baseFragment, tag);
		if (addToStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Removes every fragment in the container before adding this one; with addToStack, Back
	 * restores them.
	 */
	protected void replaceFragment(BaseFragment baseFragment, String tag, boolean addToStack) {
		Timber.d("MainActivity", "replaceFragment " + tag);
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.container, baseFragment, tag);
		if (addToStack) {
			transaction.addToBackStack(tag);
		}
		transaction.commitAllowingStateLoss();
	}

	/**
	 * Handles an error in one of three ways: an under-construction error becomes a full-screen
	 * fragment with the error kept for retry; an ID verification error opens a dialog with the
	 * product id and type from the exception, or null when there is no exception; any other error
	 * shows an indefinite snackbar.
	 */
	@Override
	public void dispatchError(final ErrorManager.ErrorHolder error) {
		log("show error" + error);
		// Any earlier snackbar is dismissed first, so at most one error is on screen.
		closeSnackbar();
		if (error.isUnderConstruction()) {
			errorManager.setErrorToRetry(error);
			// The old under-construction fragment is removed first so a second copy is never
			// added.
			removeUnderConstruction();
			addNewFragment(UnderConstructionFragment_.builder().build(), UNDER_CONSTRUCTION_TAG,
					false);
			return;
		}
		if (error.isIdVerification()) {
			errorManager.setErrorToRetry(null);
			IdNumberDialog_
					.builder()
					.productId(
							error.getException() != null ? error.getException().getProductId()
									: null)
					.productType(
							error.getException() != null ? error.getException().getProductType()
									: null).build()
					.show(getSupportFragmentManager(), "[IdVerifDialog]");
			return;
		}
		errorManager.setErrorToRetry(null);
		snackbar = Snackbar.make(mainFrame, error.getErrorMessage(), Snackbar.LENGTH_INDEFINITE)
				.setCallback(new Snackbar.Callback() {

					@Override
					public void onDismissed(Snackbar snackbar, int event) {
						super.onDismissed(snackbar, event);
					}
				});
		// Captured so the click below dismisses this snackbar, even after the field has moved on
		// to a newer one or been set to null.
		final Snackbar thisSnackbar = snackbar;

		if (error.canRetry()) {
			snackbar.setAction(getString(R.string.try_again), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					error.retry();
				}
			});
		}
		View sbView = snackbar.getView();
		View textView = sbView.findViewById(R.id.snackbar_text);
		// Allows up to three lines of error text instead of the default limit.
		if (textView instanceof TextView) {
			((TextView) textView).setMaxLines(3);
		}
		snackbar.getView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				thisSnackbar.dismiss();
			}
		});
		snackbar.show();

	}

	/**
	 * Clearing the field makes a second call a no-op.
	 */
	private void closeSnackbar() {
		if (snackbar == null) {
			return;
		}
		snackbar.dismiss();
		snackbar = null;
	}

	/**
	 * Empty bus message; receiving it opens the plain login screen.
	 */
	public static class ShowLoginScreen {

	}

	@Subscribe
	public void onShowLoginScreenMessage(ShowLoginScreen message) {
		showLogIn();
	}

	@Subscribe
	public void onEvent(ParentPinManager.RequirePin pin) {
		log("Request user action " + pin);
		// 1: parent PIN, 2: parental control screen, 3: login screen
		switch (pin.getCode()) {
			case 1:
				showParentPin(pin.getLockType());
				break;
			case 2:
				showParentAccept(pin.getLockType());
				break;
			case 3:
				showLogIn(pin.getLockType());
				break;
		}
	}

	/**
	 * Skipped while a parental control screen is already attached.
	 */
	public void showParentAccept(ParentPinManager.LockType lockType) {
		if (getSupportFragmentManager().findFragmentByTag(PARENT_INFO_TAG) != null) {
			return;
		}
		addNewFragment(ParentalControlFragment_.builder().lockType(lockType).build(),
				PARENT_INFO_TAG, true);
	}

	public void showParentAccept(ParentalControlFragment.PostAction postAction) {
		if (getSupportFragmentManager().findFragmentByTag(PARENT_INFO_TAG) != null) {
			return;
		}
		addNewFragment(ParentalControlFragment_.builder().postAction((postAction)).build(),
				PARENT_INFO_TAG, true);
	}

	public void removeParentalControlFragments() {
		try {
			this.getSupportFragmentManager().popBackStackImmediate(PARENT_INFO_TAG,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
		} catch (IllegalStateException e) {

		}

	}

	/**
	 * Parental control screens are popped first, so the PIN screen replaces them on the back
	 * stack; the call is skipped while a PIN screen is already attached.
	 */
	public void showParentPin(ParentPinManager.LockType lockType) {
		if (getSupportFragmentManager().findFragmentByTag(PARENT_PIN_TAG) != null) {
			return;
		}
		removeParentalControlFragments();
		addNewFragment(ParentPinFragment_.builder().lockType(lockType).build(), PARENT_PIN_TAG,
				true);
	}

	public void showParentPin(ParentPinFragment.PostAction postAction) {
		if (getSupportFragmentManager().findFragmentByTag(PARENT_PIN_TAG) != null) {
			return;
		}
		removeParentalControlFragments();
		addNewFragment(ParentPinFragment_.builder().postAction(postAction).build(), PARENT_PIN_TAG,
				true);
	}

	@Bean
	protected LocalMediaManager localMediaManager;

	/**
	 * Each play method sets mainProductId and mediaType before play(); episodes are the only case
	 * that keeps a parent product id.
	 */
	public void playMovie(int videoId, String videoTitle) {
		this.mainProductId = null;
		this.mediaType = VideoActivity.MediaType.Vod;
		play(videoId, videoTitle, "MOVIE", null);
	}

	public void playEpisode(final int videoId, String videoTitle,
								 final int mainProductId) {
		this.mainProductId = mainProductId;
		this.mediaType = VideoActivity.MediaType.Episode;
		play(videoId, videoTitle, "MOVIE", null);
	}

	public void playRecording(int videoId, String videoTitle, String logo) {
		this.mainProductId = null;
		this.mediaType = VideoActivity.MediaType.Recording;
		play(videoId, videoTitle, "RECORDING", logo);
	}

	public void playCathup(int videoId, String videoTitle, String logo) {
		this.mainProductId = null;
		this.mediaType = VideoActivity.MediaType.Catchup;
		play(videoId, videoTitle, "CATCHUP", logo);
	}

	public void playLive(int videoId, String videoTitle, String logo) {
		this.mainProductId = null;
		this.mediaType = VideoActivity.MediaType.Live;
		play(videoId, videoTitle, "LIVE", logo);
	}

	/**
	 * Rooted devices get an error dialog and nothing is loaded. Otherwise the video fields are
	 * stored for the StateChanged handler and a configuration load starts; a type string with no
	 * case loads nothing.
	 */
	private void play(int videoId, String videoTitle, String videoType, String logo) {
		if (ObvoLorPlayerUtils.isRooted(this)) {
			toastUtils.showErrorDialog(this, getString(R.string.cant_play_video, "0310"));
			return;
		}
		this.videoId = videoId;
		this.videoTitle = videoTitle;
		this.videoType = videoType;
		this.videoLogo = logo;
		switch (videoType) {
			case "CATCHUP":
				playerConfigurationManager.loadCatchup(videoId);
				break;
			case "LIVE":
				playerConfigurationManager.loadLive(videoId);
				break;
			case "MOVIE":
				playerConfigurationManager.loadMovie(videoId);
				break;
			case "RECORDING":
				playerConfigurationManager.loadRecording(videoId);
				break;
		}
	}

	/**
	 * Acts only on the final state of the pending id. Example: after playLive(7, ...) an event for
	 * id 5 is ignored, an event for 7 while it is still loading is ignored, and an event for 7
	 * once it is loaded starts the player and sets videoId to 0, so later events for 7 do nothing.
	 */
	@Subscribe
	public void onEvent(PlayerConfigurationManager.StateChanged event) {
		if (videoId != event.getId()) {
			return;
		}
		if (playerConfigurationManager.isLoading(videoId)) {
			return;
		}

		if (playerConfigurationManager.has(videoId)) {
			play(playerConfigurationManager.get(videoId), videoId, videoTitle, videoType);
			this.videoId = 0;
		} else if (playerConfigurationManager.hasError()) {
			toastUtils.showErrorDialog(this, playerConfigurationManager.getError());
		}
	}

	/**
	 * A non-zero bookmark asks whether to resume; otherwise playback starts at 0.
	 */
	private void play(PlayerConfiguration playerConfiguration, final int videoId, String videoTitle,
			String videoType) {
		if (playerConfiguration.getBookmark() != 0) {
			askToStartFromBookmark(videoId, playerConfiguration.getBookmark());

		} else {
			startMoviePlayerFrom(videoId, 0);
		}
	}

	@Bean
	protected Strings strings;

	@Bean
	protected SearchEpgManager searchEpgManager;

	/**
	 * The bookmark is in seconds: 125 appears in the question as a formatted duration, and "tak"
	 * starts the player at 125000 ms, while "nie" starts at 0.
	 */
	private void askToStartFromBookmark(final int videoId, final int bookmark) {
		MaterialDialog.SingleButtonCallback onClickAsk = new MaterialDialog.SingleButtonCallback() {

			@Override
			public void onClick(MaterialDialog dialog, final DialogAction which) {
				startMoviePlayerFrom(videoId, bookmark * 1000);
			}
		};

		new MaterialDialog.Builder(this)
				.title("")
				.content(
						String.format(getString(R.string.continue_watching_question),
								strings.formatDurationFromSeconds(bookmark)))
				.positiveText("tak")
				.negativeText("nie")
				.onPositive(onClickAsk)
				.onNegative(new MaterialDialog.SingleButtonCallback() {

					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						startMoviePlayerFrom(videoId, 0);
					}
				}).show();

	}

	/**
	 * Builds the player launch from the stored videoType, videoTitle and videoLogo, not from
	 * arguments, using the playlist URL for that type. Only catch-up and movie pass the bookmark,
	 * only live passes timeshift data, and only movie passes mainProductId.
	 */
	private void startMoviePlayerFrom(int videoId, int bookmark) {
		PlayerConfiguration playerConfiguration = playerConfigurationManager.get(videoId);
		switch (videoType) {
			case "CATCHUP":
				VideoActivity_
						.intent(this)
						.url(restClient.getCatchupPlaylistUrl(videoId))
						.productId(videoId)
						.tracking(playerConfiguration.getTracking().serialize())
						.bookmark(bookmark)
						.hardwareDecoding(playerConfiguration.isHardwareDecoding())
						.title(videoTitle)
						.logo(videoLogo)
						.videoSessionId(playerConfiguration.getVideoSessionId())
						.sessionTimeout(
								playerConfiguration.getVideoSession().getSessionTimeLeft())
						.mediaType(VideoActivity.MediaType.Catchup).start();
				break;
			case "LIVE":
				VideoActivity_
						.intent(this)
						.url(restClient.getLivePlaylistUrl(videoId))
						.live(true)
						.tracking(playerConfiguration.getTracking().serialize())
						.timeshiftDurationSeconds(playerConfiguration.getTimeshiftDuration())
						.timeshift(playerConfiguration.isTimeshiftAvailable())
						.productId(videoId).logo(videoLogo)
						.hardwareDecoding(playerConfiguration.isHardwareDecoding())
						.videoSessionId(playerConfiguration.getVideoSessionId())
						.rating(playerConfiguration.getDisplayRating())
						.sessionTimeout(
								playerConfiguration.getVideoSession().getSessionTimeLeft())
						.title(videoTitle).mediaType(VideoActivity.MediaType.Live).start();
				break;
			case "RECORDING":
				VideoActivity_
						.intent(this)
						.title(videoTitle)
						.productId(videoId)
						.logo(videoLogo)
						.tracking(playerConfiguration.getTracking().serialize())
						.rating(playerConfiguration.getDisplayRating())
						.videoSessionId(playerConfiguration.getVideoSessionId())
						.mediaType(VideoActivity.MediaType.Recording)
						.hardwareDecoding(playerConfiguration.isHardwareDecoding())
						.url(restClient.getRecordingPlaylistUrl(videoId))
						.sessionTimeout(
								playerConfiguration.getVideoSession().getSessionTimeLeft())
						.start();
				break;
			case "MOVIE":
				VideoActivity_
						.intent(this)
						.title(videoTitle)
						.productId(videoId)
						.bookmark(bookmark)
						.mainProductId(mainProductId)
						.tracking(ToStringHelper.wrap(playerConfiguration.getTracking()))
						.videoSessionId(playerConfiguration.getVideoSessionId())
						.hardwareDecoding(playerConfiguration.isHardwareDecoding())
						.rating(playerConfigurationManager.get(videoId).getDisplayRating())
						.sessionTimeout(
								playerConfiguration.getVideoSession().getSessionTimeLeft())
						.mediaType(VideoActivity.MediaType.Vod).url(restClient.getMoviePlaylistUrl(videoId))
						.start();
				break;
		}
	}

	/**
	 * Goes through finish(), which also resets the app state.
	 */
	@Subscribe
	public void onEvent(AppStateController.CloseActivity activity) {
		finish();
	}

	/**
	 * Any state other than CONNECTED counts as offline.
	 */
	@Override
	public void onConnectionChange(ConnectivityEvent event) {
		boolean online = event.getState() == ConnectivityState.CONNECTED;
		appStateController.setOffline(!online);
	}

	public boolean hasStoragePermission() {
		return ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * The permission is requested without any follow-up in this class; the caller returns and does
	 * not wait for the result.
	 */
	public void requestStoragePermission() {
		ActivityCompat.requestPermissions(this,
				new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				STORAGE_PERM_REQUEST);
	}
}
