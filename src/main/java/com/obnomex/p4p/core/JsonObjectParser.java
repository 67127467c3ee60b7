/*
 * Reads a JSON document from a stream into json as a P4PDataSource handler. Input starting with
 * "[" is parsed as an array and handed to arrayToObject; anything else is parsed as an object.
 */
package com.obnomex.p4p.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonObjectParser extends P4PDataSource.P4PDataHandler {

    protected JSONObject json;

    public JsonObjectParser() {
        super();
    }

    /**
     * The conversion path for array input; the readData result for arrays depends entirely on what
     * this method returns.
     */
    protected JSONObject arrayToObject(JSONArray array) {
        throw new NullPointerException();
    }

    @Override
    public void readData(long size, InputStream in) throws IOException, JSONException {
        size = size < 20 * 1024 * 1024 ? -1 : 0;
        StringBuilder sb = new StringBuilder();

        BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
        String line = reader.readLine();
        while (line != null) {
            // Trimming each line means the "[" check below sees the first non-blank character, and
            // a comma and bracket split across lines become adjacent.
            sb.append(line.trim());
            line = reader.readLine();
        }
        String jsonString = sb.toString();

        // retry without trailing commas if the JSON is invalid
        if (jsonString.startsWith("[")) {
            JSONArray array;
            try {
                array = new JSONArray(jsonString);
            } catch (JSONException e) {
                // The same one retry with trailing commas stripped is used for both branches; a
                // failure after stripping propagates as JSONException.
                jsonString = JsonArrayParser.stripTrailingCommas(jsonString);
                array = new JSONArray(jsonString);
            }
            this.json = arrayToObject(array);
        } else {
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
                jsonString = JsonArrayParser.stripTrailingCommas(jsonString);
                json = new JSONObject(jsonString);
            }
        }
    }

}
