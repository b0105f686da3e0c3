/*
 * A spinner whose closed face always shows one filter label and whose dropdown lists two toggles,
 * favourite and available. Each row shows its flag as the selected state of an image. The flags
 * live in the caller's SelectionChangedListener: rows read them through its getters when drawn and
 * flip them through its toggle methods when touched. Nothing is shown until
 * setSelectionChangedListener builds the item list and attaches the adapter, and that call needs
 * the spinner already bound from the sort_spinner layout.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EViewGroup(R.layout.sort_spinner)
public class FilterView extends FrameLayout {
    @Bean
    protected ToastUtils toastUtils;

    @ViewById(R.id.sortSpinnerSpinner)
    protected Spinner spinner;

    /**
     * Positions here must match the switch cases in getDropDownView: 0 is favourite, 1 is
     * available.
     */
    private List<ItemData> items;
    private Adapter spinnerArrayAdapter;
    private SelectionChangedListener selectionChangedListener;


    public FilterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void log(String s) {
        Timber.i("SORTV " + s);
    }

    public void setSelectionChangedListener(SelectionChangedListener selectionChangedListener) {
        // Each call rebuilds the items and creates a new adapter, replacing the previous listener.
        items = Lists.newArrayList(
                new ItemData(R.string.filter_favourite),
                new ItemData(R.string.filter_available)
        );
        this.selectionChangedListener = selectionChangedListener;
        setup();
    }

    private void setup() {
        spinnerArrayAdapter = new Adapter(getContext(), R.layout.sort_item, items);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_sort_item);
        spinner.setAdapter(spinnerArrayAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                log("onNothingSelected");
            }
        });
    }

    class Adapter extends ArrayAdapter<ItemData> {
        /**
         * Layout passed as textViewResourceId, which setup() sets to sort_item; getDropDownView
         * inflates it for every row.
         */
        int elemItemId;

        public Adapter(Context context, int textViewResourceId, List<ItemData> objects) {
            super(context, textViewResourceId, objects);
            elemItemId = textViewResourceId;
        }

        // Items in the spinner
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            log("getView " + position);
            // A new view is inflated on each call and the position is ignored, so the closed
            // spinner reads the same label whatever is selected.
            TextView v = (TextView) LayoutInflater.from(getContext()).inflate(R.layout.spinner_sort_item, parent, false);
            v.setText(R.string.filter_label);
            return v;
        }

        // Items in the dropdown menu
        @Override
        public View getDropDownView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(getContext()).inflate(elemItemId, parent, false);
            TextView name = (TextView) view.findViewById(R.id.text);
            // The row layout must contain a TextView with id text and a view with id image.
            name.setText(items.get(position).getText());

            log("getDropDownView " + position + " selected " + spinner.getSelectedItemPosition());

            // Positions other than 0 and 1 stay unselected; the two items built in
            // setSelectionChangedListener never produce them.
            boolean selected = false;
            switch (position) {
                case 0:
                    // The listener given to setSelectionChangedListener must be non-null, since it
                    // is read here without a check.
                    selected = selectionChangedListener.getFavourite();
                    break;
                case 1:
                    selected = selectionChangedListener.getAvailable();
                    break;
            }

            View image = view.findViewById(R.id.image);
            image.setSelected(selected);
            view.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (position) {
                        case 0:
                            selectionChangedListener.toggleFavourite();
                            break;
                        case 1:
                            selectionChangedListener.toggleAvailable();
                            break;
                    }
                    // Returning false leaves the touch unconsumed, so the row's normal touch
                    // handling still runs after the toggle.
                    return false;
                }
            });

            return view;
        }
    }


    class ItemData {

        /**
         * String resource id shown in the dropdown row.
         */
        final int text;

        public ItemData(int text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return "FilterView.ItemData(" +
                    "text=" + getText() + ")";
        }

        public int getText() {
            return text;
        }
    }

    /**
     * Implemented by the owner of the filter state; the getters are read when a row is drawn, and
     * the toggles are called when a row is touched.
     */
    public interface SelectionChangedListener {
        void toggleFavourite();

        void toggleAvailable();

        boolean getFavourite();

        boolean getAvailable();
    }
}
