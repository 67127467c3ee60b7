/*
 * Keeps the in-app messages in memory, sorted by descending id and capped at a fixed capacity. It
 * persists them as one encrypted JSON array in a file named imm in the app data directory. The
 * constructor loads that file and save() rewrites it from each message's toJson().
 * InappMessageManager changes the list through addMessage and updateMessage before calling save,
 * and eviction removes the lowest id together with its cached content directory.
 */
package com.obnomex.p4p.inappmsg;

import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

class InappMessageStore {
	private final int capacity;

	private List<InappMessage> messages = new ArrayList<InappMessage>();

	// newest (highest id) first
	static final Comparator<InappMessage> ID_COMPARATOR = new Comparator() {

		public int compare(Object arg0, Object arg1) {
			// Subtracting the first id from the second orders higher ids first. For ids 7 and 3,
			// compare(7, 3) gives 3 - 7 = -4, so 7 sorts ahead of 3.
			return ((InappMessage) arg1).getId() - ((InappMessage) arg0).getId();
		}

	};

	InappMessageStore(int capacity) {
		this.capacity = capacity;
		InputStream in = null;
		synchronized (this) {
			messages.clear();
			try {
				File file = new File(App.getInstance().getDownloadStore().getDataDirectory(), "imm");
				if (!file.exists()) {
					// throw null raises a NullPointerException that the catch swallows, so a
					// missing file leaves the list empty. The finally then calls close on a null
					// stream, which is swallowed as well.
					throw null;
				}
				in = FileUtils.openDecrypted(file, App.getInstance().getAppConfig().getEncryptionKey());
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
				StringBuilder sb = new StringBuilder();
				String line = reader.readLine();
				while (line != null) {
					sb.append(line);
					line = reader.readLine();
				}
				reader.close();
				JSONArray jarr = new JSONArray(sb.toString());
				for (int i = 0; i < jarr.length(); i++) {
					JSONObject object = jarr.optJSONObject(i);
					// Non-object entries are skipped. An object missing a required key aborts the
					// rest of the load, keeping the messages added so far in file order, unsorted.
					if (object != null) {
						messages.add(new InappMessage(object));
					}
				}
				Collections.sort(messages, ID_COMPARATOR);
			} catch (Throwable e) {

			} finally {
				try {
					in.close();
				} catch (Throwable t) {
				}
			}
		}
	}

	void addMessage(InappMessage message) {
		// drop the oldest messages (lowest id) until there is room
		while (messages.size() + 1 > capacity) {
			InappMessage older = null;
			for (InappMessage msg : messages) {
				if (older == null || older.getId() > msg.getId()) {
					older = msg;
				}
			}
			if (older != null) {
				messages.remove(older);
				FileUtils.deleteTree(older.getMessageDir(), true);
			}
		}
		messages.add(message);
		Collections.sort(messages, ID_COMPARATOR);
	}

	boolean contains(InappMessage msg) {
		// Relies on InappMessage.equals, so matching is by id only.
		return messages.contains(msg);
	}

	List<InappMessage> getMessages() {
		// Returns the live list, so callers see and can change the store's contents directly.
		return this.messages;
	}

	List<InappMessage> getUnconfirmed() {
		ArrayList<InappMessage> unconfirmed = new ArrayList<InappMessage>();
		for (InappMessage message : messages) {
			if (!message.isConfirmed()) {
				unconfirmed.add(message);
			}
		}
		return unconfirmed;
	}

	List<InappMessage> getUnsynced() {
		ArrayList<InappMessage> unsync = new ArrayList<InappMessage>();
		for (InappMessage message : messages) {
			// A message counts as unsynced only once it is confirmed; unconfirmed messages appear
			// in getUnconfirmed instead.
			if (message.isConfirmed() && !message.isSynced()) {
				unsync.add(message);
			}
		}
		return unsync;
	}

	/**
	 * Rewrites the whole file on each call and returns false if any Throwable occurs.
	 */
	public synchronized boolean save() {
		OutputStream out = null;
		try {
			out = FileUtils.openEncrypted(new File(App.getInstance().getDownloadStore().getDataDirectory(), "imm"), App.getInstance()
					.getAppConfig().getEncryptionKey());
			PrintWriter w = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
			JSONArray jarr = new JSONArray();
			for (InappMessage message : messages) {
				jarr.put(message.toJson());
			}
			w.write(jarr.toString());
			w.flush();
			w.close();
			return true;
		} catch (Throwable e) {
		} finally {
			try {
				out.close();
			} catch (Throwable e) {
			}
		}
		return false;
	}

	boolean updateMessage(InappMessage message) {
		int idx = messages.indexOf(message);
		if (idx < 0) {
			return false;
		} else {
			InappMessage msg = messages.get(idx);
			// If the stored copy has no positive resendAfterHours (an absent key gives -1),
			// replacement is refused and its flags survive a server refresh. With a positive
			// value, the server's copy, carrying the flags from its own JSON, takes its place.
			if (msg.getResendAfterHours() > 0) {
				messages.remove(idx);
				messages.add(message);
				Collections.sort(messages, ID_COMPARATOR);
				return true;
			} else {
				return false;
			}
		}
	}

}
