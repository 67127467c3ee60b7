package util.json.io;

import com.obnomex.pdf.interactive.InteractiveObject;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.List;

/**
 * JSON files of the interactive page objects: the object lists and the saved object states.
 */
public class DateUtils {

	/**
	 * The objects as written by InteractiveObject.toJson, in list order.
	 */
	public static JSONArray toJsonArray(List<InteractiveObject> objects) {
		JSONArray arr = new JSONArray();
		for (InteractiveObject obj : objects) {
			arr.put(obj.toJson());
		}
		return arr;
	}

	public static String readFile(File file, String charset) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return new String(out.toByteArray(), charset);
		} finally {
			in.close();
		}
	}

	/**
	 * Writes the object's state (getSpecData) to file; an object without state writes nothing.
	 */
	public static void writeState(File file, InteractiveObject obj) throws IOException, JSONException {
		org.json.JSONObject state = obj.getSpecData();
		if (state == null) {
			return;
		}
		Writer w = new OutputStreamWriter(new FileOutputStream(file), "utf-8");
		try {
			w.write(state.toString());
		} finally {
			w.close();
		}
	}
}
