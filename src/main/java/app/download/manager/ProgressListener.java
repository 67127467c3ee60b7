package app.download.manager;

/**
 * Receives progress updates for a download handle.
 */
public interface ProgressListener {
	/**
	 * Notify about download progress
	 * @param progress current progress
	 */
	public void onProgress(Download content, int progress);
	/**
	 * Notify about download progress as a range
	 * @param max maximum possible progress
	 * @param curr current progress
	 */
	public void onProgressRange(Download content, int curr, int max);
}
