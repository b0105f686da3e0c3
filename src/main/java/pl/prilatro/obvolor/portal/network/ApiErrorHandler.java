/*
 * Converts each failed Retrofit call into an ApiException whose Type callers can branch on.
 * handleError first logs the error's message, kind, status and response body. It then maps HTTP
 * statuses and network failures to types; for some statuses it passes the body text on, so
 * ApiException can parse the server's error fields. The context is held only through a
 * SoftReference and is used only for the connectivity check on network failures.
 */
package pl.prilatro.obvolor.portal.network;

import android.content.Context;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;

import org.apache.commons.io.IOUtils;

import pl.prilatro.obvolor.portal.utils.AndroidUtils;

import retrofit.ErrorHandler;
import retrofit.RetrofitError;

import timber.log.Timber;

public class ApiErrorHandler implements ErrorHandler {
	SoftReference<Context> contextSoftReference;

	public ApiErrorHandler(Context applicationContext) {
		this.contextSoftReference = new SoftReference<>(applicationContext);
	}

	/**
	 * Reads the whole error body and turns line breaks into spaces so it logs on one line. Any
	 * failure, such as a missing response on a network error, prints the stack trace and yields
	 * null.
	 */
	private String reToString(RetrofitError cause) {
		InputStream inputStream = null;
		String body = null;
		try {
			inputStream = cause.getResponse().getBody().in();//TODO if response doesn't have inputstream?
			body = IOUtils.toString(inputStream);
			body = body.replace('\n', ' ');
			body = body.replace('\r', ' ');
		} catch (Exception e) {
			cause.printStackTrace();
		} finally {
			IOUtils.closeQuietly(inputStream);
		}
		return body;
	}

	@Override public Throwable handleError(RetrofitError cause) {

		Timber.i("error message: " + cause.getMessage());
		Timber.i("error kind: " + cause.getKind());
		if (cause.getResponse() != null) {
			Timber.i("error http status: " + cause.getResponse().getStatus());
		}
		Timber.i("error localized message: " + cause.getLocalizedMessage());
		Timber.i("error success type: " + cause.getSuccessType());
		String body = this.reToString(cause);
		Timber.i("error response body 1 ");
		Timber.i("error response body: " + body);
		Timber.i("error response body 2 ");

		switch (cause.getKind()) {
			case HTTP:
				// 401 and 404 carry no body. 403 also maps to Unauthorized, but with the body
				// parsed. The non-standard 480 means ParentProtection, 400 and 500 become Server,
				// 503 becomes UnderConstruction, and any other status, say 409, becomes Unknown.
				if (cause.getResponse().getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) return new ApiException(ApiException.Type.Unauthorized, cause);
				if (cause.getResponse().getStatus() == HttpURLConnection.HTTP_NOT_FOUND) return new ApiException(ApiException.Type.NotFound, cause);
				if (cause.getResponse().getStatus() == HttpURLConnection.HTTP_FORBIDDEN)
					return new ApiException(ApiException.Type.Unauthorized, cause, body);
				if (cause.getResponse().getStatus() == 480)
					return new ApiException(ApiException.Type.ParentProtection, cause, body);
				if (cause.getResponse().getStatus() == HttpURLConnection.HTTP_BAD_REQUEST || cause.getResponse().getStatus() == HttpURLConnection.HTTP_INTERNAL_ERROR)
					return new ApiException(ApiException.Type.Server, cause, body);
				if (cause.getResponse().getStatus() == HttpURLConnection.HTTP_UNAVAILABLE) {
					return new ApiException(ApiException.Type.UnderConstruction, cause);
				} else {
					return new ApiException(ApiException.Type.Unknown, cause);
				}
			case NETWORK:
				// If the context is gone, Network is assumed; otherwise
				// AndroidUtils.isNetworkAvailable decides between Network and NoNetwork.
				if (contextSoftReference.get() != null) {
					boolean networkAvailable = AndroidUtils.isNetworkAvailable(contextSoftReference.get());
					if (networkAvailable) {
						return new ApiException(ApiException.Type.Network, cause);
					} else {
						return new ApiException(ApiException.Type.NoNetwork, cause);
					}
				} else {
					return new ApiException(ApiException.Type.Network, cause);
				}
		}
		// The CONVERSION and UNEXPECTED kinds reach this Unknown fallback.
		return new ApiException(ApiException.Type.Unknown, cause);
	}

}
