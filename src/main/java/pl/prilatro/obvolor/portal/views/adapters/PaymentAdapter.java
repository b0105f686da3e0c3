/*
 * Feeds a RecyclerView on a payment screen with headers, product info, agreement checkboxes and
 * one row per payment method. update() rebuilds the items list from the listener's product
 * details, paymentManager's agreement count, the prices of the first schedule and the tester flag.
 * getItemViewType and onCreateViewHolder turn each Item into a holder: agreement and buy rows are
 * built here, and the rest by ListAdapter. Buy clicks and the SMS or funding dialogs hand off to
 * the listener or paymentManager. Each checkbox change edits the listener's checked set and posts
 * update() so the buy rows re-enable. setListener must be called before update() or
 * getItemCount().
 */
package pl.prilatro.obvolor.portal.views.adapters;

import android.app.Activity;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import carbon.animation.AnimUtils;
import carbon.widget.ProgressBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

import pl.prilatro.obvolor.portal.R;
import pl.prilatro.obvolor.portal.managers.MmLoginManager;
import pl.prilatro.obvolor.portal.managers.PaymentManager;
import pl.prilatro.obvolor.portal.models.Agreement;
import pl.prilatro.obvolor.portal.models.ProductDetails;
import pl.prilatro.obvolor.portal.models.Schedules;
import pl.prilatro.obvolor.portal.utils.EventBus;
import pl.prilatro.obvolor.portal.utils.Strings;
import pl.prilatro.obvolor.portal.utils.ToStringHelper;
import pl.prilatro.obvolor.portal.utils.ToastUtils;

import timber.log.Timber;

