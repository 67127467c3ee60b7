/*
 * Side-menu screen that leads to account, settings, legal and support actions. onCreateView wires
 * the menu rows to onClick, which can push sub-screens onto MainActivity's side stack, open legal
 * pages through openUrlInBrowser, start a feedback email through sendFeedbackEmail, or show in-app
 * messages. It can also restore purchases or, after a confirmation, log the subscription user out.
 * The login row and the message button are refreshed on each onResume and again by onEvent when
 * init finishes, the drawer opens or document access changes. The restore result event is
 * subscribed only when that row is clicked, and the number of entitlement access items picks its
 * dialog.
 */
package com.obnomex.baseapp.account;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;

import app.magazine.group.PdfPlaces;
import app.magazine.group.IssueGroup;
import app.access.AccessItem;
import app.edit.DialogFactory.DialogBuilder;
import app.ui.dialog.InAppMessageDialog;

import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.abo.AboLoginRequest;
import com.obnomex.baseapp.base.BaseFragment;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.BaseRequestParams;
import com.obnomex.p4p.core.ConfirmCallback;
import com.obnomex.p4p.inappmsg.InappMessageManager;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;
import java.util.List;

public class MenuFragment extends BaseFragment implements View.OnClickListener {

    public static final String TAG = MenuFragment.class.getSimpleName();

    // login
    private TextView loginView;
    /**
     * Visible only while a subscription login exists; see updateLoginState.
     */
    private TextView logoutView;

    // debug mode
    private TextView debugModeButton;

    // buttons
    private TextView lastMessageButton;
    // END >>> Buttons



    //==================================================================================================================
    // STATIC UTILS
    //==================================================================================================================
    public static void openUrlInBrowser(Uri url) {
        // Opens url in a browser that supports Custom Tabs, preferring the default browser. If no
        // such browser is found, the intent goes to whatever activity handles the URL, and a toast
        // appears if there is none.
        PackageManager pm = App.getInstance().getPackageManager();
        // Get all Apps that resolve a generic url
        Intent browserActivityIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"));
        // Despite its name, this list first holds every package that resolves a plain http URL;
        // only the loop below tests for Custom Tabs support.
        List<String> packagesSupportingCustomTabs = new ArrayList<>();
        {
            // On API 23 and above, MATCH_ALL lists every matching activity, not only those marked
            // as defaults.
            List<ResolveInfo> resolvedActivityList = pm.queryIntentActivities(browserActivityIntent,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0);
            for (ResolveInfo info : resolvedActivityList) {
                packagesSupportingCustomTabs.add(info.activityInfo.packageName);
            }
        }

        CustomTabsIntent b = new CustomTabsIntent.Builder()
                .build();

        // The default browser is tried first
        ResolveInfo defaultBrowser = pm.resolveActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://")), 0);
        // The default browser is put in front so the first-match search below prefers it. It stays
        // in the list a second time, which is harmless because the loop stops at the first hit.
        // Example: handlers [A, B] with default B give [B, A, B], and B wins if it offers the
        // service.
        if (defaultBrowser != null) {
            String defaultPackageName = defaultBrowser.activityInfo.packageName;
            List<String> orderedPackages = new ArrayList<>(packagesSupportingCustomTabs.size() + 1);
            orderedPackages.add(defaultPackageName);
            orderedPackages.addAll(packagesSupportingCustomTabs);
            packagesSupportingCustomTabs = orderedPackages;
        }

        // Now we have a list of expected packages but we need to find one that have support for custom tabs
        Intent serviceIntent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION);
        String packageName = null;
        // The first package that answers the Custom Tabs service intent is chosen.
        for (String pn : packagesSupportingCustomTabs) {
            serviceIntent.setPackage(pn);
            if (pm.resolveService(serviceIntent, 0) != null) {
                packageName = pn;
                break;
            }
        }

