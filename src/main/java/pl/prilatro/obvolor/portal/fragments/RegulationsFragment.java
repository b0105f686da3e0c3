/*
 * Shows a document set named by documentAlias whose versions come from RegulationsProvider: a
 * spinner lists each version by its start date and a WebView renders the selected one. setup
 * configures the toolbar, WebView and spinner and asks the provider to load when isFirstRun() is
 * true. The provider answers with Changed events, and update rebuilds the spinner adapter whenever
 * the event's id matches the alias. Picking a spinner item loads that version's HTML, prefixed
 * with the provider's style, into the WebView, which stays invisible until shortly after the page
 * finishes. Events are received only between onResume and onPause.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.RegulationsProvider;
import pl.prilatro.obvolor.portal.models.Regulation;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;

import timber.log.Timber;

@EFragment(R.layout.fragment_regulations)
public class RegulationsFragment extends BaseFragment {

	@ViewById protected View loading;
	@ViewById protected Spinner spinner;
	@ViewById protected WebView content;
	@ViewById protected Toolbar toolbar;

	@Bean protected EventBus bus;
	@Bean protected Strings strings;

	@Bean protected RegulationsProvider documentProvider;

	private ArrayAdapter<String> spinnerArrayAdapter;
	/**
	 * Key for every provider call and for filtering events; being protected, a subclass can point
	 * the same screen at another document set.
	 */
	protected String documentAlias = "regulation";

	private void update() {
		// The loading view tracks the provider even before anything has loaded; with nothing
		// loaded the spinner keeps its previous adapter.
		loading.setVisibility(documentProvider.isLoading(documentAlias) ? View.VISIBLE : View.GONE);

		if (!documentProvider.isLoaded(documentAlias)) {
			return;
		}

		// One label per version in provider order, so spinner position i maps to element i of
		// documentProvider.get in onItemSelected.
		final List<String> dates = Lists.newArrayList();

		for (Regulation document : documentProvider.get(documentAlias)) {
			dates.add("ważny od: " + strings.formatDate(document.getSince()));
		}

		// A new adapter is made on every matching event and setAdapter below replaces the old one,
		// so the list always mirrors the latest provider data.
		spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.sort_item, dates) {

			// Each drop-down row is inflated fresh and convertView is not reused; its image is
			// marked selected only for the row at the spinner's current position, which flags the
			// version being shown.
			@Override public View getDropDownView(int position, View convertView, ViewGroup parent) {
				View view = LayoutInflater.from(getContext()).inflate(R.layout.sort_item, parent, false);

				TextView textView = (TextView) view.findViewById(R.id.text);
				textView.setText(dates.get(position));
				
				log("getDropDownView " + position + " selected " + spinner.getSelectedItemPosition());

				View imageView = view.findViewById(R.id.image);
				imageView.setSelected(position == spinner.getSelectedItemPosition());

				return view;
			}

			@Override public View getView(int position, View convertView, ViewGroup parent) {
				log("getView " + position);
				// The closed spinner face; the root of spinner_sort_item is itself the TextView,
				// hence the direct cast.
				View view = LayoutInflater.from(getContext()).inflate(R.layout.spinner_sort_item, parent, false);

				TextView textView = (TextView) view;
				textView.setText(dates.get(position));

				return view;
			}
		};

		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		spinner.setAdapter(spinnerArrayAdapter);
	}

	/**
	 * The style is prepended before any wrapping, so on the older branch it ends up inside the
	 * body. The WebView is hidden here and shown again by onPageFinished in setup, so a
	 * half-rendered page is never visible.
	 */
	private void setContent(String content, String style) {
		content = style + content;

		log("SET CONTENT\n" + content);

		this.content.setVisibility(View.INVISIBLE);

		// On SDK 18 and below the content is wrapped in a full HTML document with a UTF-8 meta tag
		// unless it already contains an html tag, and the charset goes in the encoding argument;
		// newer versions receive it in the MIME type with no encoding argument.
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

			// A fixed base URL lets relative links and resources inside the document resolve
			// against it.
			this.content.loadDataWithBaseURL("https://www.portal.example", content, "text/html", "charset=UTF-8", null);
		} else {
			this.content.loadDataWithBaseURL("https://www.portal.example", content, "text/html; charset=UTF-8", null, null);
		}
	}

	private void log(String content) {
		Timber.i("REGFR: " + content);
	}

	@AfterViews protected void setup() {
		toolbar.setTitle("Regulamin");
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
						if (content == null) return;
						content.setVisibility(View.VISIBLE);
					}
				}, 333);
			}
		});

		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				log("item selected " + position);

				// Position indexes the provider list directly, relying on update having built the
				// labels from that list in the same order.
				Regulation document = documentProvider.get(documentAlias).get(position);
				setContent(document.getDocument().getContent(), documentProvider.getStyle(documentAlias).getContent());
			}

			@Override public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Loading is started only on the first run; later runs show whatever the provider already
		// holds when onResume calls update.
		if (isFirstRun()) {
			documentProvider.load(documentAlias);
		}
	}

	@Subscribe public void onEvent(RegulationsProvider.Changed event) {
		// Events for other aliases are ignored, so one provider can serve several document sets
		// without cross-talk.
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
		// Unregisters before the base onPause so no event arrives during the rest of the pause.
		bus.unregister(this);

		super.onPause();
	}
}
