/*
 * Builds and holds one Retrofit client for the sign-in API. It points the client at a URL and
 * Basic credentials kept in shared preferences, falling back to string-resource defaults. setup
 * runs once after injection and calls createNewInstance, which builds a fresh OkHttp stack and
 * cookie store, loads the saved token and creates the MmApiConnector proxy that getApi hands out.
 * Changing the URL or the client id logs the user out, and changing the URL also rebuilds the
 * client and restarts the activity.
 */
package pl.prilatro.obvolor.portal.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.jakewharton.retrofit.Ok3Client;

import java.lang.reflect.Type;
import java.net.CookieManager;
import java.net.CookiePolicy;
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

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AppStateController;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.utils.Strings;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.ConversionException;
import retrofit.converter.GsonConverter;
import retrofit.mime.TypedInput;

@EBean(scope = EBean.Scope.Singleton)
public class MmRestClient {
  /**
   * Seconds allowed for each of connect, read and write on every request.
   */
  private static final long TIMEOUT = 40;
  /**
   * Date fields in replies must match this pattern: a year-month-day date, a space, then a 24-hour
   * time.
   */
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
  protected Strings strings;

  @RootContext
  Context context;

  /**
   * Volatile so a token set on one thread is seen on request threads; it is reloaded from
   * preferences on every rebuild.
   */
  private volatile String authToken;
  private MmApiConnector api;

  public void setAuthToken(String authToken) {
    this.authToken = authToken;
  }

  /**
   * The connector's calls block, so the singleton subclass checks that this is not called on the
   * main thread before returning the proxy.
   */
  @SupposeBackground
  public MmApiConnector getApi() {
    return api;
  }

  @AfterInject
  void setup() {
    createNewInstance();
  }

  /**
   * The builder reads the current API URL, so preferences must be written before this runs. The
   * old proxy and its cookie store are replaced, not changed.
   */
  protected void createNewInstance() {
    RestAdapter.Builder builder = createRestAdapterBuilder();
    setAuthToken(preferencesManager.token().get());
    api = builder.build().create(MmApiConnector.class);
  }

  private RestAdapter.Builder createRestAdapterBuilder() {
    // Each build gets a new cookie store, so a rebuild drops any session cookies. ACCEPT_ALL keeps
    // cookies from any host.
    CookieManager cookieManager = new CookieManager();
    cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
    // retryOnConnectionFailure lets OkHttp retry a request silently when a connection fails.
    OkHttpClient okHttpClient = new OkHttpClient.Builder()
        .connectTimeout(TIMEOUT, TimeUnit.SECONDS)
        .readTimeout(TIMEOUT, TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .cookieJar(new JavaNetCookieJar(cookieManager))
        .build();

    // The endpoint is fixed when the adapter is built, so a later URL change needs
    // createNewInstance.
    return new RestAdapter.Builder()
        .setLogLevel(RestAdapter.LogLevel.NONE)
        .setEndpoint(getApiUrl())
        .setClient(new Ok3Client(okHttpClient))
        .setErrorHandler(new ApiErrorHandler(context))
        .setRequestInterceptor(new RequestInterceptor() {
          @Override
          public void intercept(RequestFacade request) {
            // Runs for every request and reads preferences each time, so new credentials apply
            // without a rebuild. Empty credentials add no Authorization header.
            String credentials = getCredentials();
            if (!TextUtils.isEmpty(credentials)) {
              request.addHeader("Authorization", credentials);
            }
          }
        })
        .setConverter(new GsonConverter(gson) {
          public static final boolean PRETTY_LOGS = true;

          @Override
          public Object fromBody(TypedInput body, Type type) throws ConversionException {
            return super.fromBody(body, type);
          }
        });
  }

  /**
   * Falls back to the resource default when no URL is stored and always ends the value with a
   * slash, e.g. host/api becomes host/api/.
   */
  public String getApiUrl() {
    String value = preferencesManager.apiSsoUrl().getOr(getDefaultApiUrl());
    if (value.endsWith("/")) {
      return value;
    } else {
      return value + "/";
    }
  }

  public String getDefaultApiUrl() {
    return strings.get(R.string.default_sso_url);
  }

  /**
   * Empty or null credentials are stored as an empty string, which takes the place of the default,
   * so requests then carry no Authorization header. Logout comes before the rebuild, and the state
   * reset and activity restart come after it.
   */
  public void setNewApiUrl(String apiUrl, String credentials) {
    if (TextUtils.isEmpty(credentials)) {
      preferencesManager.apiSsoCredentials().put("");
    } else {
      preferencesManager.apiSsoCredentials().put(credentials);
    }
    preferencesManager.apiSsoUrl().put(apiUrl);

    loginManager.forceLogoutDontNotify();
    createNewInstance();
    appStateController.reset();
    appStateController.restartActivity();
  }

  public String getApiCredentials() {
    return preferencesManager.apiSsoCredentials().getOr(getDefaultApiCredentials());
  }

  public String getDefaultApiCredentials() {
    return strings.get(R.string.api_sso_credentials);
  }

  /**
   * Returns null for empty credentials; otherwise "user:pass" becomes "Basic dXNlcjpwYXNz".
   * NO_WRAP keeps the encoded value on one line.
   */
  @Nullable
  public String getCredentials() {
    if (TextUtils.isEmpty(getApiCredentials())) {
      return null;
    } else {
      return "Basic " + Base64.encodeToString(getApiCredentials().getBytes(), Base64.NO_WRAP);
    }
  }

  public String getSsoClientId() {
    return preferencesManager.ssoClientId().getOr(getDefaultSsoClientId());
  }

  /**
   * The client id plays no part in building the adapter, so storing it and logging out is enough,
   * with no rebuild.
   */
  public void setSsoClientId(String newClientId) {
    preferencesManager.ssoClientId().put(newClientId);
    loginManager.forceLogout();
  }

  public String getDefaultSsoClientId() {
    return strings.get(R.string.client_id);
  }
}
