/*
 * Lists the available packets and opens a packet's details when one is clicked. setup configures
 * the list, the toolbar and the first load through PacketsManager; while resumed, the fragment
 * listens on the event bus and refreshes the adapter and spinner on each Changed event. activate
 * forces a reload whenever the hosting code calls it.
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
import pl.prilatro.obvolor.portal.managers.PacketsManager;
import pl.prilatro.obvolor.portal.models.Packet;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.views.adapters.PacketAdapter;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace8dp;

@EFragment(R.layout.fragment_packages)
public class PacketsFragment
        extends BaseFragment
        implements PacketAdapter.PacketClickedListener, Activable {

    @ViewById
    protected RecyclerView recyclerView;

    @ViewById
    protected View loading;

    protected LinearLayoutManager layoutManager;

    @Bean
    protected EventBus bus;

    @Bean
    protected PacketAdapter adapter;

    @Bean
    protected PacketsManager packetsManager;
    @Bean
    protected RowSpace8dp rowSpace8dp;
    @ViewById
    Toolbar toolbar;

    @AfterViews
    protected void setup() {
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(getActivity());

        recyclerView.addItemDecoration(rowSpace8dp);
        recyclerView.setLayoutManager(layoutManager);

        adapter.setPacketClickedListener(this);
        recyclerView.setAdapter(adapter);

        toolbar.setTitle(R.string.packets);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });
        toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
        // When isFirstRun() is true the list always reloads; later runs leave the decision to
        // reloadIfNeeded.
        if (isFirstRun()) {
            packetsManager.reload();
        } else {
            packetsManager.reloadIfNeeded();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with unregister in onPause so events arrive only while resumed; the immediate
        // update covers changes made while paused.
        bus.register(this);
        update();
    }

    private void update() {
        adapter.notifyDataSetChanged();
        // The spinner shows whenever the manager is not idle.
        loading.setVisibility(packetsManager.isIdle() ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onPause() {
        super.onPause();
        bus.unregister(this);
    }

    @Subscribe
    public void onDataChanged(PacketsManager.Changed event) {
        update();
    }

    @Override
    public void onClicked(Packet packet) {
        // Only the packet's id is passed on to the main activity.
        getMainActivity().showPackageDetails(packet.getId());
    }

    @Override
    public void activate() {
        // Unlike setup, this reloads unconditionally.
        packetsManager.reload();
    }
}
