package pl.prilatro.obvolor.portal.fragments;

import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.FragmentArg;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.DocumentProvider;
import pl.prilatro.obvolor.portal.models.Document;
import pl.prilatro.obvolor.portal.utils.EventBus;

import timber.log.Timber;

/**
 * Shows one document, keyed by documentAlias, in a WebView with the "style" document in front of
 * it. The toolbar shows the document title.
 */
@EFragment(R.layout.fragment_document)
public class DocumentFragment extends BaseFragment {

	@ViewById protected View loading;
	@ViewById protected WebView content;
	@ViewById protected Toolbar toolbar;

	@Bean protected EventBus bus;

	@Bean protected DocumentProvider documentProvider;

	/**
	 * Used both to load and to filter change events.
	 */
	@FragmentArg protected String documentAlias;

	private void update() {
		loading.setVisibility(documentProvider.isLoading(documentAlias) ? View.VISIBLE : View.GONE);

		if (!documentProvider.isLoaded(documentAlias)) {
			return;
		}

		Document document = documentProvider.get(documentAlias);
		toolbar.setTitle(document.getTitle());
		setContent(document.getContent(), documentProvider.getStyle(documentAlias).getContent());
	}

	private void setContent(String content, String style) {
		// The style markup goes in front of the document body.
		content = style + content;

		log("SET CONTENT\n" + content);

		// Hidden until the page finishes plus 333 ms, to avoid showing a half-laid-out page.
		this.content.setVisibility(View.INVISIBLE);

		if (Build.VERSION.SDK_INT <= 18) {
			// source must contain <html> tag
			if (!content.contains("<html")) {
				content = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" +
						"<html>" +
						"<head>" +
						"<meta http-equiv=\"content-type\" content=\"text/html; charset=utf-8\" />" +
						"</head>" +
						"<body>" +
						content +
						"</body>" +
						"</html>";
			}

			this.content.loadDataWithBaseURL("https://www.portal.example", content, "text/html", "charset=UTF-8", null);
		} else {
			this.content.loadDataWithBaseURL("https://www.portal.example", content, "text/html; charset=UTF-8", null, null);
		}
	}

	private void log(String content) {
		Timber.i("DOCFR: " + content);
	}

	@AfterViews protected void setup() {
		toolbar.setTitle("");
		toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
		toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View view) {
				getActivity().onBackPressed();
			}
		});

		content.getSettings().setJavaScriptEnabled(true);

		content.setWebChromeClient(new WebChromeClient() {
		});
		content.setWebViewClient(new WebViewClient() {
			@Override public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// reveal the content shortly after the page has finished loading
				new Handler().postDelayed(new Runnable() {
					@Override public void run() {
						// The delayed reveal can outlive the view. content is nulled in
						// onDestroyView.
						if (content == null) return;
						content.setVisibility(View.VISIBLE);
					}
				}, 333);
			}
		});

		// Loads only on first run. Recreated views reuse the provider's data through update() in
		// onResume.
		if (isFirstRun()) {
			documentProvider.load(documentAlias);
		}
	}

	@Subscribe public void onEvent(DocumentProvider.Changed event) {
		// Events for other document aliases are ignored.
		if (event.getId().equals(documentAlias)) {
			update();
		}
	}

	@Override public void onResume() {
		super.onResume();

		bus.register(this);

		update();
	}

	@Override public void onPause() {
		bus.unregister(this);

		super.onPause();
	}
}
