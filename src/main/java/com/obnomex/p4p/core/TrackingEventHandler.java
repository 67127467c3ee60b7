/*
 * Turns app events into analytics calls on AppCore: download completions and failures, issue
 * opens, purchases and logouts. The constructor subscribes to "evIssueDirUpdate" events, whose
 * DownloadRecord payloads onEvent turns into "download" or "download_fail" tracks. Callers mark
 * issues active and stamp a time through updateIssueState; those marks and times are read back
 * when a download of the same issue is tracked, with the current time in seconds as default. Every
 * tracking method swallows its exceptions, so a bad payload or unknown issue just produces no
 * track.
 */
package com.obnomex.p4p.core;

import android.content.SharedPreferences;
import android.util.SparseArray;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.policies.network.NetworkPolicy;

import app.magazine.group.Issue;
import app.storage2.DownloadRecord;
import app.download.manager.ZipIssueEntry;
import app.tracking.AppCore;
import support.util.enums.EnumUtils;

import java.io.File;
import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingEventHandler implements EventListener {
    /**
     * Last time passed to updateIssueState for each issue id; downloads without an entry report
     * the current time.
     */
    protected SparseArray<Long> timestamps = new SparseArray<>();
    protected final boolean anonymizedDefault;
    protected SharedPreferences prefs;
    /**
     * Issue ids marked active; a download whose label is not a zip file name removes its issue
     * from this set after the flag is computed.
     */
    protected HashSet<Integer> activeIssueIds = new HashSet<>();

    TrackingEventHandler(App app, boolean anonymizedDefault) {
        this.anonymizedDefault = anonymizedDefault;
        this.prefs = App.getInstance().getPrefs();
        // Only this event id is subscribed, which is the only id onEvent handles.
        EventPoster.register("evIssueDirUpdate", this);
    }

    /**
     * Reads the p4pTrackingAutologin preference: "1" when set, "0" when absent or false; every
     * track here except logout sends it as the last argument.
     */
    public String getAutologinParam() {
        String ret = "0";
        if( this.prefs.getBoolean("p4pTrackingAutologin", false) ) {
            ret = "1";
        }

        return ret;
    }

    /**
     * Overwrites any earlier time for the issue, whether it is being activated or deactivated.
     */
    public void updateIssueState(int issueId, boolean active, long time) {
        if( active ) {
            this.activeIssueIds.add(issueId);
        } else {
            this.activeIssueIds.remove(issueId);
        }

        this.timestamps.put(issueId, time);
    }

    public void logout(boolean silent) {
        // Sends 1 for a silent logout, else 0.
        AppCore.getInstance().track("logout", silent?1:0);
    }

    /**
     * Pending (done) records produce "download" and failure records produce "download_fail". Any
     * failure, such as data of another type or an unknown issue, is swallowed, and true is always
     * returned.
     */
    @Override
    public boolean onEvent(String eventId, Object data) {
        if( eventId.equals("evIssueDirUpdate") ) {
            try {
                if( ((DownloadRecord)data).isPending() ) {
                    // Payload must be a DownloadRecord whose item is a ZipIssueEntry, and the
                    // entry id must name an issue in the current session; otherwise the catch
                    // below drops the event.
                    ZipIssueEntry record1 = (ZipIssueEntry)((DownloadRecord)data).getItem();

                    Issue issue = App.getInstance().getCurrentAppState().getSession().getDocumentById(record1.getId());
                    boolean updated = Issue.isZipFileName(record1.getLabel());
                    String url = issue.getPublishedUrl();
                    boolean sameUrl = record1.getLabel().equals(url);
                    boolean withProduct = issue.isAkamaiHosted() && record1.needsRefresh() && !record1.getLabel().contains("&AKAMAIFAILED=1");
                    // The value is 1 when the label equals the issue's published URL, or when the
                    // hosting check, needsRefresh and the absence of the failure marker in the
                    // label all hold; else 0.
                    int fromPublishedUrl = !sameUrl && !withProduct ? 0 : 1;

                    // The flag is 1 only when the issue was marked active and the app is not in
                    // the foreground.
                    boolean foreground = this.activeIssueIds.contains(Integer.valueOf(issue.getId())) && !App.getInstance().isInForeground();
                    if( !updated ) {
                        this.activeIssueIds.remove(Integer.valueOf(issue.getId()));
                    }

                    int foregroundFlag = foreground?1:0;
                    String[] products = App.getInstance().getSessionStore().getGrantedIds(issue);
                    JSONArray productNames = new JSONArray();

                    for(int index = 0; index < products.length; ++index) {
                        String product = products[index];
                        productNames.put(product);
                    }

                    // With no granted ids the product list is ["free"].
                    if( productNames.length() == 0 ) {
                        productNames.put("free");
                    }

                    // An entry in state 3 reports 1 in this slot, any other state 0.
                    int onDisk = record1.getState() == 3 ? 1 : 0;
                    // Stamp from updateIssueState, or the current time in seconds if the issue was
                    // never stamped.
                    Long time_obj = timestamps.get(record1.getId(), Long.valueOf(App.getInstance().getCurrentTimeSeconds()));

                    AppCore.getInstance().track("download", foregroundFlag, issue.getId(), issue.getGroupId(), fromPublishedUrl, updated ? 1 : 0, productNames, onDisk, time_obj, this.getAutologinParam());
                } else if( ((DownloadRecord)data).isActive() ) {
                    ZipIssueEntry record = (ZipIssueEntry)((DownloadRecord)data).getItem();
                    Issue issue1 = App.getInstance().getCurrentAppState().getSession().getDocumentById(record.getId());
                    boolean updated1 = Issue.isZipFileName(record.getLabel());
                    boolean produto = this.activeIssueIds.contains(Integer.valueOf(issue1.getId())) && !App.getInstance().isInForeground();
                    if( !updated1 ) {
                        this.activeIssueIds.remove(Integer.valueOf(issue1.getId()));
                    }

                    int error = produto ? 1 : 0;
                    // The entry alias is sent as the failure reason.
                    String reason = record.getAlias();

                    // Network type maps to WIFI, 3G for mobile, and UNKNOWN for anything else.
                    String networkName = "UNKNOWN";
                    NetworkPolicy.NetworkType network = App.getInstance().getNetworkPolicy().getNetworkType();
                    if( network == NetworkPolicy.NetworkType.WIFI ) {
                        networkName = "WIFI";
                    } else if( network == NetworkPolicy.NetworkType.MOBILE ) {
                        networkName = "3G";
                    }

                    AppCore.getInstance().track("download_fail", error, issue1.getId(), issue1.getGroupId(), updated1 ? 1 : 0, reason, networkName, record.getState() == 3 ? 1 : 0, timestamps.get(record.getId(), Long.valueOf(App.getInstance().getCurrentTimeSeconds())), this.getAutologinParam());
                }
            } catch (Throwable error1) {
                // NOP
            }
        }

        return true;
    }

    /**
     * The html flag is 1 only for format exactly "html"; a null format throws, is swallowed, and
     * nothing is tracked.
     */
    public void openIssue(int issueId, int pageId, int pageCount, String format) {
        try {
            boolean isHtml = format.equals("html");
            AppCore.getInstance().track("open_issue", "", issueId, pageId, pageCount, isHtml ? 1:0, this.getAutologinParam());
        } catch (Throwable t) {
            // NOP
        }
    }

    public void reportDownloadFailure(File folder, int result, String message) {
        try {
            // The folder name must be the numeric issue id; a name like "issue_12" throws
            // NumberFormatException and nothing is tracked.
            int issueId = Integer.parseInt(folder.getName());
            Issue issue = App.getInstance().getCurrentAppState().getSession().getDocumentById(issueId);

            String networkName = "UNKNOWN";
            NetworkPolicy.NetworkType network = App.getInstance().getNetworkPolicy().getNetworkType();
            if( network == NetworkPolicy.NetworkType.WIFI ) {
                networkName = "WIFI";
            } else if( network == NetworkPolicy.NetworkType.MOBILE ) {
                networkName = "3G";
            }

            boolean foreground = this.activeIssueIds.contains(Integer.valueOf(issue.getId())) && !App.getInstance().isInForeground();
            int isForeground = foreground?1:0;
            // This slot is fixed at 0, unlike onEvent where it reflects the entry state.
            int isBackground = 0;
            AppCore.getInstance().track("download_fail", isForeground, issueId, issue.getGroupId(), result, message, networkName, isBackground, timestamps.get(issueId, Long.valueOf(App.getInstance().getCurrentTimeSeconds())), this.getAutologinParam());
        } catch (Throwable t) {
            // NOP
        }
    }

    /**
     * When productType is 0 the type is inferred from the group id prefix, then from the date
     * span; any non-zero type is passed as given.
     */
    public void trackPurchase(String groupId, int productType, int price, int amount, Date fromDate, Date toDate, PurchaseData extra) {
        try {
            if( productType == 0 ) {
                long duration = toDate.getTime() - fromDate.getTime();

                final int detectedType;
                if( groupId.startsWith("freeIssue.") ) {
                    detectedType = 5;
                } else if( groupId.startsWith("probeAbo.") ) {
                    detectedType = 7;
                } else if( groupId.startsWith("Coupon-") ) {
                    detectedType = 4;
                } else if( groupId.startsWith("PrintAbo.") ) {
                    detectedType = 6;
                } else if( duration > 0L && duration < 129600000L ) {
                    detectedType = 8;
                } else if( duration > 129600000L ) {
                    detectedType = 1;
                } else {
                    detectedType = 0;
                }

                productType = detectedType;
            }

            // Millisecond times are truncated to whole seconds.
            long fromSeconds = fromDate.getTime() / 1000L;
            long toSeconds = toDate.getTime() / 1000L;

            AppCore tracker = AppCore.getInstance();
            Object[] args = new Object[9];
            args[0] = groupId;
            args[1] = price;
            String typeName;
            // EnumUtils.mapPurchaseType turns the numeric type into the case index used here; an
            // unmapped result sends an empty type name.
            switch (EnumUtils.mapPurchaseType(productType)) {
                case 0:
                    typeName = "ABO";
                    break;
                case 1:
                    typeName = "AUTORENEWAL";
                    break;
                case 2:
                    typeName = "BUNDLE";
                    break;
                case 3:
                    typeName = "COUPON";
                    break;
                case 4:
                    typeName = "FREEISSUE";
                    break;
                case 5:
                    typeName = "PRINTABO";
                    break;
                case 6:
                    typeName = "PROBEABO";
                    break;
                case 7:
                    typeName = "SINGLE";
                    break;
                default:
                    typeName = "";
            }

            args[2] = typeName;
            args[3] = "android";
            args[4] = amount;
            args[5] = fromSeconds;
            args[6] = toSeconds;
            // extra is sent as its JSON text; a null extra throws and the purchase is not tracked.
            args[7] = extra.toString();
            args[8] = this.getAutologinParam();
            tracker.track("purchase", args);
        } catch (Throwable t) {
            // NOP
        }
    }

    /**
     * JSON object used as the purchase extra field: it starts with transaction_id and both flags
     * set to "0", and its setters skip null values and return this for chaining.
     */
    public static class PurchaseData extends JSONObject {
        public PurchaseData(String original) {
            try {
                this.put("transaction_id", original);
                this.put("is_restored", "0");
                this.put("is_renewal", "0");
            } catch (Throwable t) {
                // NOP
            }
        }

        public PurchaseData setOriginalProduct(String originalProduct) {
            if( originalProduct == null ) {
                return this;
            } else {
                try {
                    this.put("original_store_product", originalProduct);
                } catch (Throwable t) {
                    // NOP
                }

                return this;
            }
        }

        public PurchaseData setAmount(String amount) {
            if( amount == null ) {
                return this;
            } else {
                try {
                    this.put("amount", amount);
                } catch (Throwable t) {
                    // NOP
                }

                return this;
            }
        }

        public PurchaseData setCurrency(String currency) {
            if( currency == null ) {
                return this;
            } else {
                try {
                    this.put("currency", currency);
                } catch (Throwable t) {
                    // NOP
                }

                return this;
            }
        }
    }
}
