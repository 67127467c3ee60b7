/*
 * Shows one issue, found by the group and document id in the arguments, above a list of buy
 * buttons. onResume looks the issue up in the current session and builds the items: a preview
 * button when getPagesReview of the group properties is above 0, multi-period products for the
 * current issue, then the main product. Each purchase row labels itself once SKU details exist,
 * starts the purchase on the IO executor and, on success, updates stats and navigates back. The
 * preview row opens the issue when its download state is 3, otherwise shows a spinner until
 * evIssueDirUpdate. A sign-in button shows only while the activity finds no special item.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.download.manager.ZipIssueEntry;
import app.magazine.group.AboProduct;
import app.magazine.group.Issue;
import app.magazine.group.IssueGroup;
import app.magazine.group.Purchase;
import app.storage2.DownloadItem;
import app.storage2.DownloadRecord;

import com.obnomex.baseapp.account.RedeemCodeFragment;
import com.obnomex.baseapp.account.SignInFragment;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.baseapp.view.IssueViewHolder;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;
import java.util.List;

public class BuyFragment extends BaseFragment implements View.OnClickListener {

    /**
     * Ids read from the arguments in onCreate; they stay 0 without arguments, and Bundle.getInt
     * also returns 0 for a missing key.
     */
    private int groupId;
    private int documentId;
    /**
     * Group and issue resolved from the session on each onResume; null when the lookup fails.
     */
    private IssueGroup document;
    private Issue issue;
    /**
     * Buy button rows; created in onCreateView and filled in onResume.
     */
    private BuyAdapter adapter3;
    private RecyclerView recyclerView3;
    private IssueViewHolder issueView;
    private TextView signInButton;
    private TextView redeemButton;
    public static final String TAG = BuyFragment.class.getSimpleName();



    private void updateSignInVisibility() {
        // Hides the sign-in button while the activity finds a special item and shows it otherwise;
        // this is checked on every resume and on evDocAccessUpdated.
        signInButton.setVisibility(getMainActivity().findSpecialItem() != null? View.GONE : View.VISIBLE);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained across configuration changes; views are rebuilt in onCreateView and data is
        // bound again in onResume.
        setRetainInstance(true);
        if (getArguments() != null) {
            groupId = getArguments().getInt("EXTRA_GROUP_ID");
            documentId = getArguments().getInt("EXTRA_DOCUMENT_ID");
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.frag_buy, container, false);

        result.findViewById(R.id.back_button).setOnClickListener(this);

        // Holder for the issue view; it is bound in onResume once the issue is found.
        issueView = new IssueViewHolder(result.findViewById(R.id.buy_issue_holder), this);

        recyclerView3 = result.findViewById(R.id.buy_buttons_recycler_view);
        recyclerView3.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter3 = new BuyAdapter(this);
        recyclerView3.setAdapter(adapter3);

        signInButton = result.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        redeemButton = result.findViewById(R.id.redeem_code_button);
        redeemButton.setOnClickListener(this);

        return result;
    }



    @Override
    public boolean onEvent(String event, Object anObject) {
        // An inactive fragment reports events as unhandled; only evDocAccessUpdated is handled
        // here, and the rest go to the base class.
        if (!isActive())
        {
            return false;
        }
        if (event.equals("evDocAccessUpdated")) {
            updateSignInVisibility();
            return true;
        } else {
            return super.onEvent(event, anObject);
        }
    }



    @Override
    public String getFragmentTag() {
        return TAG;
    }



    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.back_button) {
            getMainActivity().onBackPressed();
        } else if (view == signInButton) {
            // Sign-in and redeem both replace the side fragment, passing fragmentOpenedImmediate
            // as true.
            MainActivity mainActivity = getMainActivity();
            SignInFragment signInFragment = new SignInFragment();
            Bundle args = new Bundle();
            args.putBoolean("fragmentOpenedImmediate",true);
            signInFragment.setArguments(args);
            mainActivity.replaceSideFragment(signInFragment);
        } else if (view == redeemButton) {
            MainActivity mainActivity = getMainActivity();
            RedeemCodeFragment fragment = new RedeemCodeFragment();
            Bundle args = new Bundle();
            args.putBoolean("fragmentOpenedImmediate",true);
            fragment.setArguments(args);
            mainActivity.replaceSideFragment(fragment);
        }
    }



    @Override
    public void onResume() {
        super.onResume();

        // Registered on each resume so that access changes update the sign-in button.
        EventPoster.register("evDocAccessUpdated", this);

        // Any step of the lookup may fail: no app state, no group or no issue leaves the buttons
        // unbuilt, but the sign-in button is still updated.
        if (App.getInstance().getCurrentAppState() != null) {
            document = App.getInstance().getCurrentAppState().getSession().getGroupById(groupId);
            if (document != null) {
                issue = document.findIssueById(documentId);
                if (issue != null) {
                    issueView.bindIssue(issue);

                    // set up buttons
                    Issue issue = this.issue;
                    // Button order: preview, multi-period products, main product. E.g. a current
                    // issue whose group reports 4 from getPagesReview, with filtered products of
                    // period 1, 3 and 12, gives preview, period 3, period 12, then the main
                    // product; a non-current issue gets only preview and main product.
                    ArrayList<BuyItem> buyItems = new ArrayList<>();
                    if (issue.getGroup().getGroupProperties().getPagesReview() > 0) {
                        buyItems.add(new BuyItem(BuyAdapter.TYPE_PREVIEW, issue));
                    }
                    if (issue.isCurrentIssue()) {
                        for (AboProduct product : issue.getFilteredProducts(true)) {
                            if (product.getSubscriptionPeriod() > 1) {
                                buyItems.add(new BuyItem(product, issue));
                            }
                        }
                    }
                    // Added only when the issue has a main product, so the list can end up empty.
                    AboProduct mainPurchDoc = issue.getMainProduct(true);
                    if (mainPurchDoc != null) {
                        buyItems.add(new BuyItem(mainPurchDoc, issue));
                    }
                    if (adapter3 != null) {
                        adapter3.setItems(buyItems, issue);
                    }
                }
            }
        }
        updateSignInVisibility();
    }



    @Override
    public boolean isBackStackEnabled() {
        return false;
    }



    /**
     * Row of the buy list. A preview item holds only its type and issue, so its product stays
     * null; a product item always has type TYPE_PURCHASE.
     */
    public static class BuyItem {

        private int type;
        private Issue issue;
        private AboProduct product;


        public BuyItem(int type, Issue issue) {
            this.type = type;
            this.issue = issue;
        }


        public BuyItem(AboProduct product, Issue issue) {
            this.type = BuyAdapter.TYPE_PURCHASE;
            this.product = product;
            this.issue = issue;
        }



        public AboProduct getProduct() {
            return product;
        }



        public Issue getIssue() {
            return issue;
        }



        public int getType() {
            return type;
        }
    }



    /**
     * Adapter for the buy list: the item type picks the holder class, and both types inflate the
     * same button layout.
     */
    public static class BuyAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * View types returned by getItemViewType; onCreateViewHolder gives any type other than
         * TYPE_PREVIEW a purchase holder.
         */
        public static final int TYPE_PREVIEW = 0;
        public static final int TYPE_PURCHASE = 1;

        private LayoutInflater inflater;
        private BaseFragment fragment;
        private List<BuyItem> items;
        private Issue issue;


        public BuyAdapter(BaseFragment fragment) {
            this.fragment = fragment;
            // The inflater comes from the fragment's activity at construction, which happens in
            // onCreateView.
            inflater = LayoutInflater.from(fragment.getActivity());
        }



        @Override
        public int getItemCount() {
            // With no items the count is 0, so RecyclerView never asks getItemViewType or
            // onBindViewHolder for a position while the list is null.
            return items == null? 0 : items.size();
        }



        @Override
        public int getItemViewType(int position) {
            return items.get(position).getType();
        }



        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding waits until setItems has supplied both the list and the issue; the holder
            // cast follows the item's type, which is the type the holder was created for.
            if (items != null  &&  issue != null) {
                int type = items.get(position).getType();
                if (type == TYPE_PURCHASE) {
                    ((BuyPurchaseViewHolder) holder).bind(fragment, items.get(position));
                } else if (type == TYPE_PREVIEW) {
                    ((BuyPreviewViewHolder) holder).bind(fragment, items.get(position));
                }
            }
        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            if (type == TYPE_PREVIEW) {
                return new BuyPreviewViewHolder(inflater.inflate(R.layout.item_buy_button, viewGroup, false));
            } else {
                return new BuyPurchaseViewHolder(inflater.inflate(R.layout.item_buy_button, viewGroup, false));
            }
        }



        /**
         * Keeps the given list itself rather than a copy, together with the issue, and redraws
         * every row.
         */
        public void setItems(List<BuyItem> items, Issue issue) {
            this.issue = issue;
            this.items = items;
            notifyDataSetChanged();
        }

        /**
         * Purchase row: listens for payment and SKU events and starts the purchase on click.
         */
        public static class BuyPurchaseViewHolder extends RecyclerView.ViewHolder implements EventListener, View.OnClickListener {

            private TextView buyButton;
            private ProgressBar progressBar;
            private BaseFragment fragment;
            private AboProduct product;
            private Issue issue;


            public BuyPurchaseViewHolder(View itemView) {
                super(itemView);
                buyButton = itemView.findViewById(R.id.buy_button);
                buyButton.setOnClickListener(this);

                progressBar = itemView.findViewById(R.id.buy_button_progress);
            }



            /**
             * Label rules: the placeholder SKU id -- is shown as it is; types 2, 4, 6, 7 and 8
             * pick a string with the SKU id as an argument, with types 4, 6 and 7 sharing one
             * format whose prefix is empty, 3- or 6-. Any other type keeps the old text, but the
             * spinner is hidden in every case.
             */
            private void bindProduct(AboProduct product) {

                if (product.getSkuId().equals("--")) {
                    buyButton.setText("--");
                } else if (product.getType() == 2) {
                    buyButton.setText(fragment.getString(R.string.purchase_single, product.getSkuId()));
                } else if (product.getType() == 4) {
                    buyButton.setText(fragment.getString(R.string.purchase_abo, "", product.getSkuId()));
                } else if (product.getType() == 6) {
                    buyButton.setText(fragment.getString(R.string.purchase_abo, "3-", product.getSkuId()));
                } else if (product.getType() == 7) {
                    buyButton.setText(fragment.getString(R.string.purchase_abo, "6-", product.getSkuId()));
                } else if (product.getType() == 8) {
                    buyButton.setText(fragment.getString(R.string.purchase_abo_yearly, product.getSkuId()));
                }

                progressBar.setVisibility(View.GONE);
            }



            /**
             * Items without a product, such as preview items, return before any field is set or
             * any event is registered.
             */
            public void bind(BaseFragment fragment, BuyItem item) {
                AboProduct product = item.getProduct();
                if (product == null) {
                    return;
                }
                this.fragment = fragment;
                this.product = product;
                this.issue = item.getIssue();


                // Registers for the purchase events on each bind.
                EventPoster.register("evPayLibPurchaseSuccess", this);
                EventPoster.register("evPayLibPurchaseFailed", this);
                EventPoster.register("evPayLibPurchaseCancelled", this);
                EventPoster.register("evPayLibPurchaseInitiated", this);
                // Without SKU details, without a SKU id, or with the -- placeholder, the label
                // waits: a refresh is scheduled and evAboProductSkuLoadingDone fills it in.
                // Otherwise the label is set now.
                if (product.getSkuDetails() == null  ||  product.getSkuId() == null  ||  product.getSkuId().equals("--")) {
                    EventPoster.register("evAboProductSkuLoadingDone", this);
                    product.scheduleSkuRefresh();
                } else {
                    bindProduct(this.product);
                }
            }



            @Override
            public boolean onEvent(String event, Object anObject) {
                if (!fragment.isActive())
                {
                    return false;
                }
                boolean result = false;

                // Only a loaded product with the same product id as this row relabels it, using
                // the event's product object; the event counts as handled either way.
                if (event.equals("evAboProductSkuLoadingDone")) {
                    if (anObject instanceof AboProduct) {
                        AboProduct produ = (AboProduct) anObject;
                        if (produ.getProductId().equals(product.getProductId())) {
                            bindProduct(produ);
                        }
                    }
                    result = true;
                } else if (event.equalsIgnoreCase("evPayLibPurchaseSuccess")) {
                    if (anObject instanceof Purchase) {
                        Purchase purchase = (Purchase) anObject;
                        Issue doc = purchase.document;
                        if (doc != null) {
                            App.getInstance().getStatsManager().updateItems(false, doc);
                            DownloadItem previewItem = doc.getPreviewItem();
                            if (previewItem != null  &&  previewItem.getState() != 3) {
                                purchase.setReported(true);
                            }
                            if (issue.getDownloadItem().getState() != 0) {
                                ((ZipIssueEntry) issue.getDownloadItem()).flushIssue();
                            }
                        }
                        fragment.getMainActivity().onBackPressed();
                    }

                    result = true;
                }
                // Events other than SKU loading and purchase success return false.
                return result;
            }



            @Override
            public void onClick(View view) {
                // Before the first bind with a product, product and issue are still null. The
                // purchase waits for billing, so it runs on the IO executor, not on the UI thread.
                App.getInstance().getIoExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        App.getInstance().getSessionStore().startPayLibPurchase(product, issue);
                    }
                });
            }
        }

        /**
         * Preview row: a fixed label, and on click it either opens the issue or waits for
         * evIssueDirUpdate behind a spinner.
         */
        public static class BuyPreviewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, EventListener {


            private TextView buyButton;
            private ProgressBar progressBar;
            private BaseFragment fragment;
            private Issue issue;


            public BuyPreviewViewHolder(View itemView) {
                super(itemView);

                buyButton = itemView.findViewById(R.id.buy_button);
                buyButton.setOnClickListener(this);

                progressBar = itemView.findViewById(R.id.buy_button_progress);
                // Label and spinner are set at creation, because bind only stores the fragment and
                // issue.
                progressBar.setVisibility(View.GONE);
                buyButton.setText(R.string.preview);

            }



            public void bind(BaseFragment fragment, BuyItem item) {
                this.fragment = fragment;
                this.issue = item.getIssue();
            }



            @Override
            public boolean onEvent(String event, Object anObject) {
                if (!fragment.isActive())
                {
                    return false;
                }
                boolean result = false;
                // A pending record restores the clickable preview button and returns false; any
                // other record leaves the spinner and returns true. The payload must be a
                // DownloadRecord.
                if (event.equals("evIssueDirUpdate")) {
                    result = true;
                    DownloadRecord record = (DownloadRecord) anObject;
                    if (record.isPending()) {
                        progressBar.setVisibility(View.GONE);
                        buyButton.setText(R.string.preview);
                        buyButton.setClickable(true);
                        return false;
                    }
                }
                return result;
            }



            @Override
            public void onClick(View view) {
                // State 3 opens the issue through the tracker if the base activity is still
                // available; any other state switches to the spinner.
                if (issue.getDownloadItem().getState() == 3) {
                    P4PBaseActivity context = fragment.getBaseActivity();
                    if (context != null) {
                        App.getInstance().getTracker().openIssue(context, ((ZipIssueEntry) issue.getDownloadItem()).getRequest(), -1, true, context, null);
                    }
                } else {
                    // Disables the button with an empty label until evIssueDirUpdate reports a
                    // pending record; the listener is registered only on this path.
                    progressBar.setVisibility(View.VISIBLE);
                    buyButton.setText("");
                    buyButton.setClickable(false);
                    ((ZipIssueEntry) issue.getDownloadItem()).isComplete();

                    EventPoster.register("evIssueDirUpdate", this);
                }
            }
        }
    }
}
