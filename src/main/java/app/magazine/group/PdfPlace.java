/*
 * Reads a PDF place from JSON: its id, its parent id, and two lists of ids for its child places
 * and its related places. Both "id" and "name" are required, so JSON lacking either throws
 * JSONException. Places compare equal by id alone.
 */
package app.magazine.group;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfPlace {

    private int placeId;
    private int parentId;
    private List<Integer> pdfPlaces = new ArrayList<Integer>();
    private List<Integer> related = new ArrayList<Integer>();


    public static PdfPlace fromJson(JSONObject jsonObject) throws JSONException {
        PdfPlace pdfPlace = new PdfPlace();

        pdfPlace.placeId = jsonObject.getInt("id");

        @SuppressWarnings("unused")
        int bundleId = jsonObject.optInt("bundle",0);
        // Defaults to -1 when the key is absent, which is the value isRoot tests for.
        pdfPlace.parentId = jsonObject.optInt("parentId",-1);
        @SuppressWarnings("unused")
        String name = jsonObject.getString("name");
        @SuppressWarnings("unused")
        String image = jsonObject.optString("image",null);
        @SuppressWarnings("unused")
        String slug = jsonObject.optString("slug",null);
        @SuppressWarnings("unused")
        JSONObject names = jsonObject.optJSONObject("names");
        @SuppressWarnings("unused")
        JSONObject appInfoTexts = jsonObject.optJSONObject("appInfoTexts");
        // Each entry must be an int or getInt throws; a missing array leaves the list empty.
        JSONArray pdfPlacesArray = jsonObject.optJSONArray("pdfPlaces");
        if (pdfPlacesArray != null) {
            for (int i = 0; i < pdfPlacesArray.length(); i++) {
                pdfPlace.pdfPlaces.add(pdfPlacesArray.getInt(i));
            }
        }

        JSONArray relatedArray = jsonObject.optJSONArray("related");
        if (relatedArray != null) {
            for (int i = 0; i < relatedArray.length(); i++) {
                pdfPlace.related.add(relatedArray.getInt(i));
            }
        }

        return pdfPlace;
    }

    public boolean isRoot() {
        return parentId == -1;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null || (obj instanceof PdfPlace) == false) {
            return false;
        } else {
            PdfPlace other = (PdfPlace) obj;

            // Only placeId is compared; the parent and the lists do not affect equality.
            return this.placeId == other.placeId;
        }
    }

}
