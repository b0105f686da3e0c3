/*
 * Declares the portal's REST API as a Retrofit interface. Each method is one HTTP call, with its
 * path and any fixed query string in the annotation and its arguments bound by @Path, @Query or
 * @Body. Methods are synchronous and return either the body decoded into a model or the raw
 * Response. A failure is thrown as whatever the adapter's ErrorHandler returns, for example an
 * ApiException from ApiErrorHandler. Several endpoints are reachable through more than one method,
 * differing only in which parameters they send.
 */
package pl.prilatro.obvolor.portal.network;

import java.util.List;

import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.models.ApiVersion;
import pl.prilatro.obvolor.portal.models.Banner;
import pl.prilatro.obvolor.portal.models.Bookmark;
import pl.prilatro.obvolor.portal.models.Bookmarks;
import pl.prilatro.obvolor.portal.models.Category;
import pl.prilatro.obvolor.portal.models.CheckedAgreements;
import pl.prilatro.obvolor.portal.models.ContactForm;
import pl.prilatro.obvolor.portal.models.Device;
import pl.prilatro.obvolor.portal.models.Document;
import pl.prilatro.obvolor.portal.models.EpgProductList;
import pl.prilatro.obvolor.portal.models.EpgProgram;
import pl.prilatro.obvolor.portal.models.Epgs;
import pl.prilatro.obvolor.portal.models.HttpSessionPingResponse;
import pl.prilatro.obvolor.portal.models.IdNumberVerification;
import pl.prilatro.obvolor.portal.models.IdObject;
import pl.prilatro.obvolor.portal.models.LoginRequest;
import pl.prilatro.obvolor.portal.models.MmLoginRequest;
import pl.prilatro.obvolor.portal.models.MmLoginResponse;
import pl.prilatro.obvolor.portal.models.Packet;
import pl.prilatro.obvolor.portal.models.ParentPin;
import pl.prilatro.obvolor.portal.models.Payments;
import pl.prilatro.obvolor.portal.models.PlayerConfiguration;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.models.ProductList;
import pl.prilatro.obvolor.portal.models.PromotionCheckResponse;
import pl.prilatro.obvolor.portal.models.PromotionCode;
import pl.prilatro.obvolor.portal.models.Recommendations;
import pl.prilatro.obvolor.portal.models.Recording;
import pl.prilatro.obvolor.portal.models.RecordingDirectory;
import pl.prilatro.obvolor.portal.models.RecordingsStats;
import pl.prilatro.obvolor.portal.models.RecoverRequest;
import pl.prilatro.obvolor.portal.models.RegisterRequest;
import pl.prilatro.obvolor.portal.models.Regulation;
import pl.prilatro.obvolor.portal.models.Section;
import pl.prilatro.obvolor.portal.models.SmsPaymentRequest;
import pl.prilatro.obvolor.portal.models.Subscriber;
import pl.prilatro.obvolor.portal.models.SubscriberDetail;
import pl.prilatro.obvolor.portal.models.VideoSessionPingResponse;
import pl.prilatro.obvolor.portal.models.WalletAmount;
import pl.prilatro.obvolor.portal.models.WalletFundRequest;
import pl.prilatro.obvolor.portal.models.WalletItems;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.DELETE;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.PUT;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ApiConnector {
	/**
	 * Array-style query keys. getEpg, getEpgByCat and getSingleEpg use these constants, but other
	 * methods write the category[] and filter[] keys as literals, so a rename must change both.
	 */
	public static final String LIVE_PARAM = "live[]";
	public static final String LIVE_ID_PARAM = "liveId[]";
	public static final String FILTER_PARAM = "filter[]";
	public static final String CATEGORY_PARAM = "category[]";


	@POST("/subscriber/login") Subscriber login(@Body LoginRequest request);

	/**
	 * The id is the entire request body, encoded by the adapter's converter rather than sent in
	 * the path or query.
	 */
	@POST("/subscriber/logout") String logout(@Body int subscriberId);

	/**
	 * Returns the raw Response, so the caller reads the status and body itself.
	 */
	@POST("/subscriber/register") Response register(@Body RegisterRequest request);

	@POST("/subscriber/password/forgot") Response recover(@Body RecoverRequest request);

	@GET("/banner/list") List<Banner> getBanners();

	/**
	 * Bookmarks share one path, and the fixed type query picks the list: FAVOURITE here and for
	 * adding or deleting a favourite, WATCHED for setWatched and deleteBookmark.
	 */
	@GET("/subscriber/bookmark?type=FAVOURITE") Bookmarks getFavorites();

	/**
	 * Each element of age becomes its own filter[] pair, so ["a", "b"] sends
	 * filter[]=a&filter[]=b; a null category or age leaves that key out.
	 */
	@GET("/product/live/list?current=false") Epgs getLiveListNoPrograms(@Query("firstResult") long firstResult, @Query("maxResults") int maxResults, @Query("category[]") String category, @Query("filter[]") List<String> age);

	/**
	 * Same list as above, but with epgLimit=3 fixed in the path and a caller-chosen sort and
	 * order.
	 */
	@GET("/product/live/list?epgLimit=3") Epgs getLiveList(@Query("firstResult") long firstResult, @Query("maxResults") int maxResults, @Query("category[]") String category, @Query("sort") String sort, @Query("order") String order, @Query("filter[]") List<String> age);

	/**
	 * getEpg, getEpgByCat and getSingleEpg hit one endpoint over a since..till window and differ
	 * only in the selecting key: live[], category[] or liveId[].
	 */
	@GET("/product/live/epg/list") Epgs getEpg(@Query("since") long since, @Query("till") long till, @Query(LIVE_PARAM) String channelIds);

	@GET("/product/live/epg/list") Epgs getEpgByCat(@Query("since") long since, @Query("till") long till, @Query(CATEGORY_PARAM) String category);

	/**
	 * Boxed Long bounds let a caller pass null to drop since or till, which the primitive long
	 * versions always send.
	 */
	@GET("/product/live/epg/list") Epgs getSingleEpg(@Query("since") Long since, @Query("till") Long till, @Query(LIVE_ID_PARAM) int epgId);

	/**
	 * getProductVodListFiltered queries the same endpoint and adds the filter[] list.
	 */
	@GET("/product/vod/list") ProductList getProductVodList(@Query("firstResult") int firstResult, @Query("maxResults") int maxResults, @Query("category[]") String category, @Query("sort") String sort, @Query("order") String order);

	@GET("/product/vod/category/list") List<Category> getVodCategories();

	@GET("/product/live/category/list") List<Category> loadLiveCategories();

	/**
	 * Duplicates getVodCategories: both request the VOD category list.
	 */
	@GET("/product/vod/category/list") List<Category> loadVodCategories();

	/**
	 * Catch-up search and searchEpg below take the same paging and keyword but use different
	 * paths.
	 */
	@GET("/product/live/epg/search/catchup") EpgProductList searchCatchup(@Query("firstResult") int firstResult, @Query("maxResults") int maxResults, @Query("keyword") String text);

	@GET("/product/live/epg/search") EpgProductList searchEpg(@Query("firstResult") int firstResult, @Query("maxResults") int maxResults, @Query("keyword") String text);

	@GET("/product/vod/search") ProductList searchProducts(@Query("firstResult") int firstResult, @Query("maxResults") int maxResults, @Query("keyword") String text);

	/**
	 * Both adult endpoints send the given string as the whole request body.
	 */
	@POST("/subscriber/adult/accept") Response adultConfirmed(@Body String verified);

	@POST("/subscriber/adult/enable") Response enableAdultLock(@Body String verified);

	@POST("/subscriber/adult/pin") Response unlockParentControl(@Body ParentPin playerPin);

	@GET("/payment/agreement/list") List<Agreement> loadPaymentAgreements();

	/**
	 * The payment calls differ only in the last path segment and the body: productId and
	 * scheduleId fill the path, and the list of IdObject is the body.
	 */
	@POST("/payment/product/{productId}/{scheduleId}/wallet") Response walletPayment(@Path("productId") int productId, @Path("scheduleId") int scheduleId, @Body List<IdObject> agreementIds);

	@POST("/payment/product/{productId}/{scheduleId}/test") Response testPayment(@Path("productId") int productId, @Path("scheduleId") int scheduleId, @Body List<IdObject> agreementIds);

	@POST("/payment/product/{productId}/{scheduleId}/free") Response freePayment(@Path("productId") int productId, @Path("scheduleId") int scheduleId, @Body List<IdObject> agreementIds);

	/**
	 * The SMS variant sends an SmsPaymentRequest body instead of an agreement list.
	 */
	@POST("/payment/product/{productId}/{scheduleId}/sms") Response smsPayment(@Path("productId") int productId, @Path("scheduleId") int scheduleId, @Body SmsPaymentRequest request);

	@POST("/payment/product/{productId}/{scheduleId}/postpaid") Response postpaidPayment(@Path("productId") int productId, @Path("scheduleId") int scheduleId, @Body List<IdObject> agreementIds);

	@POST("/product/promotion/code/check") PromotionCheckResponse checkPromotionCode(@Body PromotionCode code);

	@GET("/subscriber/agreement/regulation/list?type=LOGIN") List<Regulation> getRegulations();

	@GET("/subscriber/detail") SubscriberDetail getSubscriberDetail();

	@GET("/subscriber/wallet/free") WalletAmount getWalletAmount();

	@POST("/payment/wallet/fund") Response fundWallet(@Body WalletFundRequest request);

	/**
	 * firstResult is a long offset and maxResults the page size, the same paging pair used by
	 * payments and packets.
	 */
	@GET("/subscriber/wallet/payment/list") WalletItems getWalletItems(@Query("firstResult") long firstResult, @Query("maxResults") int maxResults);

	@GET("/product/vod/serial/list") ProductList getProductVodSerialList(@Query("firstResult") int firstResult, @Query("maxResults") int maxResults, @Query("category[]") String category);

	@GET("/product/vod/list") ProductList getProductVodListFiltered(@Query("firstResult") int firstResult, @Query("maxResults") int maxResults, @Query("category[]") String category, @Query("filter[]") List<String> age, @Query("sort") String sort, @Query("order") String order);

	@GET("/subscriber/agreement/list?optional=true") List<Agreement> loadAgreements();

	@POST("/subscriber/agreement") Response updateAgreements(@Body CheckedAgreements agreements);

	@POST("/subscriber/bookmark?type=FAVOURITE") Response addFavorite(@Body Bookmark bookmark);

	/**
	 * Removal passes the product id as a productId query value, while addFavorite sends a whole
	 * Bookmark body.
	 */
	@DELETE("/subscriber/bookmark?type=FAVOURITE") Response deleteFavorite(@Query("productId") int entityId);

	@POST("/subscriber/bookmark?type=WATCHED") Response setWatched(@Body Bookmark productId);

	@DELETE("/subscriber/bookmark?type=WATCHED") Response deleteBookmark(@Query("productId") int productId);

	@GET("/subscriber/payment/list") Payments getPayments(@Query("firstResult") long firstResult, @Query("maxResults") int maxResults);

	@GET("/subscriber/payment/active/list") Payments getActivePayments(@Query("firstResult") long firstResult, @Query("maxResults") int maxResults);

	/**
	 * The session id is a path segment, and the string argument is sent as the body; the same path
	 * with DELETE is removeVideoSession.
	 */
	@PUT("/product/videosession/{videoSessionId}") VideoSessionPingResponse pingVideoSession(@Path("videoSessionId") String videoSessionId, @Body String nothing);

	/**
	 * The programme id goes in the path and the content string is the request body.
	 */
	@POST("/product/live/recording/epg/{epgProgrammeId}/directory") Recording startRecording(@Path("epgProgrammeId") int epgProgrammeId, @Body String content);

	@GET("/product/live/recording/directory") RecordingDirectory getRecordingsDirectory();

	@GET("/subscriber/recording/statistic") RecordingsStats getRecordingsStats();

	@DELETE("/product/live/recording/{recordingId}") Response deleteRecording(@Path("recordingId") int recordingId);

	@PUT("/subscriber/httpsession") HttpSessionPingResponse pingHttpSession(@Body String nothing);

	/**
	 * getProductVod, getSeriesDetails and getLiveDetails all decode into ProductDetails; the live
	 * one uses the bare /product/{id} path.
	 */
	@GET("/product/vod/{id}") ProductDetails getProductVod(@Path("id") int product);

	@GET("/product/vod/serial/{id}") ProductDetails getSeriesDetails(@Path("id") int seriesId);

	@GET("/product/live/epg/{id}") EpgProgram getProgramDetails(@Path("id") int programId);

	@GET("/product/{id}") ProductDetails getLiveDetails(@Path("id") int liveId);

	/**
	 * type is sent as a query value next to the product id in the path.
	 */
	@GET("/product/{id}/player/configuration") PlayerConfiguration getPlayerConfiguration(@Path("id") int id, @Query("type") String type);

	@DELETE("/product/videosession/{videoSessionId}") Response removeVideoSession(@Path("videoSessionId") String videoSessionId);

	@POST("/subscriber/idnumber") Response verifyIdNumber(@Body IdNumberVerification content);

	@GET("/product/packet/list") List<Packet> getPackets(@Query("firstResult") long firstResult, @Query("maxResults") int maxResults);

	/**
	 * getPacket and getPacketDetails request the same /product/packet/{...} path under different
	 * placeholder names.
	 */
	@GET("/product/packet/{packageId}") Packet getPacket(@Path("packageId") int productId);

	@GET("/product/vod/{id}/recommendation") Recommendations getProductRecommendation(@Path("id") int productId);

	@GET("/product/vod/{id}/serial/recommendation") Recommendations getSeriesRecommendation(@Path("id") int serialId);

	@GET("/subscriber/device/list") List<Device> getDevices();

	/**
	 * The section lists differ only in the last path segment: main, vod or kids.
	 */
	@GET("/product/section/list/main") List<Section> getMainSections();

	@GET("/product/section/list/vod") List<Section> getVodSections();

	@GET("/product/section/list/kids") List<Section> getKidsSections();

	/**
	 * The alias fills one path segment; getAdultAgreement is the same request with adult written
	 * into the path.
	 */
	@GET("/document/{alias}") Document getDocument(@Path("alias") String alias);

	@GET("/document/adult") Document getAdultAgreement();

	@GET("/version") ApiVersion getApiVersion();

	@GET("/product/packet/{id}") Packet getPacketDetails(@Path("id") int packetId);

	@POST("/contact/create")
	Response sendContactForm(@Body ContactForm contactForm);

	/**
	 * Separate login endpoint with its own request and response models; unlike login, it does not
	 * decode a Subscriber.
	 */
	@POST("/subscriber/login/ebok")
	MmLoginResponse loginWithMmEbok(@Body MmLoginRequest request);
}
