/*
 * Builds an AboProduct from a JSON object, adding the list of integer pdfPlaces it applies to.
 */
package app.magazine.group;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionProduct extends AboProduct
{
    private Vector<Integer> pdfPlaces;

    private SubscriptionProduct(String productId, int subscriptionPeriod, int available)
    {
        // Null is passed as the superclass's first argument; only productId and period are passed
        // up.
        super(null, productId, subscriptionPeriod);

        this.available = available;
    }

    public static SubscriptionProduct parse(JSONObject root) throws JSONException
    {
        // productId, subscriptionPeriod, available and the pdfPlaces array are all required, and a
        // missing or mistyped one throws JSONException.
        SubscriptionProduct p = new SubscriptionProduct(root.getString("productId"), root.getInt("subscriptionPeriod"), root.getInt("available"));

        p.pdfPlaces = new Vector<Integer>();

        JSONArray pdf = root.getJSONArray("pdfPlaces");

        for (int i2 = 0; i2 < pdf.length(); i2++)
        {
            int pdfPlace = pdf.getInt(i2);
            p.pdfPlaces.add(pdfPlace);
        }

        return p;
    }

    @Override
    public String toString()
    {
        return super.toString();
    }
}