@EBean
public class PaymentAdapter
    extends ListAdapter
{

    /**
     * Callbacks from the hosting screen, which owns the product details, the set of checked
     * agreement ids and the actual payment starts. The adapter reads product data and checked ids
     * through it and calls its start methods.
     */
    public static interface Listener
    {

        Set<Integer> getCheckedAgreements();

        boolean isFormValid();

        void startTestPayment();

        void startFreePayment();

        void startSmsPayment(String code);

        void startWalletPayment();

        void startPostpaidPayment();

        boolean hasProductDetails();

        ProductDetails getProductDetails();

        Agreement getAgreement(int idx);

        int countAgreements();

        int getAvailPeriod();

    }

    /**
     * Rows in display order, rebuilt by update(); a RecyclerView position is an index into this
     * list in both getItemViewType and onBindViewHolder.
     */
    final List<Item> items = Lists.newArrayList();
    @Bean
    protected PaymentManager paymentManager;
    @RootContext
    protected Activity activity;
    @Bean
    protected ToastUtils toastUtils;
    @Bean
    protected MmLoginManager loginManager;
    @Bean
    protected Strings strings;
    @Bean
    protected EventBus bus;
    /**
     * These two types are far from the small types 0, 1, 2 and 5 that getItemViewType returns for
     * rows built by ListAdapter, so onCreateViewHolder can tell its own types apart and pass the
     * rest to super.
     */
    protected static final int TYPE_AGREEMENT = 4000;
    protected static final int TYPE_BUY_ACTION = 4001;
    /**
     * Not null-checked: update, getItemCount and every bind call it directly, so it must be set
     * first.
     */
    private Listener listener;
    /**
     * Exposed by getCheckedAgreements, but binding and the checkbox callbacks read and change
     * listener.getCheckedAgreements(), so both refer to one set only if the listener returns this
     * one.
     */
    private final Set<Integer> checkedAgreements = Sets.newHashSet();

    public Set<Integer> getCheckedAgreements()
    {
        return checkedAgreements;
    }

    public void setListener(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Example: with product details that have SMS and wallet prices, two agreements and a
     * non-tester login, the rows are HeaderProduct, ProductAvail, HeaderConditions,
     * ConditionsTerm, ConditionsSubtext, HeaderPayment, PaymentSms and PaymentWallet (eight rows).
     * Without product details the list stays empty.
     */
    public void update()
    {
        items.clear();
        if (listener.hasProductDetails()) {
            items.add(Item.HeaderProduct);
            items.add(Item.ProductAvail);
            // The conditions section is added only when paymentManager reports at least one
            // agreement.
            if (paymentManager.countAgreements() > 0) {
                items.add(Item.HeaderConditions);
                items.add(Item.ConditionsTerm);
                items.add(Item.ConditionsSubtext);
            }
            items.add(Item.HeaderPayment);
            // Only the first schedule decides which payment rows appear, and the bind code reads
            // its prices from that same schedule.
            Schedules.Schedule schedule = listener.getProductDetails().getSchedules().getFirst();
            if (schedule.getPrices().hasSmsPrice()) {
                items.add(Item.PaymentSms);
            }
            if (schedule.getPrices().hasWalletPrice()) {
                items.add(Item.PaymentWallet);
            }
            if (schedule.getPrices().hasPostpaidPrice()) {
                items.add(Item.PaymentPostpaid);
            }
            if (schedule.getPrices().hasFreePrice()) {
                items.add(Item.PaymentFree);
            }
            // The test row goes last for testers, whatever prices the schedule has.
            if (loginManager.isTester()) {
                items.add(Item.PaymentTest);
            }
        }
        // Rebinding every row also recomputes each buy row's enabled state, which the agreement
        // checkboxes depend on.
        notifyDataSetChanged();
    }

    /**
     * Returns 0 for headers, 1 for info rows, 2 for the fund action and 5 for the subtext; the
     * cases in onBindViewHolder cast to the holder that onCreateViewHolder produces for each of
     * these types.
     */
    public int getItemViewType(int position)
    {
        switch (items.get(position)) {
            case HeaderProduct:
            case HeaderConditions:
            case HeaderPayment:
                return 0;

            case ConditionsTerm:
                return TYPE_AGREEMENT;

            case PaymentSms:
            case PaymentWallet:
            case PaymentTest:
            case PaymentFree:
            case PaymentPostpaid:
                return TYPE_BUY_ACTION;

            case ProductPrice:
            case ProductAvail:
                return 1;

            case ConditionsSubtext:
                return 5;

            case PaymentFund:
                return 2;
        }
        // Reached only for an Item value that has no case above, so a new Item must be added to
        // this switch as well as to onBindViewHolder.
        throw new IllegalArgumentException("unsupported view type");
    }

    /**
     * Each case casts vh to the holder class its view type creates and fills it from the listener,
     * paymentManager and strings. Binding to a mismatched holder would throw ClassCastException.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder vh, final int position)
    {
        switch (items.get(position)) {
            case HeaderProduct:
                HeaderHolder h = (HeaderHolder) vh;
                h.setText(R.string.order_details);
                return;
            case HeaderConditions:
                h = (HeaderHolder) vh;
                h.setText(R.string.agreaments);
                return;
            case HeaderPayment:
                h = (HeaderHolder) vh;
                h.setText(R.string.select_payment_method);
                return;
            case PaymentSms: {
                BuyActionHolder holder = (BuyActionHolder) vh;
                // Holders are recycled, and a wallet row shows the state line, so the other buy
                // rows hide it explicitly.
                holder.showState(false);
                holder.setText(
                        strings.get(R.string.payment_sms),
                        strings.formatPrice(listener.getProductDetails().getSchedules().getFirst().getPrices().getSmsPrice().intValue(), null)
                );
                holder.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Clicks are ignored while paymentManager is loading, so a second payment
                        // can't start over a running one.
                        if (!paymentManager.isLoading()) {
                            startSmsPayment();
                        }
                    }
                });
                holder.setBuyText(R.string.payment_action_buy);
                // Recomputed on every bind: the row is clickable only once every required
                // agreement id is in the checked set.
                holder.getView().setEnabled(paymentManager.areAllRequiredAgreementsChecked(listener.getCheckedAgreements()));
                // The divider is hidden on the last row.
                holder.showLine(position < items.size() - 1);
                return;
            }
            case PaymentTest: {
                BuyActionHolder holder = (BuyActionHolder) vh;
                holder.showState(false);
                holder.setText(R.string.payment_test);
                holder.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (!paymentManager.isLoading()) {
                            startTestPayment();
                        }
                    }
                });
                holder.setBuyText(R.string.payment_action_buy);
                holder.getView().setEnabled(paymentManager.areAllRequiredAgreementsChecked(listener.getCheckedAgreements()));
                holder.showLine(position < items.size() - 1);
                return;
            }
            case PaymentFree: {
                BuyActionHolder holder = (BuyActionHolder) vh;
                holder.showState(false);
                holder.setText(R.string.payment_free);
                holder.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (!paymentManager.isLoading()) {
                            startFreePayment();
                        }
                    }
                });
                holder.setBuyText(R.string.payment_action_buy_free);
                holder.getView().setEnabled(paymentManager.areAllRequiredAgreementsChecked(listener.getCheckedAgreements()));
                holder.showLine(position < items.size() - 1);
                return;
            }
            case PaymentPostpaid: {
                final BuyActionHolder holder = (BuyActionHolder) vh;
                holder.showState(false);
                holder.setText(R.string.payment_postpaid,
                        strings.formatPriceNoCurrency(listener.getProductDetails().getSchedules().getFirst().getPrices().getPostpaidPrice().intValue(),
                        listener.getProductDetails().getSchedules().getFirst().getPromotionPrices().getPostpaidPrice()));
                holder.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (!paymentManager.isLoading()) {
                            startPostpaidPayment();
                        }
                    }
                });
                holder.setBuyText(R.string.payment_action_buy);
                holder.getView().setEnabled(paymentManager.areAllRequiredAgreementsChecked(listener.getCheckedAgreements()));
                holder.showLine(position < items.size() - 1);
                return;
            }
            case PaymentWallet: {
                final BuyActionHolder holder = (BuyActionHolder) vh;
                // The wallet label and price are set first; the state line below is then shown and
                // filled according to the wallet balance lookup.
                holder.setText(strings.get(R.string.payment_wallet),
                        strings.formatPriceNoCurrency(listener.getProductDetails().getSchedules().getFirst().getPrices().getWalletPrice().intValue(),
                        listener.getProductDetails().getSchedules().getFirst().getPromotionPrices().getWalletPrice()));
                holder.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (!paymentManager.isLoading()) {
                            startWalletPayment();
                        }
                    }
                });
                holder.setBuyText(R.string.payment_action_buy);
                holder.getView().setEnabled(paymentManager.areAllRequiredAgreementsChecked(listener.getCheckedAgreements()));
                holder.showState(true);
                // While the balance is loading, the label shows with no number and a spinner. Once
                // known, the amount is appended and the spinner hidden. With neither, the state
                // row is hidden again.
                if (paymentManager.isGettingWalletAmount()) {
                    holder.setState(("Dostępne punkty:"), true);
                } else if (paymentManager.hasWalletAmount()) {
                    holder.setState(("Dostępne punkty: " + strings.formatPriceNoCurrency(paymentManager.getWalletAmount().intValue())), false);
                } else {
                    holder.showState(false);
                }
                holder.showLine(position < items.size() - 1);
                return;
            }
            case PaymentFund: {
                // ActionHolder comes from ListAdapter for view type 2. Like the buy rows, it
                // ignores clicks while a payment is loading.
                final ActionHolder holder = (ActionHolder) vh;
                holder.setText(R.string.payment_fund_wallet);
                holder.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        if (!paymentManager.isLoading()) {
                            startWalletFund();
                        }
                    }
                });
                holder.showLine(position < items.size() - 1);
                return;
            }

            case ProductPrice: {
                ListAdapter.InfoHolder holder = (ListAdapter.InfoHolder) vh;
                holder.setText(R.string.price, strings.formatPrice(listener.getProductDetails().getPrice(),
                        listener.getProductDetails().getPromotionPrice()));
                return;
            }

            case ProductAvail: {
                ListAdapter.InfoHolder holder = (ListAdapter.InfoHolder) vh;
                holder.setText(R.string.product_avail_time,
                        strings.formatAvailTime(listener.getAvailPeriod()));
                holder.showLine(false);
                return;
            }

            case ConditionsTerm: {
                final AgreementHolder holder = (AgreementHolder) vh;
                // Stripes are built only while the container is empty, so later binds of the same
                // holder reuse them and only refresh the error state in the loop below. Without
                // this check, each rebind would append duplicate checkboxes.
                if (holder.agreementsContainer.getChildCount() == 0) {
                    for (int i = 0; i < paymentManager.countAgreements(); i++) {
                        View stripeView = LayoutInflater.from(activity).inflate(R.layout.single_agreement, holder.agreementsContainer, false);
                        final CheckBox cb = (CheckBox) stripeView.findViewById(R.id.checkbox);
                        TextView agreementText = (TextView) stripeView.findViewById(R.id.agreementText);
                        TextView description = (TextView) stripeView.findViewById(R.id.description);
                        final Agreement agreement = paymentManager.getAgreement(i);
                        Timber.i("agreement " + i + ToStringHelper.toJson(agreement));
                        // The tag carries the Agreement so the error loop can look up its id
                        // without the list index.
                        stripeView.setTag(agreement);
                        agreementText.setText(Html.fromHtml(agreement.getContent()));
                        if (!com.google.common.base.Strings.isNullOrEmpty(agreement.getDescription()))
                            description.setText(Html.fromHtml(agreement.getDescription()));
                        // Registered before setChecked below, so initially checking a box fires
                        // this callback too. Re-adding an id already in the set changes nothing,
                        // but an update is still posted.
                        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                        {
                            @Override
                            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked)
                            {
                                Timber.i("CHECKEDDD: " + agreement.getId() + " " + isChecked);
                                if (isChecked) {
                                    listener.getCheckedAgreements().add(agreement.getId());
                                } else {
                                    listener.getCheckedAgreements().remove(agreement.getId());
                                }
                                // Deferred because this callback can run inside onBindViewHolder
                                // (through setChecked), where RecyclerView rejects
                                // notifyDataSetChanged while it is computing a layout.
                                postUpdate();
                            }
                        });
                        Timber.i("CHECKEDDD: set " + agreement.getId() + " " + listener.getCheckedAgreements().contains(agreement.getId()));
                        cb.setChecked(listener.getCheckedAgreements().contains(agreement.getId()));
                        holder.agreementsContainer.addView(stripeView);
                    }
                }
                // Runs on every bind: a stripe whose agreement id has an error from paymentManager
                // shows the error text and error background. Otherwise the text is hidden and a
                // background of 0 clears the highlight.
                for (int i = 0; i < holder.agreementsContainer.getChildCount(); i++) {
                    View stripeView = holder.agreementsContainer.getChildAt(i);
                    Agreement agreement = (Agreement) stripeView.getTag();
                    final TextView tv = (TextView) stripeView.findViewById(R.id.error);
                    if (paymentManager.hasAgreementError(agreement.getId())) {
                        tv.setVisibility(View.VISIBLE);
                        tv.setText(paymentManager.getAgreementErrorText(agreement.getId()));
                        stripeView.setBackgroundResource(R.drawable.error_box);
                    } else {
                        tv.setVisibility(View.GONE);
                        stripeView.setBackgroundResource(0);
                    }
                }
                return;
            }

            case ConditionsSubtext: {
                ListAdapter.TextHolder holder = (ListAdapter.TextHolder) vh;
                holder.setText(activity.getString(R.string.agreements_subtext));
                holder.showLine(false);
                return;
            }
        }
        throw new IllegalArgumentException("unsupported view type");
    }

    private void startFreePayment()
    {
        listener.startFreePayment();
    }

    private void startPostpaidPayment()
    {
        listener.startPostpaidPayment();
    }

    /**
     * The Handler uses the calling thread's Looper. It is created from view callbacks, so update()
     * runs later on that same thread.
     */
    private void postUpdate()
    {
        Handler h = new Handler();
        h.post(new Runnable()
        {
            @Override
            public void run()
            {
                update();
            }
        });
    }

    private void startWalletFund()
    {
        // The input callback does nothing; the amount is read from the edit text in the
        // positive-button handler instead.
        new MaterialDialog.Builder(activity).title("Doładuj portmonetkę").inputRange(1, 7).inputType(8194).input("np. 9,99", null, new MaterialDialog.InputCallback()
        {
            public void onInput(MaterialDialog dialog, CharSequence input)
            {
            }
        }).positiveText("Doładuj").onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                // A comma is turned into a dot so input like "12,50" parses. 12.5 * 100 gives
                // 1250, which is passed to fundWallet as cents.
                String raw =
                        dialog.getInputEditText().getText().toString().trim().replace(',', '.');
                try {
                    float amountInPln = Float.parseFloat(raw);
                    int amountInCents = (int) (100 * amountInPln);
                    paymentManager.fundWallet(amountInCents);
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                    toastUtils.displayShort("Nieprawidłowa wartość: " + raw);
                }
            }
        }).negativeText("Anuluj").show();
    }

    private void startWalletPayment()
    {
        listener.startWalletPayment();
    }

    private void startTestPayment()
    {
        listener.startTestPayment();
    }

    private void startSmsPayment()
    {
        // Nothing happens unless the listener reports the form as valid.
        if (!listener.isFormValid()) {
            return;
        }

        Schedules.Schedule.SmsPrice smsPrice = listener.getProductDetails().getSchedules().getFirst().getPriceSms();
        // The SMS code and target number are shown in bold through Html.fromHtml in the dialog
        // content.
        String text = "Wyślij sms <b>" + smsPrice.getCode() + "</b> na numer:" + " <b>" + smsPrice.getNumber() +
                "</b> i wpisz otrzymany kod</br>" + "";

        new MaterialDialog.Builder(activity).title("Płatność SMS  ").content(Html.fromHtml(text)).input("KOD SMS", null, new MaterialDialog.InputCallback()
        {
            public void onInput(MaterialDialog dialog, CharSequence input)
            {
            }
        }).positiveText("Kup").autoDismiss(false).onPositive(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                String code = dialog.getInputEditText().getText().toString().trim();
                if (TextUtils.isEmpty(code)) {
                    toastUtils.displayShort("Należy wpisać kod");
                    return;
                } else {
                    dialog.dismiss();
                    // The dialog is dismissed before the payment starts, passing the trimmed code.
                    listener.startSmsPayment(code);
                }

            }
        }).negativeText("Anuluj").onNegative(new MaterialDialog.SingleButtonCallback()
        {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which)
            {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Only the agreement and buy-action types are built here; every other type falls through to
     * ListAdapter.
     */
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        switch (viewType) {
            case TYPE_AGREEMENT:
                return new AgreementHolder(inflate(parent, R.layout.agreements_container));
            case TYPE_BUY_ACTION:
                return new BuyActionHolder(inflate(parent, R.layout.listitem_buy));
        }
        return super.onCreateViewHolder(parent, viewType);
    }

    /**
     * With no product details this reports 0 rows even if items still holds rows from an earlier
     * update().
     */
    public int getItemCount()
    {
        if (listener.hasProductDetails()) {
            return items.size();
        } else {
            return 0;
        }
    }

    /**
     * The inflated root view is itself the LinearLayout that holds one stripe per agreement.
     */
    class AgreementHolder
        extends ListItemHolder
    {

        private final LinearLayout agreementsContainer;

        public AgreementHolder(View view)
        {
            super(view);
            agreementsContainer = (LinearLayout) view;
        }
    }

    /**
     * A buy row: label, price, buy-button text, an arrow shown only when clickable, an optional
     * state line with a progress spinner, and a divider.
     */
    class BuyActionHolder
        extends ListAdapter.ListItemHolder
    {

        private final carbon.widget.TextView text;
        private final carbon.widget.TextView price;
        private final carbon.widget.TextView buyText;
        private final View arrow;
        private final View stateRow;
        private final carbon.widget.TextView stateLabel;
        private final ProgressBar statePlaceholder;
        private final View line;

        public BuyActionHolder(View view)
        {
            super(view);
            text = (carbon.widget.TextView) view.findViewById(R.id.text);
            price = (carbon.widget.TextView) view.findViewById(R.id.price);
            buyText = (carbon.widget.TextView) view.findViewById(R.id.buyText);

            arrow = view.findViewById(R.id.arrow);
            stateRow = view.findViewById(R.id.state_row);
            stateLabel = (carbon.widget.TextView) view.findViewById(R.id.state_label);
            statePlaceholder = (ProgressBar) view.findViewById(R.id.state_placeholder);
            // Hiding the spinner therefore takes effect without an out animation.
            statePlaceholder.setOutAnimation(AnimUtils.Style.None);
            line = view.findViewById(R.id.line);
        }

        /**
         * The price is cleared so a recycled holder doesn't keep the previous row's price.
         */
        public void setText(int id)
        {
            text.setText(id);
            price.setText("");
        }

        public void setText(String text, CharSequence priceText)
        {
            this.text.setText(text);
            this.price.setText(priceText);
        }

        public void setBuyText(int id)
        {
            buyText.setText(id);
        }

        public void setText(int id, CharSequence text)
        {
            this.text.setText(id);
            price.setText(text);
        }

        public void showState(boolean show)
        {
            stateRow.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        public void setState(String state, boolean showProgress)
        {
            stateLabel.setText(state);
            statePlaceholder.setVisibility(showProgress ? View.VISIBLE : View.INVISIBLE);
        }

        /**
         * The arrow is shown exactly when a click listener is set, and hidden when null is passed.
         */
        public void setOnClickListener(final View.OnClickListener listener)
        {
            itemView.setOnClickListener(listener);
            if (listener == null) {
                showArrow(false);
            } else {
                showArrow(true);
            }
        }

        public void showArrow(boolean show)
        {
            arrow.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        public void showLine(boolean show)
        {
            line.setVisibility(show ? View.VISIBLE : View.GONE);
        }

        public View getView()
        {
            return itemView;
        }
    }

    /**
     * Declaration order doesn't set the display order; update() appends rows in its own order.
     */
    enum Item
    {
        HeaderProduct,
        ProductPrice,
        ProductAvail,
        HeaderConditions,
        ConditionsTerm,
        ConditionsSubtext,
        HeaderPayment,

        PaymentTest,
        PaymentSms,
        PaymentWallet,
        PaymentFund,
        PaymentPostpaid,
        PaymentFree
    }

}
