/*
 * Builds the settings screen as an ordered list of Item values and renders it through a
 * RecyclerView adapter. update() rebuilds that list from the login state and a private API-info
 * gate, then notifies the view. getItemViewType maps each item to a holder type.
 * onCreateViewHolder builds the adult-lock row itself and hands other types to the base
 * ListAdapter. onBindViewHolder fills each row and wires its clicks. Navigation and dialogs go to
 * a SettingsListener, which must be set before rows bind or are clicked, because several bindings
 * and most click handlers call it without a null check.
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import carbon.widget.TextView;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.List;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;
import org.androidannotations.annotations.sharedpreferences.Pref;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.contract.Protocol;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.PreferencesManager_;
import pl.prilatro.obvolor.portal.network.RestClient;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

@EBean
public class SettingsAdapter extends ListAdapter {
    public void setSettingsListener(SettingsListener settingsListener) {
        this.settingsListener = settingsListener;
    }

    /**
     * Host callbacks. The void methods navigate or open dialogs. The boolean methods are queried
     * while binding to choose row text, separator lines and adult-lock state.
     */
    public interface SettingsListener {
        void openSignIn();

        void openDevicesList();

        void openWallet();

        void openPromoCodeDialog();

        void showAgreements();

        void showChangeSsoClientIdDialog();

        void showChangeSsoUrlDialog();

        void showChangeUriDialog();

        void appVersionClicked();

        boolean isApiInfoEnabled();

        boolean isTablet();

        void openHelp();

        boolean isAdultLockSet();
        
        boolean isAdultLockActive();

        boolean isAdultLockBusy();

        void toggleAdultControl();
    }

    /**
     * Row identities. A row's position comes from the order in which update adds it, not from the
     * enum order.
     */
    enum Item {
        HeaderAccount,
        AccountLogin,
        AccountDevices,
        HeaderInformation,
        InformationVersion,
        InformationProtocol,
        HeaderApiUrl,
        ApiUrl,
        SsoUrl,
        PromoCode,
        AdultLock,
        Agreements,
        SsoClientId,
        LoginInfo,
        Wallet;
    }

    @Bean
    protected ToastUtils toastUtils;

    @Bean
    protected EventBus bus;

    @Bean
    protected MmLoginManager loginManager;

    @Bean
    protected Strings strings;

    @Bean
    protected RestClient restClient;

    @RootContext
    protected Activity activity;

    @RootContext
    protected Context context;

    @Pref
    protected PreferencesManager_ preferencesManager;

    /**
     * Current row sequence, rebuilt in place by update and indexed by adapter position.
     * getItemCount, getItemViewType and onBindViewHolder all read this same list.
     */
    final List<Item> items = Lists.newArrayList();
    protected SettingsListener settingsListener;

    @AfterInject
    protected void setup() {
        // Runs only after injection, because update reads loginManager, which is null until then.
        update();
    }

    /**
     * Example: logged out with the gate off gives four rows: HeaderAccount, AccountLogin,
     * HeaderInformation, InformationVersion. Logged in gives ten, adding LoginInfo before
     * AccountLogin and Wallet, AccountDevices, Agreements, AdultLock, PromoCode after it. The gate
     * adds four more after InformationVersion.
     */
    public void update() {
        // Cleared first so that repeated calls do not append duplicate rows.
        items.clear();

        items.add(Item.HeaderAccount);
        // The login state is checked twice so that LoginInfo sits above the sign-in/out row while
        // the other account rows follow it.
        if (loginManager.isLoggedIn()) {
            items.add(Item.LoginInfo);
        }
        items.add(Item.AccountLogin);
        if (loginManager.isLoggedIn()) {
            items.add(Item.Wallet);
            items.add(Item.AccountDevices);
            items.add(Item.Agreements);
            items.add(Item.AdultLock);
            items.add(Item.PromoCode);
        }

        items.add(Item.HeaderInformation);
        items.add(Item.InformationVersion);
        // Gated by this adapter's private isApiInfoEnabled, not by the listener's method of the
        // same name.
        if (isApiInfoEnabled()) {
            items.add(Item.InformationProtocol);
            items.add(Item.ApiUrl);
            items.add(Item.SsoUrl);
            items.add(Item.SsoClientId);
        }

        // A full refresh, because rows may have been inserted or removed anywhere in the list.
        notifyDataSetChanged();
    }

    /**
     * Kept apart from types 0, 1 and 2, which onCreateViewHolder passes to the base class, so only
     * the adult-lock row gets this layout.
     */
    protected static final int TYPE_ADULT_LOCK = 5001;

    @Override
    public int getItemViewType(int pos) {
        final Item i = items.get(pos);
        switch (i) {
            case HeaderAccount:
            case HeaderInformation:
            case HeaderApiUrl:
                return 0;
            case InformationVersion:
            case InformationProtocol:
            case LoginInfo:
                return 1;
            case AdultLock:
                return TYPE_ADULT_LOCK;
            case Agreements:
            case AccountDevices:
            case AccountLogin:
            case Wallet:
            case ApiUrl:
            case SsoClientId:
            case SsoUrl:
            case PromoCode:
                return 2;
            default:
                throw new IllegalArgumentException("unsupported view type");
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        switch (viewType) {
            case TYPE_ADULT_LOCK:
                return new AdultLockHolder(inflate(viewGroup, R.layout.listitem_adult_lock));
            default:
                // Header, info and action holders are created by the base ListAdapter.
                return super.onCreateViewHolder(viewGroup, viewType);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int index) {
        final Item item = items.get(index);
        switch (item) {

            case HeaderAccount:
                final HeaderHolder headerAccountHolder = (HeaderHolder) viewHolder;
                headerAccountHolder.setText(R.string.account);
                break;
            case HeaderInformation:
                final HeaderHolder headerInfoHolder = (HeaderHolder) viewHolder;
                headerInfoHolder.setText(R.string.information);
                break;

            case AccountLogin:
                final ActionHolder eurosportTvHolder = (ActionHolder) viewHolder;
                // The label reflects the login state at bind time.
                if (loginManager.isLoggedIn()) {
                    eurosportTvHolder.setText(R.string.sign_out);
                } else {
                    eurosportTvHolder.setText(R.string.sign_in);
                }
                eurosportTvHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The state is read again at click time, since it may have changed after
                        // binding.
                        if (loginManager.isLoggedIn()) {
                            // This handler does not call update(), so the account rows change only
                            // when update() next runs.
                            loginManager.logout();
                        } else {
                            settingsListener.openSignIn();
                        }
                    }
                });
                // When logged in, more account rows follow this one. When logged out it is the
                // last row of its section, and the line is hidden.
                eurosportTvHolder.showLine(loginManager.isLoggedIn());
                break;

            case AccountDevices:
                final ActionHolder accDevicesHolder = (ActionHolder) viewHolder;
                accDevicesHolder.setText(R.string.devices);
                accDevicesHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settingsListener.openDevicesList();
                    }
                });
                break;
            case Wallet:
                final ActionHolder walletHolder = (ActionHolder) viewHolder;
                walletHolder.setText(R.string.wallet);
                walletHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settingsListener.openWallet();
                    }
                });
                break;

            case ApiUrl:
                final ActionHolder apiHolder = (ActionHolder) viewHolder;
                apiHolder.setText(R.string.change_api_url);
                apiHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showChangeUrlDialog();
                    }
                });
                apiHolder.showLine(true);
                break;
            case SsoUrl:
                final ActionHolder ssoHolder = (ActionHolder) viewHolder;
                ssoHolder.setText(R.string.change_sso_url);
                ssoHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showChangeSsoUrlDialog();
                    }
                });
                ssoHolder.showLine(true);
                break;

            case PromoCode:
                final ActionHolder promoHolder = (ActionHolder) viewHolder;
                promoHolder.setText(R.string.promo_code);
                promoHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settingsListener.openPromoCodeDialog();
                    }
                });
                // PromoCode is the last account row when logged in, so no line is drawn.
                promoHolder.showLine(false);
                break;

            case Agreements:
                final ActionHolder agreementsHolder = (ActionHolder) viewHolder;
                agreementsHolder.setText(R.string.agreements);
                agreementsHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settingsListener.showAgreements();
                    }
                });
                break;

            case SsoClientId:
                final ActionHolder clientIdHolder = (ActionHolder) viewHolder;
                clientIdHolder.setText(R.string.change_sso_client_id);
                clientIdHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showChangeSsoClientIdDialog();
                    }
                });
                // SsoClientId is the last row added by update, so no line is drawn.
                clientIdHolder.showLine(false);
                break;

            case LoginInfo:
                final InfoHolder loginHolder = (InfoHolder) viewHolder;
                // text starts as null so that Joiner.skipNulls drops the login part when there is
                // no login. Example: empty login and email "a@b" gives "email: a@b". Both present
                // gives "login: x\nemail: a@b". Neither leaves text null.
                String text = null;
                if (!TextUtils.isEmpty(loginManager.getLogin())) {
                    text = "login: " + loginManager.getLogin();
                }

                if (!TextUtils.isEmpty(loginManager.getEmail())) {
                    if (!settingsListener.isTablet()) {
                        text = Joiner.on("\n").skipNulls().join(text, "email: " + loginManager.getEmail());
                    } else {
                        text = Joiner.on("\n").skipNulls().join(text, "email: " + loginManager.getEmail());
                    }
                }

                loginHolder.setText(text, null);
                // Cleared because info holders are shared with the clickable version row, so a
                // recycled holder must not keep that row's click.
                loginHolder.setOnClickListener(null);
                break;

            case InformationVersion:
                final InfoHolder versionHolder = (InfoHolder) viewHolder;
                // getAppVersion returns null when the package lookup fails.
                versionHolder.setText(R.string.app_version, getAppVersion());
                versionHolder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        settingsListener.appVersionClicked();
                    }
                });
                // The line state comes from the listener's isApiInfoEnabled, not from the private
                // gate that update uses.
                versionHolder.showLine(settingsListener.isApiInfoEnabled());
                break;
            case InformationProtocol:
                final InfoHolder protocolHolder = (InfoHolder) viewHolder;
                protocolHolder.setText(R.string.proto_version, getSupportedApiVersion());
                protocolHolder.showLine(true);
                protocolHolder.setOnClickListener(null);
                break;

            case AdultLock:
                AdultLockHolder holder = (AdultLockHolder) viewHolder;
                holder.setText("Blokada rodzicielska");
                // While busy, the spinner replaces the state text. The two visibilities are always
                // set opposite to each other.
                holder.loading.setVisibility(settingsListener.isAdultLockBusy() ? View.VISIBLE : View.GONE);
                holder.state.setVisibility(settingsListener.isAdultLockBusy() ? View.GONE : View.VISIBLE);

                if (settingsListener.isAdultLockSet()) {
                    holder.state.setText(settingsListener.isAdultLockActive() ? "Aktywna" : "Nieaktywna");
                } else {
                    // blank text keeps the state field's width while the lock state is unknown
                    holder.state.setText("            ");
                }

                break;

            default:
                throw new IllegalArgumentException("unsupported view type");
        }
    }

    private void showChangeSsoClientIdDialog() {
        settingsListener.showChangeSsoClientIdDialog();
    }

    private void showChangeSsoUrlDialog() {
        settingsListener.showChangeSsoUrlDialog();
    }

    /**
     * The ApiUrl row forwards to the listener's showChangeUriDialog.
     */
    private void showChangeUrlDialog() {
        settingsListener.showChangeUriDialog();
    }

    private String getSupportedApiVersion() {
        // The major.minor pair from Protocol, currently "102.0".
        return String.format("%d.%d", Protocol.SupportedApiVersionMajor, Protocol.SupportedApiVersionMinor);
    }

    /**
     * Example: versionName "1.4" and versionCode 27 give "1.4 (27)". Returns null if the package
     * is not found. Reads activity, which SettingsAdapter_ sets only when the root context is an
     * Activity.
     */
    private String getAppVersion() {
        try {
            PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
            return String.format("%s (%d)", pInfo.versionName, pInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private boolean isApiInfoEnabled() {
        return false;
    }

    /**
     * Row for AdultLock. text holds the label, state the lock status and loading the busy
     * indicator.
     */
    class AdultLockHolder extends ListItemHolder implements View.OnClickListener {
        private final View view;
        private final TextView text;
        private final TextView state;
        private final View arrow;

        private final View loading;

        public AdultLockHolder(View itemView) {
            super(itemView);
            this.view = itemView;
            this.text = (TextView) itemView.findViewById(R.id.text);
            this.state = (TextView) itemView.findViewById(R.id.state);
            this.arrow = itemView.findViewById(R.id.arrow);

            this.loading = itemView.findViewById(R.id.loading);

            // Registered once in the constructor rather than on bind, because the toggle does not
            // depend on which row is bound, so any tap on the item goes to the listener.
            itemView.setOnClickListener(this);
        }

        public void setText(int resId) {
            text.setText(resId);
        }

        public void setText(String text) {
            this.text.setText(text);
        }

        @Override
        public void onClick(View view) {
            settingsListener.toggleAdultControl();
        }
    }
}
