package pl.prilatro.obvolor.portal.fragments;

import android.view.View;

import org.androidannotations.annotations.EFragment;

import pl.prilatro.obvolor.portal.R;

/**
 * Catalog for kids: no category list, sort view or filter view, and a fixed title.
 */
@EFragment(R.layout.fragment_catalog)
public class CatalogForKidsFragment extends CatalogFragment {


    /**
     * Here we should initialize fragment
     */
    @Override
    protected void setup() {
        // Filters are cleared only on the first run and before super.setup(), so the base setup
        // starts from an unfiltered list.
        if (isFirstRun()) {
            productsManager.clearFilters();
        }
        super.setup();
        categories.setVisibility(View.GONE);
        toolbar.setTitle(R.string.for_kids);
    }

    /**
     * Here we should update views to current state - after data change
     */
    @Override
    protected void update() {
        // These are hidden after super.update(), so this class sets their final visibility.
        super.update();
        sortView.setVisibility(View.GONE);
        filterView.setVisibility(View.GONE);
    }
}
