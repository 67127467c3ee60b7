/*
 * Writes the current entitlements from PurchaseManager.getEntitlements as JSON text, UTF-8 encoded
 * and encrypted with the app key, to the file named by cacheKey in the download directory.
 * LoadTask reads the same file. Any failure is swallowed, and the stream is closed afterwards.
 */
package app.access;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;

import java.io.File;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

class SaveTask implements Runnable {

	final PurchaseManager mgr;
	SaveTask(PurchaseManager mgr) {
		this.mgr = mgr;
	}

	@Override
	public void run() {
		long start = System.currentTimeMillis();
		OutputStream out = null;
		try {
			{
				String key = PurchaseManager.cacheKey(mgr);
				File saveFile = new File(App.getInstance().getDownloadStore().getDownloadDirectory(), key);
				out = FileUtils.openEncrypted(saveFile, App.getInstance().getAppConfig().getEncryptionKey());
				PrintWriter printer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
				// The whole snapshot is written as one JSON string.
				printer.write(mgr.getEntitlements().toJson().toString());
				printer.flush();
				printer.close();
			}
		} catch(Throwable ignore) {
		}
		try {
			// out is null if opening failed, and the resulting exception is swallowed; closing an
			// already closed stream is harmless.
			out.close();
		} catch(Throwable ignore) {}
	}
}
