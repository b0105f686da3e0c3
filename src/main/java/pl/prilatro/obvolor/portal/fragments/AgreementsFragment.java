/*
 * Screen listing agreements to accept or decline, backed by AgreementsManager, which holds the
 * list, the checked ids, a loading flag and any info message. setup configures the toolbar and
 * RecyclerView, then asks the manager to load: always on a first run, and only if needed
 * otherwise. While resumed, the fragment is registered on the event bus. Each
 * AgreementsManager.Changed event refreshes the spinner, the confirm button and the list, and
 * shows any info as an error dialog. Checkbox toggles in the rows call check or uncheck on the
 * manager, and the confirm button asks it to update the agreements.
 */
package pl.prilatro.obvolor.portal.fragments;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EFragment;
import org.androidannotations.annotations.ViewById;
import org.greenrobot.eventbus.Subscribe;
import org.sufficientlysecure.htmltextview.HtmlTextView;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.AgreementsManager;
import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EFragment(R.layout.fragment_agreements)
public class AgreementsFragment extends BaseFragment {

    /**
     * Reads everything from agreementsManager, so the adapter keeps no data of its own.
     */
    private final AgreementsAdapter adapter = new AgreementsAdapter();
    @ViewById
    protected RecyclerView recyclerView;
    @ViewById
    protected Toolbar toolbar;
    @ViewById
    protected View loading;
    @ViewById
    protected View confirm;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected EventBus bus;
    @Bean
    protected AgreementsManager agreementsManager;
    @Bean
    protected Strings strings;

    public AgreementsFragment() {
    }

    @AfterViews
    protected void setup() {
        // The toolbar is optional in the layout; when present it gets a back arrow, the agreements
        // title and a hidden logo.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_36dp);
            View v = toolbar.findViewById(R.id.logo);
            if (v != null) {
                v.setVisibility(View.GONE);
            }

            toolbar.setTitle(R.string.agreements);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMainActivity().onBackPressed();
                }
            });
        }

        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);

        // isFirstRun is true only between an onCreate without saved state and onActivityCreated,
        // so a fresh fragment forces a reload while a restored one lets the manager decide.
        if (isFirstRun()) {
            agreementsManager.loadAgreements();
        } else {
            agreementsManager.loadAgreementsIfNeeded();
        }
    }

    @Click
    protected void confirm() {
        // The outcome arrives later as a Changed event rather than as a return value.
        agreementsManager.updateAgreements();
    }

    @Subscribe
    public void onEvent(AgreementsManager.Changed event) {
        update();
    }

    /**
     * Reads the manager's current state each time, so it is correct whether it is called from
     * onResume or from an event.
     */
    private void update() {
        loading.setVisibility(agreementsManager.isLoading() ? View.VISIBLE : View.GONE);
        // INVISIBLE rather than GONE keeps the button's space in the layout while the list is
        // empty.
        confirm.setVisibility(agreementsManager.countAgreements() == 0 ? View.INVISIBLE : View.VISIBLE);
        adapter.notifyDataSetChanged();
        // An info message is shown as an error dialog on each update for which hasInfo returns
        // true.
        if (agreementsManager.hasInfo()) {
            toastUtils.showErrorDialog(getActivity(), agreementsManager.getInfo());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        bus.register(this);
        // Refreshes at once because Changed events posted while paused were not received.
        update();
    }

    @Override
    public void onPause() {
        // Mirrors the register call in onResume so the bus holds no reference while the fragment
        // is paused.
        bus.unregister(this);
        super.onPause();
    }

    /**
     * Also fires when binding changes a recycled checkbox's state; the manager then gets back the
     * state it already holds, for the same id.
     */
    private void checkChanged(int id, boolean isChecked) {
        log("Checked change " + id + ", " + isChecked);
        if (isChecked) {
            agreementsManager.check(id);
        } else {
            agreementsManager.uncheck(id);
        }
    }

    public class AgreementsAdapter extends RecyclerView.Adapter<AgreementsAdapter.Holder> {

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.agreement, parent, false);
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            Agreement a = agreementsManager.getAgreement(position);
            // Set before setChecked below, because changing the box fires onCheckedChanged, which
            // reads agreementId.
            holder.agreementId = a.getId();
            holder.agreementText.setHtmlFromString(a.getContent(), new HtmlTextView.LocalImageGetter());
            // Null or empty descriptions clear the text so a recycled row does not keep an old
            // one.
            if (!com.google.common.base.Strings.isNullOrEmpty(a.getDescription())) {
                holder.description.setText(Html.fromHtml(a.getDescription()));
            } else {
                holder.description.setText(null);
            }
            holder.cover.setVisibility(a.isObligatory() ? View.VISIBLE : View.GONE);
            holder.checkbox.setChecked(agreementsManager.isChecked(a.getId()));
        }

        @Override
        public int getItemCount() {
            // Positions map directly to manager indices through getAgreement.
            return agreementsManager.countAgreements();
        }

        class Holder extends RecyclerView.ViewHolder implements CompoundButton.OnCheckedChangeListener {

            private final HtmlTextView agreementText;
            private final TextView description;
            private final View cover;
            private final CheckBox checkbox;
            /**
             * Updated on every bind so the listener attached once in the constructor reports the
             * row currently shown.
             */
            private int agreementId;

            public Holder(View itemView) {
                super(itemView);
                checkbox = (CheckBox) itemView.findViewById(R.id.checkbox);
                checkbox.setOnCheckedChangeListener(this);
                // Makes links in the checkbox label tappable.
                checkbox.setMovementMethod(LinkMovementMethod.getInstance());

                cover = itemView.findViewById(R.id.cover);
                agreementText = (HtmlTextView) itemView.findViewById(R.id.agreementText);
                description = (TextView) itemView.findViewById(R.id.description);
            }

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                checkChanged(agreementId, isChecked);
            }
        }

    }

    private void log(String message) {
        Timber.i(" " + message);
    }
}
