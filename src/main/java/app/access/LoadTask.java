/*
 * Reads the file named by PurchaseManager.cacheKey from the download directory and decrypts it
 * with the app encryption key. It then rebuilds an AccessSnapshot and passes it to
 * setEntitlements. This is the reading side of SaveTask's format: savedAccessItems as objects,
 * savedPurchaseTags as strings and savedP4PRestore as an object.
 */
package app.access;

import app.magazine.group.GooglePlayPurchaseTag;
import app.magazine.group.Purchase;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;
import com.obnomex.util.GmtDateFormat;

import common.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the encrypted cache and publishes it through setEntitlements. onReset runs after a load, a
 * failed load, or when no file exists.
 */
class LoadTask implements Runnable {

	final PurchaseManager mgr;
	LoadTask(PurchaseManager mgr) {
		this.mgr = mgr;
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		List<AccessItem> accessItems;
		List<Purchase> purchaseTags;
		InputStream i = null;
		JSONObject p4pRestore;
		try {
			{
				String key = PurchaseManager.cacheKey(mgr);
				File saveFile = new File(App.getInstance().getDownloadStore().getDownloadDirectory(), key);
				// With no file, onReset runs and the task returns without calling setEntitlements.
				if(!saveFile.exists()) {
					// nothing saved yet
					try {
						mgr.onReset();
					} catch(Throwable ignore) {}
					return;
				}
				i = FileUtils.openDecrypted(saveFile, App.getInstance().getAppConfig().getEncryptionKey());
				BufferedReader r = new BufferedReader(new InputStreamReader(i, "UTF-8"));
				StringBuilder s = new StringBuilder();
				String line = r.readLine();
				// Lines are joined without separators, which JSON parsing does not need.
				while(line!=null) {
					s.append(line);
					line = r.readLine();
				}
				r.close();
				JSONObject root = new JSONObject(s.toString());
				SimpleDateFormat df = new GmtDateFormat("yyyy-MM-dd", Locale.US);
				purchaseTags = new ArrayList<>();
				accessItems = new ArrayList<>();
				Calendar cal = DateUtils.createCalendar();
				p4pRestore = root.optJSONObject("savedP4PRestore");

				JSONArray ai = root.optJSONArray("savedAccessItems");
				if(ai!=null) {
					for (int z = 0; z < ai.length(); z++) {
						JSONObject it = ai.optJSONObject(z);
						try {
							// A null or malformed entry throws here and is skipped, so one bad
							// item does not drop the rest.
							AccessItem cr = new AccessItem(it);
							accessItems.add(cr);
						} catch(Throwable ignore) {}
					}
				}
				ai = root.optJSONArray("savedPurchaseTags");
				if(ai!=null) {
					for (int z = 0; z < ai.length(); z++) {
						String jo = ai.optString(z);
						GooglePlayPurchaseTag cr = GooglePlayPurchaseTag.fromJson(jo);
						// Tags that fromJson cannot read come back null and are left out.
						if(cr!=null) {
							purchaseTags.add(cr);
						}
					}
				}

			}
			AccessSnapshot res = new AccessSnapshot(accessItems, purchaseTags, p4pRestore);
			mgr.setEntitlements(res);
		} catch(Throwable ignore) {
		}
		try {
			// i is still null if opening failed; the resulting exception is swallowed.
			i.close();
		} catch(Throwable ignore) {}
		try {
			// Runs after both a successful and a failed load.
			mgr.onReset();
		} catch(Throwable ignore) {}
	}

}
