package app.download.manager;

/**
 * A download task handle
 */
public interface Download {
	
	/**
	 * Start the download (may perform async)
	 * @return true if task was started, false otherwise
	 */
	public boolean start();
	/**
	 * Stop the download
	 */
	public void stop();
	/**
	 * Returns the task this handle drives.
	 */
	public ZipIssueEntry getTask();
}
