/*
 * Unchecked exception carrying a coarse Type from the HTTP layer. When it is built with an error
 * body, it also carries the server's code, message and per-field errors parsed from JSON.
 * getErrorsFor and hasErrorsFor look those field errors up by field name. Product id and type are
 * optional context set after construction.
 */
package pl.prilatro.obvolor.portal.network;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class ApiException extends RuntimeException {
	private Integer code;
	private String message;
	private Type type;
	private Integer productId;
	private String productType;

	public List<ServerError> getErrors() {
		return errors;
	}

	public Integer getCode() {
		return code;
	}

	/**
	 * Overrides Throwable's message: it returns only the parsed or fake message, and null when
	 * none was set, never the cause's text.
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Stays null unless the three-argument constructor ran; hasErrors and getErrorsFor check for
	 * null, but getErrors returns it as is.
	 */
	List<ServerError> errors;


	@Override public String toString() {
		return "ApiException(errors=" + this.getErrors() + ", code=" + this.getCode() + ", message=" + this.getMessage() + ", type=" + this.getType() + ", productId=" + this.getProductId() + ", productType=" + this.getProductType() + ")";
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * Any parse failure is swallowed. errors then keeps whatever entries were added before the
	 * failure, and code and message keep whatever was set by then.
	 */
	public ApiException(Type type, Exception cause, String errorJson) {
		this(type, cause);
		this.errors = Lists.newArrayList();
		try {
			Timber.i("Parse errors...");
			parseErrors(errorJson);
		} catch (Exception ignore) {
		}
	}

	public ApiException(Type type, Exception cause) {
		super(cause);
		this.type = type;
		Timber.e("REST ERROR: " + type + ", " + cause.getMessage());
	}

	/**
	 * Builds a Server-type exception with code set to the given status and no parsed errors.
	 */
	public static ApiException mock(int httpStatus) {
		ApiException exception = new ApiException(Type.Server, new Exception());
		exception.code = httpStatus;
		return exception;
	}

	/**
	 * The message also goes through the error-body parser. Plain text fails there and the failure
	 * is ignored, and message is then set directly either way.
	 */
	public static ApiException fake(Type type, String message) {
		ApiException exception = new ApiException(type, new Exception(), message);
		exception.message = message;
		return exception;
	}

	/**
	 * Expects {code, message, errors: [{message, field}]}. optInt and optString give 0 and an
	 * empty string for missing keys, and a null or absent errors array adds nothing.
	 */
	private void parseErrors(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.code = o.optInt("code");
		this.message = o.optString("message");
		if (o.has("errors") && !o.isNull("errors")) {
			JSONArray errorsJson = o.getJSONArray("errors");
			for (int i = 0; i < errorsJson.length(); i++) {
				JSONObject jsonObject = errorsJson.getJSONObject(i);
				String message = jsonObject.optString("message");
				String field = jsonObject.optString("field");
				errors.add(new ServerError(message, field));
			}
		}
	}

	public boolean hasErrorsFor(String field) {
		return !getErrorsFor(field).isEmpty();
	}

	/**
	 * Collects the distinct messages whose field equals the given name; the set drops duplicate
	 * messages for one field.
	 */
	public Set<String> getErrorsFor(final String field) {
		if (errors == null) return Sets.newHashSet();
		Set<String> strings = Sets.newHashSet(Iterables.transform(Iterables.filter(errors, new Predicate<ServerError>() {
			@Override public boolean apply(ServerError input) {
				return field.equals(input.getField());
			}
		}), new Function<ServerError, String>() {
			@Override public String apply(ServerError input) {
				return input.getMessage();
			}
		}));
		return strings;
	}

	public boolean isAdultLock() {
		return getType() == ApiException.Type.ParentProtection;
	}

	public boolean hasErrors() {
		return errors != null && errors.size() > 0;
	}

	public void setProductId(Integer productId) {
		this.productId = productId;
	}

	public Integer getProductId() {
		return productId;
	}

	public void setProductType(String productType) {
		this.productType = productType;
	}

	public String getProductType() {
		return productType;
	}

	public static enum Type {
		Unauthorized, Unknown, Network, NotFound, Server, NoNetwork, ParentProtection, UnderConstruction
	}

	public class ServerError {
		final String message;
		final String field;

		@Override public String toString() {
			return "ApiException.ServerError(message=" + this.getMessage() + ", field=" + this.getField() + ")";
		}

		public ServerError(String message, String field) {
			this.message = message;
			this.field = field;
		}

		public String getMessage() {
			return message;
		}

		public String getField() {
			return field;
		}

	}
}
