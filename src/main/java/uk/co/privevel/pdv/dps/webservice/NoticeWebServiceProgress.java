/*
 * Shared progress record for one profile's count-then-download run. Setters record the state,
 * counts, text and cancel flags, and updateDisplayObject copies count text, percentage and text
 * onto a display object. A failure stored with setException surfaces on the display side, because
 * that method rethrows it after copying.
 */
package uk.co.privevel.pdv.dps.webservice;

public class NoticeWebServiceProgress {
	public enum State {
		OFFLINE, LOGGEDIN, PRE_COUNT, COUNTING, COUNT_ERROR, PRE_DOWNLOAD, DOWNLOAD, DOWNLOAD_ERROR, COMPLETE, ERROR
	}

	private String profileAlias;
	private long profileId;
	private String text;
	private Exception exception;
	private long totalCount;
	private long currentRetrieved;
	private boolean startedDownload;
	/**
	 * Separates a real total of zero, shown as 100 percent, from no total set yet, shown as 0.
	 */
	private boolean countSet = false;
	private State state = State.OFFLINE;
	private boolean cancel;
	/**
	 * These two flags are independent, and each changes only through its own setter.
	 */
	private boolean canceled;

	/**
	 * WebServiceException, NoticeResponseProcessException and unchecked exceptions are rethrown as
	 * they are; any other checked exception is wrapped in a RuntimeException.
	 */
	private static void throwException(final Exception exception)
			throws WebServiceException, NoticeResponseProcessException {
		if (exception instanceof WebServiceException) {
			throw (WebServiceException) exception;
		} else if (exception instanceof NoticeResponseProcessException) {
			throw (NoticeResponseProcessException) exception;
		} else if (exception instanceof RuntimeException) {
			throw (RuntimeException) exception;
		} else {
			throw new RuntimeException(exception);
		}
	}

	public String getProfileAlias() {
		return profileAlias;
	}

	public void setProfileAlias(String profileAlias) {
		this.profileAlias = profileAlias;
	}

	/**
	 * The ratio is scaled and then truncated, so 25 of 200 gives 12.5, which is returned as 12.
	 */
	public int getPercentage() {
		if (totalCount == 0) {
			return countSet ? 100 : 0;
		} else {
			return (int) (((double) currentRetrieved / totalCount) * 100);
		}
	}

	public long getCurrentRetrieved() {
		return currentRetrieved;
	}

	public long getProfileId() {
		return profileId;
	}

	public String getText() {
		return text;
	}

	/**
	 * Adds to the running count; nothing here caps it at totalCount.
	 */
	public void incrementTotalRetrieved(long noOfItems) {
		this.currentRetrieved += noOfItems;
	}

	public boolean isCancel() {
		return cancel;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public State getState() {
		return state;
	}

	/**
	 * Every state except OFFLINE counts as logged in, including ERROR and COMPLETE.
	 */
	public boolean isLoggedIn() {
		if (state != State.OFFLINE)
			return true;
		else
			return false;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}

	public void setCanceled(boolean canceled) {
		this.canceled = canceled;
	}

	public void setException(Exception e) {
		exception = e;
	}

	public void setState(State state) {
		this.state = state;
	}

	public void setProfileId(long profileId) {
		this.profileId = profileId;
	}

	public void setText(String text) {
		this.text = text;
	}

	/**
	 * Renders as retrieved/total, for example 25/200.
	 */
	public String getCountText() {
		return new StringBuilder(String.valueOf(currentRetrieved)).append("/")
				.append(totalCount).toString();
	}

	/**
	 * Marks the count as known even when the total is 0.
	 */
	public void setTotalCount(long totalCount) {
		countSet = true;
		this.totalCount = totalCount;
	}

	public boolean isStartedDownload() {
		return startedDownload;
	}

	public void setStartedDownload(boolean startedDownload) {
		this.startedDownload = startedDownload;
	}

	/**
	 * The stored exception is never cleared, so each later call copies the values and then throws
	 * it again.
	 */
	public void updateDisplayObject(NoticeWebServiceProgressDisplay display)
			throws WebServiceException, NoticeResponseProcessException {
		display.setCountText(getCountText());
		display.setPercentage(getPercentage());
		display.setText(getText());
		if (exception != null) {
			throwException(exception);
		}
	}

}
