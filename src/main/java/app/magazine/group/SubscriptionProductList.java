/*
 * Turns the JSON array read by JsonArrayParser into SubscriptionProduct objects, one per element.
 */
package app.magazine.group;

import com.obnomex.p4p.core.JsonArrayParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionProductList extends JsonArrayParser
{
    private Vector<SubscriptionProduct> products;

    @Override
    public void readData(long length, InputStream in) throws IOException, JSONException
    {
        super.readData(length, in);
        jsonArray.toString();
        // The vector is replaced before parsing, so a JSONException from one element leaves it
        // holding only the earlier products.
        products = new Vector<SubscriptionProduct>();

        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject root = jsonArray.getJSONObject(i);
            SubscriptionProduct p = SubscriptionProduct.parse(root);
            products.add(p);
        }
    }
}
