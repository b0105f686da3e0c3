/*
 * Keeps a device list in sync with DevicesProvider. Once views are bound, setup configures the
 * recycler view, adapter and toolbar, and asks the provider to reload only on the first run.
 * onResume registers with the bus and redraws, and onPause unregisters, so Changed events can call
 * update only between those two calls.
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
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.DevicesProvider;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.views.adapters.DevicesAdapter;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp;

/**
 * Lists the account's devices from DevicesProvider. The list is loaded on first run and redrawn
 * on every Changed event.
 */
@EFragment(R.layout.fragment_devices)
public class DevicesFragment extends BaseFragment {

    @Bean protected EventBus bus;
    @ViewById protected Toolbar toolbar;
    @Bean protected DevicesProvider devicesProvider;
    @Bean protected RowSpace4dp rowSpace;
    @Bean protected DevicesAdapter adapter;
    @ViewById protected View loading;
    @ViewById protected RecyclerView recyclerView;

    /**
     * Needs bound views. Both callers run only between onResume and onPause, after the view
     * exists. The loading flag is read from the provider on each call rather than kept here.
     */
    private void update() {
        loading.setVisibility(devicesProvider.isLoading() ? View.VISIBLE : View.GONE);
        adapter.update();
    }

    @Subscribe
    public void onDevicesListChanged(DevicesProvider.Changed event) {
        update();
    }

    @AfterViews
    protected void setup() {
        // Adapter updates do not change the RecyclerView's own size, so it can skip laying itself
        // out again.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.addItemDecoration(rowSpace);
        recyclerView.setAdapter(adapter);

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
        toolbar.setTitle(R.string.devices);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Recreated views show what the provider already holds.
        if (isFirstRun()) {
            devicesProvider.reload();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering before the first update means a change that arrives between the two calls is
        // still drawn.
        bus.register(this);
        update();
    }

    @Override
    public void onPause() {
        super.onPause();
        // After this, no Changed event reaches update until the next onResume.
        bus.unregister(this);
    }
}
