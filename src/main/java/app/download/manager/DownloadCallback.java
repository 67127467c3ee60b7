package app.download.manager;

/**
 * Receives state changes of a download handle.
 */
public interface DownloadCallback {
	/**
	 * Notify callback of changes to the given download
	 */
	public void onTaskChanged(Download m);
}
