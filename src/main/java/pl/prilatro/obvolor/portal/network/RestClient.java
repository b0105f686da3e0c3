/*
 * Builds and holds the Retrofit client for the main API, tagging each request with the platform
 * and with the saved API token. Its cookie store copies the first Cookie header sent into a static
 * field and passes it to the player as its licence-server header. createNewInstance clears that
 * field on each rebuild. The URL and Basic credentials come from shared preferences with
 * string-resource defaults, and changing them logs out and rebuilds. The playlist helpers build
 * URLs against the same base.
 */
package pl.prilatro.obvolor.portal.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit.Ok3Client;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nullable;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.SupposeBackground;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.obvolor.player.ObvoLorPlayer;
import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

@EBean(scope = EBean.Scope.Singleton)
public class RestClient {
  /**
   * Sent as the platform query parameter on every API request and placed in every playlist URL.
   */
  private static final String PLATFORM = "ANDROID";
  private static final boolean PRETTY_LOGS = false;
  private static final long TIMEOUT = 40;

  /**
   * Last cookie sent to the API; also forwarded to the player's licence server requests.
   */
  private static String cookie = "";

  private final Gson gson = new GsonBuilder()
      .setDateFormat("yyyy-MM-dd HH:mm:ss")
      .create();

  @Pref
  protected PreferencesManager_ preferencesManager;

  @Bean
  protected MmLoginManager loginManager;

  @Bean
  protected AppStateController appStateController;

  @Bean
  protected ToastUtils toastUtils;

  @Bean
  protected Strings strings;

  @RootContext
  protected Context context;

  /**
   * Read by the interceptor on request threads. It is reloaded from preferences on each rebuild
   * and cleared by dropSession.
   */
  private String authToken;
  private ApiConnector api;

  /**
   * Static, so callers need no instance. Returns an empty string after a rebuild until a request
   * carries a cookie.
   */
  public static String getCookie() {
    return cookie;
  }

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  @SupposeBackground
  public ApiConnector getApi() {
    return api;
  }

  @AfterInject
  void setup() {
    createNewInstance();
  }

  /**
   * The cookie is cleared to match the new empty cookie store, and the builder reads the current
   * API URL. The token is then reloaded from preferences, which undoes any earlier setAuthToken.
   */
  public void createNewInstance() {
    cookie = ""; // Reset cookie; it is captured again on the next request

    RestAdapter.Builder builder = createRestAdapterBuilder();
    setAuthToken(preferencesManager.token().get());
    api = builder.build().create(ApiConnector.class);
  }

  private RestAdapter.Builder createRestAdapterBuilder() {
    // OkHttp's cookie jar calls this when it loads cookies for each request. Only the first Cookie
    // value is captured, and the player header is set only when a cookie exists; otherwise it is
    // left unchanged here.
    CookieManager cookieManager = new CookieManager() {
      @Override
      public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
        Map<String, List<String>> actualHeaders = super.get(uri, requestHeaders);
        if (actualHeaders.containsKey("Cookie") && actualHeaders.get("Cookie").size() > 0) {
          cookie = actualHeaders.get("Cookie").get(0);
          Map<String, String> headers = new HashMap<>();
          headers.put("Cookie", cookie);
          ObvoLorPlayer.setLicenceServerHeader(headers);
        }
        return actualHeaders;
      }
    };
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .cookieJar(new JavaNetCookieJar(cookieManager))
        .build();
    return new RestAdapter.Builder()
        .setLogLevel(RestAdapter.LogLevel.NONE)
        .setEndpoint(getApiUrl())
        .setClient(new Ok3Client(okHttpClient))
        .setErrorHandler(new ApiErrorHandler(context))
        .setRequestInterceptor(new RequestInterceptor() {
          @Override
          public void intercept(RequestFacade request) {
            // Per request: Basic credentials are added only when non-empty, the platform parameter
            // always, and the API-Authentication header only when a token is set.
            String credentials = getCredentials();
            if (!TextUtils.isEmpty(credentials)) {
              request.addHeader("Authorization", credentials);
            }
            request.addQueryParam("platform", PLATFORM);

            if (!TextUtils.isEmpty(authToken)) {
              request.addHeader("API-Authentication", authToken);
            }
          }
        })
        .setConverter(new GsonConverter(gson) {

          @Override
          public Object fromBody(TypedInput body, Type type) throws ConversionException {
            return super.fromBody(body, type);
          }
        });
  }

  /**
   * Returns null for empty credentials; otherwise "user:pass" becomes "Basic dXNlcjpwYXNz" on one
   * line.
   */
  @Nullable
  public String getCredentials() {
    if (TextUtils.isEmpty(getApiCredentials())) {
      return null;
    } else {
      return "Basic " + Base64.encodeToString(getApiCredentials().getBytes(), Base64.NO_WRAP);
    }
  }

  /**
   * Works like the sign-in client's version but uses the main API keys and does not restart the
   * activity. The new URL takes effect only through the rebuild in createNewInstance.
   */
  public void setNewApiUrl(String apiUrl, String credentials) {
    if (TextUtils.isEmpty(credentials)) {
      preferencesManager.apiCredentials().put("");
    } else {
      preferencesManager.apiCredentials().put(credentials);
    }
    preferencesManager.apiUrl().put(apiUrl);

    loginManager.forceLogoutDontNotify();
    createNewInstance();
    appStateController.reset();
  }

  /**
   * The rebuild reloads the saved token, so the token must be cleared after it; reversing the two
   * calls would leave it in place. The new cookie store also drops server cookies.
   */
  public void dropSession() {
    createNewInstance();
    setAuthToken(null);
    toastUtils.displayShort("SESSION DROPPED!");
  }

  public String getApiCredentials() {
    return preferencesManager.apiCredentials().getOr(getDefaultApiCredentials());
  }

  /**
   * Always ends in a slash so that relative paths append cleanly, e.g. host/api becomes host/api/.
   */
  public String getApiUrl() {
    String value = preferencesManager.apiUrl().getOr(getDefaultApiUrl());
    if (value.endsWith("/")) {
      return value;
    } else {
      return value + "/";
    }
  }

  public String getDefaultApiUrl() {
    return strings.get(R.string.default_api_url);
  }

  public String getDefaultApiCredentials() {
    return strings.get(R.string.api_credentials);
  }

  public String getMoviePlaylistUrl(int movieId) {
    return getPlaylistUrl("MOVIE", movieId);
  }

  /**
   * With base host/api/, type MOVIE and id 42 this gives
   * host/api/product/42/playlist?type=MOVIE&platform=ANDROID. Neither the credentials nor the
   * token go into the URL.
   */
  private String getPlaylistUrl(String type, int movieId) {
    return getApiUrl() + "product/" + movieId + "/playlist?type=" + type + "&platform=" + PLATFORM;
  }

  public String getTrailerPlaylistUrl(int movieId) {
    return getPlaylistUrl("TRAILER", movieId);
  }

  public String getLivePlaylistUrl(int movieId) {
    return getPlaylistUrl("LIVE", movieId);
  }

  /**
   * A null id throws NullPointerException when it is unboxed to int for getPlaylistUrl.
   */
  public String getRecordingPlaylistUrl(Integer id) {
    return getPlaylistUrl("RECORDING", id);
  }

  public String getCatchupPlaylistUrl(int movieId) {
    return getPlaylistUrl("CATCHUP", movieId);
  }
}
