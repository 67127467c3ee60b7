/*
 * Purchase tag that resolves its product, group and issue lazily from the current session, keeping
 * each result in the inherited fields once found. When the superclass has no date, one is taken
 * from a date-shaped part of the product id.
 */
package app.magazine.group;

import com.obnomex.p4p.core.App;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.obnomex.util.GmtDateFormat;

public class LegacyPurchaseTag extends GooglePlayPurchaseTag {

    public LegacyPurchaseTag(long id, String productId,String originalProductId, String token, boolean available) throws UnsupportedEncodingException, ParseException {
        super(id, productId,originalProductId, token,null, available);

    }

    @Override
    public AboProduct getProduct(){
        if(product != null){
            return product;
        }else{
            // A failed session lookup is swallowed and leaves product null, so the next call
            // retries.
            try {
                product = App.getInstance().getCurrentAppState().getSession().findProduct(productId);
            } catch (Throwable t2) {
            }
        }

        return product;
    }



    @Override
    public Date getDate() {
        Date date = super.getDate();
        if(date == null && productId != null && productId.length() > 0){
            // fallback: read the date from the product id
            Pattern f = Pattern.compile("(.*)("+"yyyy_MM_dd".replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]")+")(.*)");
            // The pattern becomes four digits, underscore, two digits, underscore, two digits; the
            // greedy first group makes group 2 the last such run, and the first find consumes the
            // whole id, so the loop body runs at most once.
            Matcher m = f.matcher(productId);
            while(m.find()){
                try {
                    String date_s = m.group(2);
                    date = new GmtDateFormat("yyyy_MM_dd").parse(date_s);
                    this.date = date;
                } catch (Throwable t2) {
                }
            }
        }
        return date;
    }

    @Override
    public int getMode(){
        // -1 when no issue can be resolved; getKind uses the same convention for the group.
        return getDocument() == null ? -1 : getDocument().issueId;
    }

    @Override
    public IssueGroup getGroup(){
        return (getProduct() != null ? getProduct().group : null);
    }

    @Override
    public int getKind(){
        return (getGroup() == null ? -1 : getGroup().groupId);
    }

    @Override
    public Issue getDocument(){
        if(document != null){
            return document;
        }else{
            IssueGroup group = getGroup();
            if(group != null){
                // Stays null and is looked up again on the next call when no group or issue is
                // found.
                document = group.findLatestIssueForProduct(getProduct());
            }
        }
        return document;
    }

    @Override
    public String toString(){
        return "LegacyPurchaseTag={Product="+getProduct()+", OriginalStoreProduct='"+getOriginalProduct()+'\''+", Group="+getGroup()+"}";
    }

}
