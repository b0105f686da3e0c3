/*
 * Lists help entries in a vertical RecyclerView under a toolbar with a back arrow. Choosing a row
 * makes the adapter call showDocument, which passes the alias to the main activity.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.views.adapters.HelpAdapter;

/**
 * Help list. Each row of HelpAdapter opens its document through MainActivity.
 */
@EFragment(R.layout.fragment_recycler)
public class HelpFragment
        extends BaseFragment
        implements HelpAdapter.Listener {

    @ViewById
    protected RecyclerView recyclerView;

    @ViewById
    protected Toolbar toolbar;

    @Bean
    protected HelpAdapter adapter;

    /**
     * Runs once the views are bound. recyclerView, toolbar and adapter must all be non-null by
     * then.
     */
    @AfterViews
    protected void setup() {

        // A fixed size lets RecyclerView skip measuring itself again when the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        // The toolbar layout must contain R.id.logo. The logo is hidden on this screen.
        toolbar.findViewById(R.id.logo).setVisibility(View.GONE);

        toolbar.setTitle(R.string.help);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow behaves like the system back button.
                getActivity().onBackPressed();
            }
        });

        // Registering this fragment lets each adapter row reach showDocument.
        adapter.setSettingsListener(this);
    }

    @Override
    public void showDocument(String alias) {
        getMainActivity().showDocument(alias);
    }
}
