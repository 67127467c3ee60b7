/*
 * Answers a product link by starting a purchase instead of opening the reader. Each request
 * creates a listener that registers for SKU and purchase events and schedules a SKU refresh. When
 * SKU loading for that same product ends with details present, the listener starts the purchase
 * through the session store. A success event shows a confirmation dialog.
 */
package app.reader;

import app.edit.DialogFactory;
import app.magazine.group.AboProduct;
import app.magazine.group.Issue;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;
import java.util.List;

public class PurchaseReaderOpener extends ReaderLauncher {


    /**
     * Holds every listener that openIssueForProduct creates. Additions happen under the list's own
     * lock.
     */
    private final List<PurchaseListener> listeners = new ArrayList<PurchaseListener>();

    @Override
    public boolean openIssueForProduct(P4PBaseActivity activity, Issue iss, AboProduct prod, Object releaseProvider, Object releaseDateProvider) {
        // Without a product nothing is bought and false is returned. The activity and the two
        // providers are not used.
        if(prod!= null) {
            PurchaseListener purch = new PurchaseListener(iss, prod);
            // The refresh is scheduled before the listener is stored. The result is that of
            // List.add, which is true for this ArrayList.
            purch.startPurchase();
            synchronized (listeners) {
                return listeners.add(purch);
            }
        }
        return false;
    }


    private class PurchaseListener implements EventListener {
        private AboProduct product;
        private Issue issue;

        PurchaseListener(Issue issue, AboProduct prod) {
            // Registration happens in the constructor, before startPurchase schedules the refresh,
            // so a refresh that finishes quickly still reaches this listener.
            EventPoster.register("evAboProductSkuLoadingDone", this);
            EventPoster.register("evPayLibPurchaseCancelled", this);
            EventPoster.register("evPayLibPurchaseFailed", this);
            EventPoster.register("evPayLibPurchaseSuccess", this);
            product = prod;
            this.issue = issue;

            issue.getGroup();

        }

        public boolean startPurchase() {
            product.scheduleSkuRefresh();
            return true;
        }

        @Override
        public boolean onEvent(String action, Object data) {
            if(action.equals("evAboProductSkuLoadingDone")) {
                // Identity comparison: SKU events for other products fall through and return true.
                // A matching product without SKU details returns false and starts nothing.
                if(data == product) {
                    //can purchase;
                    if(product.getSkuDetails() == null) {
                        //has no sku
                        return false;
                    }

                    App.getInstance().getSessionStore().startPayLibPurchase(product, issue);
                    return true;

                }
            }

            if(action.equals("evPayLibPurchaseSuccess")) {
                try {
                    // The message is shown for any success event this listener receives, because
                    // the event data is not checked. Errors while building or showing the dialog
                    // are only printed.
                    DialogFactory.DialogBuilder b = App.getInstance().getJsonParser().createBuilder(R.string.buyProductDeeplinkPurchaseSuccessMsgText);
                    b.setTitle(R.string.buyProductDeeplinkPurchaseSuccessMsgTitle);
                    b.show();
                } catch (Throwable e){
                    e.printStackTrace();
                }
            } else if(action.equals("evPayLibPurchaseCancelled")) {
            } else if (action.equals("evPayLibPurchaseFailed")) {
            }

            // Every event returns true except a matching SKU event that has no details.
            return true;
        }
    }
}
