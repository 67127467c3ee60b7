/*
 * Turns the JSON array read by JsonArrayParser into Advertisement objects, one per element in
 * array order, which getPositions() returns.
 */
package app.magazine.group;

import com.obnomex.p4p.core.JsonArrayParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class IssuePositionList extends JsonArrayParser
{
    private Vector<Advertisement> positions;

    @Override
    public void readData(long length, InputStream in) throws IOException, JSONException
    {
        super.readData(length, in);
        jsonArray.toString();
        positions = new Vector<Advertisement>();
        for (int i = 0; i < jsonArray.length(); i++)
        {
            JSONObject root = jsonArray.getJSONObject(i);
            Advertisement ad = new Advertisement();

            // positionId is required, and a missing or non-integer value throws JSONException out
            // of readData. The other keys default to -1 or null, and the pdfPlace key is stored as
            // groupId.
            ad.positionId = root.getInt("positionId");
            ad.issuePositionId = root.optInt("issuePositionId", -1);
            ad.image = root.optString("image", null);
            ad.modified = root.optString("modified", null);
            ad.linkText = root.optString("linkText", null);
            ad.groupId = root.optInt("pdfPlace", -1);
            ad.url = root.optString("url", null);
            ad.subline = root.optString("subline", null);

            positions.add(ad);
        }
    }

    public Vector<Advertisement> getPositions()
    {
        // Null until readData has run; each run replaces the vector.
        return positions;
    }
}
