/*
 * Wraps one single-line EditText with the search IME action. Each text change is passed to
 * onQueryTextChange, and an editor action submits the current text through onQueryTextSubmit.
 * showSearch makes the view visible, focuses the field, asks for the keyboard and tells the
 * SearchViewListener. Both listeners are optional, and callbacks are skipped while they are null.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Search field: reports every text change and the IME search action to its OnQueryTextListener.
 */
public class MaterialSearchView extends FrameLayout {

    public interface OnQueryTextListener {
        boolean onQueryTextSubmit(String query);

        boolean onQueryTextChange(String newText);
    }

    public interface SearchViewListener {
        void onSearchViewShown();

        void onSearchViewClosed();
    }

    /**
     * Created in the constructor and never replaced, so getQuery and both callbacks always refer
     * to this field.
     */
    private final EditText input;
    private OnQueryTextListener onQueryTextListener;
    private SearchViewListener searchViewListener;

    public MaterialSearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        input = new EditText(context);
        input.setSingleLine(true);
        // Shows a search key on the keyboard. Pressing it reaches the editor action listener
        // below.
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Fires for every edit, including programmatic setText, with the full current
                // text. The listener's return value is not used.
                if (onQueryTextListener != null) {
                    onQueryTextListener.onQueryTextChange(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // actionId is not checked, so any editor action submits. With no listener, false
                // is returned and the system handles the action.
                return onQueryTextListener != null && onQueryTextListener.onQueryTextSubmit(getQuery());
            }
        });
    }

    public void setOnQueryTextListener(OnQueryTextListener listener) {
        onQueryTextListener = listener;
    }

    public void setOnSearchViewListener(SearchViewListener listener) {
        searchViewListener = listener;
    }

    /**
     * Returns the text exactly as typed. Nothing is trimmed, so an empty or blank query is
     * possible.
     */
    public String getQuery() {
        return input.getText().toString();
    }

    /**
     * Makes the field visible, focuses it and opens the keyboard.
     */
    public void showSearch() {
        setVisibility(View.VISIBLE);
        input.requestFocus();
        // SHOW_IMPLICIT asks for the keyboard only as a request the system may decline, and only
        // after the field has focus.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        if (searchViewListener != null) {
            searchViewListener.onSearchViewShown();
        }
    }
}
