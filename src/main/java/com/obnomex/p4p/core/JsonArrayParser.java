/*
 * Reads a JSON array from a stream into jsonArray, as a P4PDataSource handler; the cache and write
 * callbacks do nothing.
 */
package com.obnomex.p4p.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayParser extends P4PDataSource.P4PDataHandler {

    protected JSONArray jsonArray;

    public JsonArrayParser() {
        super();
    }

    /**
     * Removes each comma directly before a closing brace or bracket, for example "[1,2,]" becomes
     * "[1,2]"; a space between the comma and the bracket stops the match.
     */
    public static String stripTrailingCommas(String json) {
        json = json.replaceAll(",\\}", "}");
        json = json.replaceAll(",\\]", "]");
        return json;
    }

    @Override
    public void onCached(long size, InputStream serialized) {
        //Do nothing
    }

    @Override
    public void readData(long size, InputStream in) throws IOException, JSONException {
        size = size < 20 * 1024 * 1024 ? -1 : 0;
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
        String line = reader.readLine();
        while (line != null) {
            // Lines are trimmed and joined with no separator, so "1,\n]" becomes "1,]", which
            // stripTrailingCommas can then repair.
            sb.append(line.trim());
            line = reader.readLine();
        }
        String jsonString = sb.toString();

        // retry without trailing commas if the JSON is invalid
        try {
            jsonArray = new JSONArray(jsonString);
        } catch (JSONException e) {
            // A second JSONException after stripping propagates to the caller.
            jsonString = stripTrailingCommas(jsonString);
            jsonArray = new JSONArray(jsonString);
        }
    }

    @Override
    public void onWriteStart(OutputStream out) {
    }

}
