/*
 * Represents a Google Play purchase whose details travel in an '&'-separated payload string. One
 * constructor fills the fields from a product and an issue and writes the payload. The other, used
 * by fromJson, reads the same fields back by position, so both must keep the field order in step.
 * toJson stores gpToken and payload, which fromJson reads again. The getters fall back to payload
 * values when the superclass or skuDetails have none.
 */
package app.magazine.group;

import com.obnomex.p4p.core.App;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayPurchaseTag extends Purchase
{

    /**
     * Stays -1 unless a payload is written (which sets 0) or parsed.
     */
    protected int mode = -1;
    protected int deviceCode;
    protected String dateText, gpToken, payload;
    protected int pdfPlace;
    /**
     * NaN until a price comes from skuDetails or from the payload; getPrice() and getPriceText()
     * fall back to it.
     */
    protected double rating = Double.NaN;
    protected int positionFlag;
    protected int issueFlag;
    protected int extraFlag;
    protected int monthCount;
    protected int yearCount;
    /**
     * In order: currency, app name, OS release and device info, which are the last four payload
     * fields.
     */
    protected String textA, textB, textC, textD;

    /**
     * Builds the payload
     * "1&mode&device&type&date&pdfPlace&positionFlag&issueFlag&extraFlag&months&productId&price&currency&appVersion&os&model".
     * That is 16 fields, indexes 0–15, which the parsing constructor reads back by position. Text
     * fields are URL-encoded so they cannot contain '&', and null text is written as empty. Any
     * exception, such as missing skuDetails, is swallowed and leaves payload null.
     */
    public GooglePlayPurchaseTag(AboProduct product, Issue document)
    {
        super(product, document);

        try
        {
            StringBuilder diff = new StringBuilder();

            // Field 0 is written as '1'; the parsing constructor only checks that it is an
            // integer.
            diff.append('1').append('&').append(mode = 0).append('&');

            diff.append(this.deviceCode = App.getInstance().getAnalyticsConfig().getDeviceType()).append('&').append(purchaseType).append('&');

            // ID_DATE_FORMAT is shared with the parsing constructor, so each use holds its lock.
            this.date = document.getReleaseDate();
            synchronized(ID_DATE_FORMAT)
            {
                this.dateText = ID_DATE_FORMAT.format(date);
            }

            // Each field is assigned as it is appended, so the object's fields match the payload
            // text.
            diff.append(dateText).append('&').append(pdfPlace = document.groupId).append('&').append(positionFlag = document.getGroup().parentId ).append('&')
                .append(issueFlag = document.issueId).append('&').append(extraFlag = document.parentId).append('&').append(monthCount = product.subscriptionPeriod).append('&')
                .append(URLEncoder.encode(this.productId, "utf-8")).append('&').append(Double.toString(rating = skuDetails.getPriceValue())).append('&');

            String currency = skuDetails.getCurrencyCode();
            this.textA = currency;
            diff.append(currency == null ? "":URLEncoder.encode(currency, "utf-8")).append('&');
            String appVersion = App.getInstance().getAnalyticsConfig().getAppName();
            this.textB = appVersion;
            diff.append(appVersion == null ? "":URLEncoder.encode(appVersion, "utf-8")).append('&');
            String osVersion = android.os.Build.VERSION.RELEASE;
            this.textC = osVersion;
            diff.append(osVersion == null ? "":URLEncoder.encode(osVersion, "utf-8")).append('&');
            String deviceModel = App.getInstance().getAnalyticsConfig().getDeviceInfo();
            this.textD = deviceModel;
            diff.append(deviceModel == null ? "":URLEncoder.encode(deviceModel, "utf-8"));

            this.payload = diff.toString();
        }
        catch(Throwable e)
        {}
    }

    /**
     * Any failure returns null. org.json's optString gives an empty string for a missing key, so
     * an object without payload ends in an exception during parsing and also yields null.
     */
    public static GooglePlayPurchaseTag fromJson(String ext)
    {
        try
        {
            JSONObject obj = new JSONObject(ext);

            long pt = obj.optLong("purchaseTime");
            String purchaseToken = obj.optString("orderId");
            String gp = obj.optString("gpToken");
            String productId = obj.optString("originalStoreProduct");
            String payload = obj.optString("payload");
            GooglePlayPurchaseTag item = new GooglePlayPurchaseTag(pt, purchaseToken, gp, productId, payload, false);

            // special is set after construction and is true only when the parsed type field is 3.
            item.special = item.purchaseType == 3;

            return item;
        }
        catch(Throwable t)
        {

        }

        return null;
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject res = super.toJson();

        // fromJson reads these two keys back.
        res.put("gpToken", gpToken);
        res.put("payload", payload);

        return res;
    }

    /**
     * With a null payload only the superclass fields, special and gpToken are set; mode stays -1
     * and rating NaN.
     */
    public GooglePlayPurchaseTag(long purchaseTime, String purchaseToken, String gp, String productId, String payload, boolean special) throws UnsupportedEncodingException, ParseException
    {
        super(purchaseTime, -1, purchaseToken, productId);
        this.special = special;

        this.gpToken = gp;

        if (payload != null)
        {
            // A leading productId and the one character after it are dropped. For example,
            // productId p1 with payload p1|1&0&… leaves 1&0&….
            if (payload.startsWith(productId))
            {
                payload = payload.substring(productId.length() + 1);
            }
            this.payload = payload;

            // payload fields are '&'-separated in the order written by the other constructor
            String[] eles = payload.split("&");

            // The parsed value is discarded; a non-integer field 0 throws NumberFormatException to
            // the caller. The payload needs all 16 fields, and fewer make an index throw
            // ArrayIndexOutOfBoundsException, which is not caught here.
            Integer.parseInt(eles[0]);
            this.mode = Integer.parseInt(eles[1]);
            this.deviceCode = Integer.parseInt(eles[2]);
            this.purchaseType = Integer.parseInt(eles[3]);
            this.dateText = eles[4];
            synchronized(ID_DATE_FORMAT)
            {
                this.date = ID_DATE_FORMAT.parse(this.dateText);
            }
            this.pdfPlace = Integer.parseInt(eles[5]);
            this.positionFlag = Integer.parseInt(eles[6]);
            this.issueFlag = Integer.parseInt(eles[7]);
            this.extraFlag= Integer.parseInt(eles[8]);

            // Index 9 goes to yearCount for purchase type 2 and to monthCount otherwise;
            // getStatus() and getSubscriptionPeriod() then report those values.
            if(this.purchaseType == 2){
                this.yearCount = Integer.parseInt(eles[9]);
            }
            else{
                this.monthCount = Integer.parseInt(eles[9]);
            }

            this.productId =  URLDecoder.decode(eles[10], "utf-8");
            this.rating = Double.parseDouble(eles[11]);

            this.textA =  URLDecoder.decode(eles[12], "utf-8");
            this.textB =  URLDecoder.decode(eles[13], "utf-8");
            this.textC =  URLDecoder.decode(eles[14], "utf-8");
            this.textD =  URLDecoder.decode(eles[15], "utf-8");
        }
    }

    @Override
    public boolean isVerified()
    {
        // True only for instances of the LegacyPurchaseTag subclass; this class itself reports
        // false.
        return (this instanceof LegacyPurchaseTag);
    }

    /**
     * Matches on type, then date, then position or kind, then productId, stopping at the first
     * difference. A null date throws NullPointerException. When positionFlag is 0 or more, other
     * must be a GooglePlayPurchaseTag or the cast throws ClassCastException. A negative flag
     * compares pdfPlace with other.getKind() instead.
     */
    public boolean sameAs(Purchase other)
    {
        boolean b = purchaseType == other.purchaseType;

        if (!b)
        {
            return false;
        }

        b = date.equals(other.date);

        if (!b)
        {
            return false;
        }

        if (positionFlag >= 0)
        {
            b = positionFlag == ((GooglePlayPurchaseTag)other).positionFlag;
        }
        else
        {
            b = pdfPlace == other.getKind();
        }

        if (!b)
        {
            return false;
        }

        b = productId.equals(other.productId);

        if (!b)
        {
            return false;
        }

        return true;
    }

    @Override
    public int getSubscriptionPeriod()
    {
        // A negative period from the superclass falls back to monthCount from the payload.
        int period = super.getSubscriptionPeriod();

        if (period < 0)
        {
            period = monthCount;
        }

        return period;
    }

    /**
     * The state, status and mode getters return mode, yearCount and issueFlag respectively.
     */
    @Override
    public int getState()
    {
        return mode;
    }

    @Override
    public int getStatus()
    {
        return yearCount;
    }

    @Override
    public int getMode()
    {
        return issueFlag;
    }

    @Override
    public long getExpiryTime()
    {
        // Reports the app's current date on every call, not a stored expiry.
        return App.getInstance().getCurrentDate().getTime();
    }

    @Override
    public String getOriginalProduct()
    {
        // Uses the skuDetails title when present, else the stored gpToken.
        if (skuDetails != null)
        {
            return skuDetails.getTitle();
        }

        return gpToken;
    }

    @Override
    public int getKind()
    {
        return pdfPlace;
    }

    @Override
    public String getPriceText()
    {
        String res = null;

        if (skuDetails != null)
        {
            res = Double.toString(skuDetails.getPriceValue());
        }

        // Double.toString never returns an empty string, so whenever skuDetails is present its
        // price wins. Without skuDetails the stored rating is used: 4.99 gives "4.99", and an
        // unset rating gives "NaN".
        if (res != null && (res.length() != 0 || Double.isNaN(rating)))
        {
            return res;
        }

        return Double.toString(rating);
    }

    @Override
    public String getCurrency()
    {
        String c = super.getCurrency();

        // An empty or null currency from the superclass falls back to textA, the currency written
        // into the payload.
        if (c == null || c.length() == 0)
        {
            c = textA;
        }

        return c;
    }

    @Override
    public double getPrice()
    {
        double c = super.getPrice();

        // A negative superclass price falls back to rating, which may be NaN.
        if (c < 0.0)
        {
            c = rating;
        }

        return c;
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // Only the payload is printed.
        sb.append("GooglePlayPurchaseTag={").append("Payload=").append(payload).append('}');

        return sb.toString();
    }
}
