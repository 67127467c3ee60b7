/*
 * Settings object built either from a streamed Gson JsonReader or from an org.json object, with
 * the raw values kept in an org.json object that every getter reads with a default. Both factories
 * derive aboIds the same way: printAboMultipleId is split on semicolons, otherwise printAboId
 * gives a single id.
 */
package app.magazine.group;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class PrintAbo {
    private String[] aboIds;
    private JSONObject json;

    public static PrintAbo fromJsonReader(JsonReader reader) throws JSONException, IOException {
        PrintAbo abo = new PrintAbo();

        abo.json = new JSONObject();
        reader.beginObject();
        while (reader.hasNext()) {

            String key = reader.nextName();
            // String, boolean and number values are copied; numbers are kept as their literal
            // text, which org.json's optInt still converts, so getPagesReview and getProbeaboDays
            // work for streamed input too.
            if (reader.peek() == JsonToken.STRING) {
                abo.json.put(key, reader.nextString());
            } else if (reader.peek() == JsonToken.BOOLEAN) {
                abo.json.put(key, reader.nextBoolean());
            } else if (reader.peek() == JsonToken.NUMBER) {
                abo.json.put(key, reader.nextString());
            }
        }
        reader.endObject();
        try {
            if (abo.json.has("printAboMultipleId")) {
                String aboIdParams = abo.json.getString("printAboMultipleId");
                // Example: "a;b;" becomes ["a", "b"] because split drops trailing empty strings,
                // and an empty value gives a zero-length array.
                if (aboIdParams.length() > 0) {
                    abo.aboIds = aboIdParams.split(";");
                } else {
                    abo.aboIds = new String[0];
                }
            } else {
                String toSplit = abo.json.getString("printAboId");
                if (toSplit.length() > 0) {
                    abo.aboIds = new String[1];
                    abo.aboIds[0] = toSplit;
                } else {
                    abo.aboIds = new String[0];
                }
            }
        } catch (Exception ex) {
            // Neither key being present makes getString throw, which also ends with no ids.
            abo.aboIds = new String[0];
        }
        return abo;
    }


    public static PrintAbo fromJson(JSONObject data)  {
        PrintAbo abo = new PrintAbo();
        // Keeps a reference to the caller's object, so later changes to it show through the
        // getters and toJsonString.
        abo.json = data;
        try {
            if (data.has("printAboMultipleId")) {
                String aboIdParams = data.getString("printAboMultipleId");
                if (aboIdParams.length() > 0) {
                    abo.aboIds = aboIdParams.split(";");
                } else {
                    abo.aboIds = new String[0];
                }
            } else {
                String toSplit = data.getString("printAboId");
                if (toSplit.length() > 0) {
                    abo.aboIds = new String[1];
                    abo.aboIds[0] = toSplit;
                } else {
                    abo.aboIds = new String[0];
                }
            }
        } catch (Exception ex) {
            abo.aboIds = new String[0];
        }
        return abo;
    }

    public String toJsonString() {
        return json.toString();
    }


    public boolean getBoolean(String name, boolean defaultValue) {
        return json.optBoolean(name, defaultValue);
    }

    public String getExternalId() {
        return json.optString("externalId",null);
    }

    public boolean isPageByPageDownload() {
        return json.optBoolean("pageByPageDownload", false);
    }

    public boolean isPageByPageHtmlDownload() {
        return json.optBoolean("pageByPageHtmlDownload", false);
    }

    public boolean isPdfLandscape50zoom() {
        return json.optBoolean("pdfLandscape50zoom", false);
    }

    public boolean isPdfPortrait50zoom() {
        // Unlike the other flags, this one defaults to true.
        return json.optBoolean("pdfPortrait50zoom", true);
    }

    public boolean isSendPageViaEmail() {
        return json.optBoolean("sendPageViaEmail", false);
    }

    public int getPagesReview() {
        return json.optInt("pagesreview", 0);
    }

    public boolean isPagewallEnabled() {
        return json.optBoolean("pagewallEnabled", false);
    }

    public int getProbeaboDays() {
        return json.optInt("probeaboDays", 0);
    }

    public String getUniqueKey() {
        // A missing key yields an empty string rather than null.
        return json.optString("uniqueKey", "");
    }


}
