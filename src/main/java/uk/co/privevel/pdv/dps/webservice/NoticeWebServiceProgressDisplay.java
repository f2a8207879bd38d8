package uk.co.privevel.pdv.dps.webservice;

/**
 * What the download screen shows of a NoticeWebServiceProgress: filled in by updateDisplayObject.
 */
public class NoticeWebServiceProgressDisplay {
	/**
	 * Null until updateDisplayObject sets them.
	 */
	private String text;
	private String countText;
	/**
	 * Meant as whole percent done; the setter stores any int unchecked.
	 */
	private int percentage;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getCountText() {
		return countText;
	}

	public void setCountText(String countText) {
		this.countText = countText;
	}

	public int getPercentage() {
		return percentage;
	}

	public void setPercentage(int percentage) {
		this.percentage = percentage;
	}
}
