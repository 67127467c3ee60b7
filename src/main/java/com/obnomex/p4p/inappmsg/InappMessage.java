/*
 * Holds one in-app message parsed from a server JSON object and keeps that object as its backing
 * store, so the confirmed, sync and resend flags written through the setters persist when the
 * store saves toJson(). The message also moves between Android components as a Parcelable.
 * Identity is the numeric id alone, which the store relies on for contains, indexOf and
 * replacement. For HTML messages the text field holds a content URL, and getIndexUrl maps the
 * message to an index.html under a per-id directory in the shared cache, downloading it on demand.
 */
package com.obnomex.p4p.inappmsg;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;

import okhttp3.OkHttpClient;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class InappMessage implements Parcelable {
	private int messageId;
	private String text;
	private String format;
	private String type;
	private boolean confirmed;
	private boolean synced;
	private File htmlFile;
	/**
	 * Backing JSON from the server or from the store file. The setters write into it so that saved
	 * state reflects flag changes. After unparceling it stays null if the parceled string cannot
	 * be parsed.
	 */
	private JSONObject json;

	InappMessage(JSONObject json) throws JSONException {
		this.json = json;
		this.messageId = json.getInt("id");
		this.text = json.getString("msg");
		this.format = json.getString("format");
		this.type = json.getString("type");
		// The keys id, msg, format and type are required, and getInt or getString throws
		// JSONException when one is absent, which aborts construction. The confirmed and sync keys
		// are optional and default to false.
		this.confirmed = json.optBoolean("confirmed", false);
		this.synced = json.optBoolean("sync", false);
	}

	public File getMessageDir() {
		// One directory per message id, so id 42 maps to the cache directory plus "42". Deleting
		// this directory in the store removes the downloaded content.
		return new File(InappMessageManager.getCacheDir(), messageId + "");
	}

	public String getIndexUrl() {
		// The File object is created once and cached, but whether the file exists is rechecked on
		// every call.
		if (htmlFile == null) {
			htmlFile = new File(getMessageDir(), "index.html");
		}
		if (htmlFile.exists())
			return "file://" + htmlFile.getAbsolutePath();

		// the HTML content is downloaded in the background; it is available on a later call
		if (type.equals("HTML")) {
			File target = new File(getMessageDir(), "index.html");
			try {
				File dir = getMessageDir();
				if (!dir.isDirectory()) {
					dir.mkdirs();
				}
				// An empty target is created first so the download processor has a file to write
				// into. If nothing is written, the length check below removes it, so a zero-byte
				// file is never served as content.
				if (!target.exists()) {
					target.createNewFile();
				}

				P4PHttp http = App.getInstance().getPushSettings();
				OkHttpClient client = http.createClient();
				// Here the text is used directly as the download URI, whereas UpdateHandler first
				// appends analytics query parameters.
				P4PHttp.RequestBuilder request = http.getRequest(Uri.parse(text), client);
				request.setProcessor(new P4PHttp.FileDownloadProcessor(target));
				request.buildRequest().sendSync();
			} catch (Throwable e) {
				// Any Throwable, including unchecked ones, deletes the partial file.
				target.delete();
			}
			if (target.length() == 0) {
				target.delete();
			}
		}

		return null;
	}

	public Integer getId() {
		return messageId;
	}

	public String getText() {
		return text;
	}

	/**
	 * @return -1 if not set
	 */
	public int getResendAfterHours() {
		if (json == null) {
			return -1;
		} else {
			// The value is read live from json, so both a missing key and a message without a
			// backing object give -1.
			return json.optInt("resendAfterHours", -1);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		InappMessage other = (InappMessage) obj;
		// Equality and hashCode use only the id, so a refreshed copy from the server equals the
		// stored one and can replace it in the list.
		if (messageId != other.messageId) {
			return false;
		}

		return true;
	}

	public String getType() {
		return type;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public boolean isSynced() {
		return synced;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + messageId;

		return result;
	}

	void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
		try {
			// The flag is mirrored into json so that InappMessageStore.save persists it; the
			// declared JSONException is ignored.
			json.put("confirmed", confirmed);
		} catch (JSONException e) {

		}
	}

	public void setResend(boolean resend) {
		try {
			// No field mirrors resend, so the flag exists only in the JSON and is persisted only
			// when the store is next saved.
			json.put("resend", resend);
		} catch (Throwable e) {}
	}

	void setSynced(boolean synced) {
		this.synced = synced;
		try {
			json.put("sync", synced);
		} catch (JSONException e) {

		}
	}

	public JSONObject toJson() {
		// JSON is built from the fields only when no backing object exists. Otherwise the existing
		// object is returned as is, including any extra server keys such as resendAfterHours.
		if (json == null) {
			try {
				json = new JSONObject();
				json.put("id", messageId);
				json.put("msg", text);
				json.put("format", format);
				json.put("type", type);
				json.put("confirmed", confirmed);
				json.put("sync", synced);
			} catch (Throwable e) {
			}
		}

		return json;
	}

	@Override
	public String toString() {
		return "InappMessage [mId=" + messageId + ", mMessgeText=" + text + ", mFormat=" + format + ", mType=" + type + ", mConfirmed="
				+ confirmed + ", mSync=" + synced + "]";
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the reading constructor exactly: id, the full JSON string,
		// text, format, type, then two flag bytes.
		out.writeInt(messageId);
		out.writeString(json.toString());
		out.writeString(text);
		out.writeString(format);
		out.writeString(type);
		out.writeByte((byte) (confirmed ? 1 : 0));
		out.writeByte((byte) (synced ? 1 : 0));
	}

	public static final Parcelable.Creator<InappMessage> CREATOR = new Parcelable.Creator<InappMessage>() {
		public InappMessage createFromParcel(Parcel in) {
			return new InappMessage(in);
		}

		public InappMessage[] newArray(int size) {
			return new InappMessage[size];
		}
	};

	InappMessage(Parcel in) {
		messageId = in.readInt();
		text = in.readString();
		try {
			// If parsing fails, json stays null.
			json = new JSONObject(text);
			text = json.getString("msg");
		} catch (Throwable e2) {

		}
		text = in.readString();
		format = in.readString();
		type = in.readString();
		// Flags are written as byte 1 or 0, and any byte other than 1 reads back as false.
		confirmed = in.readByte() == 1;
		synced = in.readByte() == 1;
	}
}
