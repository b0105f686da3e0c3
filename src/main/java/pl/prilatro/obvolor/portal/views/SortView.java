/*
 * Compact spinner that lets the user pick one of three sort orders and reports real user choices
 * to a single SelectionChangedListener. The update flag gates that listener. setup() and select()
 * switch it off, then postActivateUpdate() switches it back on 250 ms later, so the onItemSelected
 * callbacks the Spinner fires for programmatic changes are dropped. onMeasure() also holds it off
 * while measuring. The items list is shared by the adapter, index lookup and getCurrentSort(), so
 * list positions equal spinner positions.
 */
package pl.prilatro.obvolor.portal.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EViewGroup;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.models.SortOptions;

import timber.log.Timber;

@EViewGroup(R.layout.sort_spinner)
public class SortView extends FrameLayout {

    /**
     * Receives the newly chosen sort only while update is true and a listener is set.
     */
    public interface SelectionChangedListener {

        void selectionChanged(final SortOptions sort);
    }

    /**
     * Pairs a string resource id for the label with the sort option it selects.
     */
    class ItemData {

        final int text;
        final SortOptions sort;

        public ItemData(final int text, final SortOptions sort) {
            this.text = text;
            this.sort = sort;
        }

        @Override
        public String toString() {
            return "SortView.ItemData(text=" + this.getText() + ", sort=" + this.getSort() + ")";
        }

        public int getText() {
            return this.text;
        }

        public SortOptions getSort() {
            return this.sort;
        }

        /**
         * Two entries are equal when their SortOptions are equal, regardless of label.
         */
        @Override
        public boolean equals(final Object o) {
            log("CMPR " + o);
            if (o instanceof ItemData) {
                return this.sort.equals(((ItemData) o).sort);
            }
            return false;
        }

    }

    /**
     * Reads the enclosing view's items and spinner directly, so it is only usable after setup()
     * has assigned both.
     */
    class Adapter extends ArrayAdapter<ItemData> {

        /**
         * Holds the layout passed to the constructor; getDropDownView inflates this one, not the
         * resource set with setDropDownViewResource.
         */
        int elemItemId;

        public Adapter(Context ctx, int resId, List<ItemData> items) {
            super(ctx, resId, items);
            this.elemItemId = resId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The collapsed spinner shows a freshly inflated spinner_sort_item for every position,
            // with no label text set from the item.
            log("getView " + position);
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            return inflater.inflate(R.layout.spinner_sort_item, parent, false);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            final LayoutInflater inflater = LayoutInflater.from(getContext());
            final View view = inflater.inflate(elemItemId, parent, false);
            ((TextView) view.findViewById(R.id.text)).setText(items.get(position).getText());
            log("getDropDownView " + position + " selected " + spinner.getSelectedItemPosition());
            // Highlights the image of the row matching the current selection; with selection 1
            // only row 1 gets selected state.
            view.findViewById(R.id.image).setSelected(position == spinner.getSelectedItemPosition());
            return view;
        }

    }

    private final List<ItemData> items = Lists.newArrayList();

    /**
     * When false, onItemSelected does not forward to the listener.
     */
    private boolean update;

    @ViewById(R.id.sortSpinnerSpinner)
    protected Spinner spinner;

    private Adapter spinnerArrayAdapter;

    private SelectionChangedListener selectionChangedListener;

    public SortView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public void select(final SortOptions sort) {
        select(sort, true);
    }

    /**
     * Passing callListener false suppresses the callback caused by setSelection; either way update
     * becomes true again after the delayed task.
     */
    public void select(final SortOptions sort, boolean callListener) {
        log("Set selection " + sort + ", " + getSortItemIndex(sort.getSort()) + " of " + items.size());
        update = callListener;
        spinner.setSelection(getSortItemIndex(sort.getSort()));
        postActivateUpdate();
    }

    private void postActivateUpdate() {
        // Each call posts a separate task; earlier pending ones still fire, so update can turn
        // true sooner than 250 ms after the latest call.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                log("set update to true");
                update = true;
            }
        }, 250);
    }

    /**
     * Matches on the string key of each option. With LATEST, YEAR and TITLE loaded, TITLE's key
     * gives 2; null or an unknown key gives -1.
     */
    private int getSortItemIndex(final String sort) {
        if (sort == null) {
            return -1;
        }
        int i = 0;
        for (ItemData item : items) {
            if (item.getSort().getSort().equals(sort)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private void log(final String message) {
        Timber.i("SORTV " + message);
    }

    public void setSelectionChangedListener(final SelectionChangedListener selectionChangedListener) {
        this.selectionChangedListener = selectionChangedListener;
    }

    @AfterViews
    protected void setup() {
        log("setup start");
        // Clearing first keeps the list at three entries if setup() runs again.
        items.clear();
        items.addAll(Lists.newArrayList(
                new ItemData(R.string.sort_latest, SortOptions.LATEST),
                new ItemData(R.string.sort_year, SortOptions.YEAR),
                new ItemData(R.string.sort_title, SortOptions.TITLE)
        ));
        // Keeps the selection event the Spinner raises after setAdapter from reaching the
        // listener; postActivateUpdate() re-enables it.
        update = false;
        spinnerArrayAdapter = new Adapter(getContext(), R.layout.sort_item, items);
        spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_sort_item);
        spinner.setAdapter(spinnerArrayAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                log("onItemSelected " + position + " id=" + id + ", update=" + update + " " + this);
                if (update && selectionChangedListener != null) {
                    selectionChangedListener.selectionChanged(getCurrentSort());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                log("onNothingSelected");
            }
        });
        postActivateUpdate();
        log("setup end");
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // suppress listener callbacks triggered while measuring
        boolean already = update;
        // Restoring the saved value rather than setting true keeps any suppression started by
        // select() in place.
        update = false;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        update = already;
    }

    public SortOptions getCurrentSort() {
        // Needs a selected position inside items; -1 or an index past the end makes get() throw.
        return items.get(spinner.getSelectedItemPosition()).getSort();
    }
}
