/*
 * Shows the wallet: a toolbar with back navigation, a list of wallet items served through
 * WalletAdapter, a loading indicator and a price total, all read from WalletProvider. While the
 * fragment is resumed it is subscribed to the event bus, so provider change events refresh the
 * view and login status changes reload the data. setup runs once the views are bound and decides
 * whether to load fully, reload only if needed, or leave the screen.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.InstanceState;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.WalletProvider;
import pl.prilatro.obvolor.portal.models.WalletItem;
import pl.prilatro.obvolor.portal.utils.ActionHelper;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;
import pl.prilatro.obvolor.portal.views.adapters.RowSpace4dp;
import pl.prilatro.obvolor.portal.views.adapters.WalletAdapter;

@EFragment(R.layout.wallet_fragment)
public class WalletFragment extends BaseFragment implements
		WalletAdapter.ItemClickListener {

	@InstanceState
	protected boolean loadedOnce;
	
	@Bean
	protected EventBus bus;

	@Bean
	protected Strings strings;

	@ViewById
	protected TextView price;

	@ViewById
	protected RecyclerView recyclerView;

	@ViewById
	protected Toolbar toolbar;

	@ViewById
	protected View loading;
	
	@Bean
	protected ToastUtils toastUtils;
	
	@Bean
	protected MmLoginManager loginManager;

	@Bean
	protected WalletProvider paymentsProvider;
	
	@Bean
	protected WalletAdapter adapter;

	@Bean
	protected RowSpace4dp rowSpace;

	@Bean
	protected ActionHelper actionHelper;

	private void update() {
		// Reads the provider's state fresh on each call, so the same method serves both onResume
		// and every change event.
		loading.setVisibility(getPaymentsProvider().isLoading() ? View.VISIBLE
				: View.GONE);
		if (getPaymentsProvider().getAmmount() != null) {
			// The price is set only when an amount is known; otherwise the previous text stays.
			// The amount is in hundredths, so 1299 shows as 12,99.
			price.setText(strings.formatPriceNoCurrency(getPaymentsProvider()
					.getAmmount().intValue()));
		}
		adapter.update();
	}

	@Subscribe
	public void onPaymentsListChanged(final WalletProvider.Changed event) {
		update();
	}

	protected WalletProvider getPaymentsProvider() {
		return paymentsProvider;
	}

	@AfterViews
	protected void setup() {

		adapter.setItemClickListener(this);

		recyclerView.setHasFixedSize(true);

		recyclerView.setLayoutManager(new LinearLayoutManager(getContext(),
				LinearLayoutManager.VERTICAL, false));

		recyclerView.setAdapter(adapter);

		if (toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
			toolbar.findViewById(R.id.logo).setVisibility(View.GONE);
			toolbar.setTitle(R.string.wallet);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getActivity().onBackPressed();
				}
			});
		}

		adapter.setItemClickListener(this);

		// loadedOnce survives recreation through saved instance state; on the first run it is set
		// and a full reload is started.
		if (isFirstRun()) {
			loadedOnce = true;
			getPaymentsProvider().reload();
		} else {
			if (loadedOnce && !loginManager.isLoggedIn()) {
				// the user logged out since the wallet was loaded, so leave the screen
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						getActivity().onBackPressed();
					}
				});
				return;
			} else {
				// Otherwise the provider itself decides whether its data needs fetching again.
				getPaymentsProvider().reloadIfNeeded();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Events sent while the fragment is paused are not received, because it registers here and
		// unregisters in onPause. The update call right after registering catches up on any change
		// that was missed.
		bus.register(this);
		update();
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Override
	public void itemClicked(WalletItem item) {
	}	
	
	@Override
	public int countPayments() {
		return getPaymentsProvider().size();
	}

	@Override
	public WalletItem getPayment(int position) {
		return getPaymentsProvider().getPayment(position);
	}

	@Subscribe
	public void onEvent(MmLoginManager.LoginStatusChanged event) {
		// Only a login triggers a reload; after a logout the list stays as it is until setup runs
		// again.
		if (loginManager.isLoggedIn()) {
			getPaymentsProvider().reload();
		}
	}

}