        // With no supporting package, no package is set and the system resolves the URL to any
        // activity that handles it.
        if (packageName != null) {
            b.intent.setPackage(packageName);
        }
        // NEW_TASK is needed because the activity is started from the application context, which
        // has no task of its own. setFlags replaces any flags already on the intent.
        b.intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            Context context = App.getInstance();
            b.intent.setData(url);
            context.startActivity(b.intent, null);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(App.getInstance(), "No browser activity found.", Toast.LENGTH_SHORT).show();
        }
    }


    public static void sendFeedbackEmail() {

        // ACTION_SEND with text/plain goes through a chooser, so any app that accepts text can
        // take it.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/plain");

        // Without app state or config the method returns silently, and no chooser is shown.
        if(App.getInstance().getCurrentAppState() == null || App.getInstance().getCurrentAppState().getConfig() ==null) return;
        BaseRequestParams deviceInfo = App.getInstance().getAnalyticsConfig();
        // The single recipient is the "de" entry of the configured feedback email object.
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {App.getInstance().getCurrentAppState().getConfig().getFeedbackEmail().optString("de")});
        i.putExtra(Intent.EXTRA_SUBJECT, App.getInstance().getString(R.string.feedback_subject_mp, App.getInstance().getString(R.string.app_name)));

        // This second check comes after the extras are set; if the current activity isn't a
        // MainActivity, nothing is sent.
        if(!(App.getInstance().getCurrentActivity() instanceof MainActivity)) return;
        AboLoginRequest abo = ((MainActivity) App.getInstance().getCurrentActivity()).findSpecialItem();
        String username = null;

        if(abo != null) username = abo.getLogin().split("@")[0];

        // An app name "Kiosk" with version code 42 gives "Kiosk.42".
        String appVersion = deviceInfo.getAppName() + "." + deviceInfo.getVersionCode();
        String deviceOS = "android " + Build.VERSION.RELEASE;
        String deviceType = deviceInfo.getDeviceInfo();
        String udid = deviceInfo.getUdid();
        String appId = App.getInstance().getAccountManager().getUserId().appId;

        // The body is built in this order: intro, optional username line, feedback prompt, data
        // header, the five device lines, then the purchases.
        StringBuilder body =  new StringBuilder();

        body.append(App.getInstance().getString(R.string.feedback_any_questions));
        if(username != null) body.append(App.getInstance().getString(R.string.feedback_username, username));
        body.append(App.getInstance().getString(R.string.feedback_your_feedback));
        body.append(App.getInstance().getString(R.string.feedback_data_we_need));

        body.append(App.getInstance().getString(R.string.feedback_app_version, appVersion));
        body.append(App.getInstance().getString(R.string.feedback_device_os, deviceOS));
        body.append(App.getInstance().getString(R.string.feedback_device_type, deviceType));
        body.append(App.getInstance().getString(R.string.feedback_udid, udid));
        body.append(App.getInstance().getString(R.string.feedback_app_id, appId));

        // The session is used only to look up group names for consumable items.
        PdfPlaces pdfPlaces = App.getInstance().getCurrentAppState().getSession();

        if(App.getInstance().getSessionStore().getEntitlements() != null) {
            List<AccessItem> accessItems =  App.getInstance().getSessionStore().getEntitlements().getAccessItems();
            // The purchases header is added once, and only when at least one access item exists.
            if(accessItems.size() > 0) {
                body.append(App.getInstance().getString(R.string.feedback_purchases));
            }
            for (AccessItem item:accessItems) {
                // The branches are checked in this order: subscription first, consumable second,
                // then type SINGLE or ABO. So a subscription is always written as a code line, and
                // an item that matches none of them adds nothing.
                if(item.isSubscription()) {
                    body.append(App.getInstance().getString(R.string.feedback_code, item.getProductId()));
                } else if(item.isConsumable()) {
                    IssueGroup issueGroup = pdfPlaces.getGroupById(item.getGroupId());
                    // A consumable whose group isn't in the session is skipped without any line.
                    if(issueGroup == null) continue;
                    else body.append(App.getInstance().getString(R.string.feedback_probe_abo, issueGroup.getGroupName()));
                } else  if(item.getType() == AccessItem.AccessType.SINGLE || item.getType() == AccessItem.AccessType.ABO ) {
                    // Written as the raw product ID on its own line, without a formatted string.
                    body.append(item.getProductId()).append("\n");
                }
            }
        }

        i.putExtra(Intent.EXTRA_TEXT, body.toString());

        try {
            // If no app can take the chooser's intent, the no_email_client dialog is shown
            // instead.
            App.getInstance().getCurrentActivity().startActivity(Intent.createChooser(i, App.getInstance().getString(R.string.feedback_choose_app)));
        } catch (ActivityNotFoundException ex) {
            DialogBuilder b = App.getInstance().getJsonParser().createBuilder(R.string.no_email_client);
            b.setNeutralButton(R.string.ok,null);
            b.show();
        }
    }



    //==================================================================================================================
    // VIEW HELPERS
    //==================================================================================================================
    private void updateInAppMessageButton() {
        // Without app state or config the button keeps whatever state it had.
        if(App.getInstance().getCurrentAppState() == null || App.getInstance().getCurrentAppState().getConfig() ==null) return;
        InappMessageManager messageManager = App.getInstance().getCurrentAppState().getConfig().getInAppMsgConfig();
        // The button is enabled only when a manager exists and holds at least one message.
        // activated drives its look, and clickable=false blocks clicks.
        boolean hasMessage = messageManager != null && messageManager.getMessages().size() > 0;
        lastMessageButton.setActivated(hasMessage);
        lastMessageButton.setClickable(hasMessage);
    }

    private void updateLoginState() {
        // A null result from findSpecialItem is treated as logged out.
        AboLoginRequest abo = getMainActivity().findSpecialItem();

        loginView.setClickable(abo == null);
        // When logged in, the row shows the login name in white and is not clickable, and the
        // logout row is visible. When logged out, the row shows the prompt in grey and can be
        // clicked.
        loginView.setText(abo == null ? getString(R.string.menu_login_for_abo) : abo.getLogin());
        loginView.setTextColor(getResources().getColor(abo == null ? R.color.textGreyLight : R.color.white));

        logoutView.setVisibility(abo == null ? View.GONE : View.VISIBLE);
    }



    //==================================================================================================================
    // LIFECYCLE
    //==================================================================================================================
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // While MainActivity.popSuppressed is set, a zero-duration animation makes the transition
        // instant; returning null lets the normal transition run.
        if (MainActivity.popSuppressed) {
            Animation a = new Animation() {};
            a.setDuration(0);
            return a;
        } else return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.frag_menu, container, false);

        // initialize views
        loginView = root.findViewById(R.id.menu_user_login);
        loginView.setOnClickListener(this);

        logoutView = root.findViewById(R.id.menu_user_logout);
        logoutView.setOnClickListener(this);

        root.findViewById(R.id.menu_coupon_redeem_button).setOnClickListener(this);
        root.findViewById(R.id.menu_mobile_data_button).setOnClickListener(this);
        root.findViewById(R.id.menu_push_notifications_button).setOnClickListener(this);
        root.findViewById(R.id.menu_auto_delete_button).setOnClickListener(this);
        root.findViewById(R.id.menu_manage_app_id_button).setOnClickListener(this);
        root.findViewById(R.id.menu_restore_purchases_button).setOnClickListener(this);
        root.findViewById(R.id.menu_feedback_and_support_button).setOnClickListener(this);

        root.findViewById(R.id.menu_data_protection_button).setOnClickListener(this);
        root.findViewById(R.id.menu_agb_button).setOnClickListener(this);
        root.findViewById(R.id.menu_legal_notice_button).setOnClickListener(this);

        debugModeButton = root.findViewById(R.id.menu_debug_mode_button);
        // Hidden and given no listener; its case in onClick does nothing.
        debugModeButton.setVisibility(View.GONE);

        lastMessageButton = root.findViewById(R.id.menu_last_message_button);
        lastMessageButton.setOnClickListener(this);

        return root;
    }

    @Override
    public boolean isBackStackEnabled() {
        return false;
    }

    @Override
    public String getFragmentTag() {
        return TAG;
    }



    //==================================================================================================================
    // CLICK LISTENER
    //==================================================================================================================
    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.menu_agb_button:
                openUrlInBrowser(Uri.parse("https://shop.publisher.example/agb/"));
                break;

            case R.id.menu_auto_delete_button: {
                MainActivity mainActivity = getMainActivity();

                AutoDeleteFragment fragment = new AutoDeleteFragment();

                Bundle fragmentArgs = new Bundle();
                // These three screens get fragmentOpenedImmediate set to false as an argument; the
                // other pushed screens get no arguments.
                fragmentArgs.putBoolean("fragmentOpenedImmediate", false);
                fragment.setArguments(fragmentArgs);

                mainActivity.pushSideFragment(fragment);

                break;
            }

            case R.id.menu_coupon_redeem_button: {

                MainActivity mainActivity = getMainActivity();

                RedeemCodeFragment fragment = new RedeemCodeFragment();
                Bundle fragmentArgs = new Bundle();
                fragmentArgs.putBoolean("fragmentOpenedImmediate", false);
                fragment.setArguments(fragmentArgs);

                mainActivity.pushSideFragment(fragment);

                break;
            }
            case R.id.menu_data_protection_button:
                openUrlInBrowser(Uri.parse("https://shop.publisher.example/datenschutz/"));
                break;

            case R.id.menu_debug_mode_button:
                break;

            case R.id.menu_feedback_and_support_button:
                sendFeedbackEmail();
                break;

            case R.id.menu_last_message_button: {
                // The check is repeated at click time instead of relying on the button's clickable
                // state. If there are no messages, it returns without a dialog.
                if(App.getInstance().getCurrentAppState() == null || App.getInstance().getCurrentAppState().getConfig() == null) return;
                InappMessageManager messageManager = App.getInstance().getCurrentAppState().getConfig().getInAppMsgConfig();
                if(messageManager == null || messageManager.getMessages().size() <= 0) return;
                Bundle args = new Bundle();
                args.putInt("dialogLayoutResId",R.layout.dialog_inapp_message);
                args.putBoolean("shouldDialogBeFullScreen",true);
                args.putBoolean("shouldOpenExternalBrowser",false);
                // The cast requires getMessages to return an ArrayList of Parcelable items;
                // otherwise it throws ClassCastException.
                args.putParcelableArrayList("pendingMessages", (ArrayList<? extends Parcelable>) messageManager.getMessages());
                InAppMessageDialog lastMessage = new InAppMessageDialog();
                lastMessage.setArguments(args);
                // The dialog is shown on the current activity's fragment manager under the tag
                // "inappPopup".
                lastMessage.show(App.getInstance().getCurrentActivity().getSupportFragmentManager(),"inappPopup");
                break;
            }

            case R.id.menu_legal_notice_button:
                openUrlInBrowser(Uri.parse("https://shop.publisher.example/impressum/"));
                break;

            case R.id.menu_manage_app_id_button:
                getMainActivity().pushSideFragment(new AppIdManageFragment());
                break;

            case R.id.menu_mobile_data_button:
                getMainActivity().pushSideFragment(new MobileDataFragment());
                break;

            case R.id.menu_push_notifications_button:
                getMainActivity().pushSideFragment(new PushNotificationsFragment());
                break;

            case R.id.menu_restore_purchases_button:
                // The subscription is made only on click, so onEvent shows the restore result only
                // after the user has asked for it.
                EventPoster.register("evRestorePurchasesDone",this);
                App.getInstance().getSessionStore().restorePurchases();
                break;

            case R.id.menu_user_login: {
                MainActivity mainActivity = getMainActivity();

                SignInFragment fragment = new SignInFragment();
                Bundle fragmentArgs = new Bundle();
                fragmentArgs.putBoolean("fragmentOpenedImmediate", false);
                fragment.setArguments(fragmentArgs);

                mainActivity.pushSideFragment(fragment);

                break;
            }
            case R.id.menu_user_logout: {

                DialogBuilder b = App.getInstance().getJsonParser().createBuilder(R.string.logout_confirmation);
                b.setNegativeButton(R.string.cancel,null);
                b.setPositiveButton(R.string.sign_out, new ConfirmCallback() {
                    @Override
                    public void onClick() {
                        // The login item is looked up when the user confirms. This relies on the
                        // logout row being visible only while that item exists, since the result
                        // isn't null-checked.
                        AboLoginRequest aboItem = getMainActivity().findSpecialItem();
                        aboItem.logout();
                    }
                });
                b.show();

                break;
            }
        }
    }



    //==================================================================================================================
    // DATA
    //==================================================================================================================


    @Override
    public void onResume() {
        super.onResume();
        // The three events are subscribed on every resume, and both views are refreshed right away
        // in case state changed while paused.
        EventPoster.register("evAppInitDone",this);
        EventPoster.register("evDocAccessUpdated", this);
        EventPoster.register("evDrawerOpened", this);
        updateLoginState();
        updateInAppMessageButton();
    }

    @Override
    public boolean onEvent(String eventName, Object eventObject) {
        // While inactive, no event is handled and no view is touched.
        if (!isActive()) {
            return false;
        }

        else if (eventName.equals("evAppInitDone") || eventName.equals("evDrawerOpened")) {
            updateInAppMessageButton();
            return true;
        }

        else if (eventName.equals("evDocAccessUpdated")) {
            updateLoginState();
            return true;
        }

        else if (eventName.equals("evRestorePurchasesDone")) {
            // Any access item after restoring counts as found. No entitlements or zero items
            // selects the "not found" message.
            int count = App.getInstance().getSessionStore().getEntitlements() == null ? 0 : App.getInstance().getSessionStore().getEntitlements().getAccessItems().size();
            DialogBuilder b = App.getInstance().getJsonParser().createBuilder(count > 0 ? R.string.restore_purchases_done : R.string.restore_purchases_not_found);
            b.setPositiveButton(R.string.ok, null);
            b.show();
            return true;
        }

        else {
            // Events not handled here are passed to BaseFragment.
            return super.onEvent(eventName, eventObject);
        }
    }
}
