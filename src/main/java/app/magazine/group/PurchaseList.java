/*
 * Parses each element of the JSON array read by JsonArrayParser with PdfPlace.fromJson. Every
 * result goes into one list, and those whose isRoot() is true also go into a second. The lists are
 * never cleared, so a second readData appends.
 */
package app.magazine.group;

import com.obnomex.p4p.core.JsonArrayParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PurchaseList extends JsonArrayParser
{
    private List<PdfPlace> allPurchases = new ArrayList<PdfPlace>();
    private List<PdfPlace> activePurchases = new ArrayList<PdfPlace>();

    @Override
    public void readData(long length, InputStream in) throws IOException, JSONException
    {
        super.readData(length, in);

        for (int i = 0; i < jsonArray.length(); i++)
        {
            PdfPlace newPdf = PdfPlace.fromJson(jsonArray.getJSONObject(i));
            allPurchases.add(newPdf);
            if (newPdf.isRoot())
                activePurchases.add(newPdf);
        }

    }
}
