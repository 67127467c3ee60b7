package app.deeplink2;

import app.magazine.group.AboProduct;
import app.magazine.group.Issue;
import app.magazine.group.IssueGroup;
import app.util.DateUtils;

import com.obnomex.p4p.core.App;

public class DeeplinkHandler {

    public boolean handleUrl(String url) {

        boolean consumed = false;

        if(url.startsWith("obnomex://engine/buy/")) {
            try {
                String sub = url.substring("obnomex://engine/buy/".length());
                String[] splits = sub.split("/");
                int groupId = DateUtils.parseInt(splits[0], 0);
                String productIdentifier = splits[1];

                IssueGroup group = App.getInstance().getCurrentAppState().getSession().getGroupById(groupId);
                AboProduct prod = group.findProduct(productIdentifier);
                Issue iss = group.findLatestIssueForProduct(prod);
                // Falls back to the group's latest issue when no issue matches the product.
                if(iss == null) {
                    iss = group.getLatestIssue();
                }
                if(iss!=null) {
                    consumed = App.getInstance().getTracker().openIssueForProduct(App.getInstance().getCurrentActivity(), iss, prod, url,null);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }

        return consumed;
    }
}
