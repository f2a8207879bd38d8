/*
 * Shows the total and unactioned notice counts for the current profile in a strip with a light
 * fill and a dark two-pixel top edge. The constructor registers the bar as a listener on the Count
 * instance for the current profile id and fills both counts from it. Each count update calls
 * reloadStatusBar, which re-registers against the instance for whichever profile is current and
 * then reads both totals again. A profile switch is therefore picked up at the next update.
 */
package uk.co.privevel.pdv.ui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.model.helper.Count;
import uk.co.privevel.pdv.model.helper.CountEvent;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.ColourScheme;

/**
 * This is the status bar panel for the screens.
 * 
 */
public class PDVStatusBar 
  extends JPanel
  implements CountEvent.CountUpdatedListener {
  
  protected JLabel totalNoticeCountLabel;
  protected JLabel totalNoticeCount;
  protected JLabel unactionedCountLabel;
  protected JLabel unactionedCount;
  private uk.co.privevel.pdv.model.helper.Count currentCountForListener;
  
  /**
   * Constructor
   */
  public PDVStatusBar() {	
		
		// Registers with the current profile's Count before the labels are created.
		reloadListener();

		super.setOpaque(false);

  	totalNoticeCountLabel = new JLabel();
  	totalNoticeCount = new JLabel();
  	totalNoticeCount.setForeground(Color.blue);
		
		unactionedCountLabel = new JLabel();
    unactionedCount = new JLabel();
    unactionedCount.setForeground(Color.red);

    setLayout(new MigLayout("fill"));

    AccessibilityUtil.getAccessibleComponent(
        totalNoticeCountLabel, "statusbar.totalnotices");
    // Links each caption to its value label for assistive technology.
    AccessibilityUtil.setLabelFor(totalNoticeCountLabel, totalNoticeCount);
    totalNoticeCount.setText(new Long(Count.getInstance(
            ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfNotices())
            .toString());

    AccessibilityUtil.getAccessibleComponent(
    		unactionedCountLabel, "statusbar.unactioned");
    AccessibilityUtil.setLabelFor(unactionedCountLabel, unactionedCount);
      unactionedCount.setText(new Long(Count.getInstance(
              ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices())
              .toString());


    // With MigLayout, each component docked "west" is placed in the space left after the previous
    // dock, so the four labels line up from left to right in the order they are added.
    add(totalNoticeCountLabel, "west, gapleft 5");
    add(totalNoticeCount, "west, gapleft 5");
    add(unactionedCountLabel, "west, gapleft 5");
    add(unactionedCount, "west, gapleft 5");
  }

  private void reloadListener() {
    if (currentCountForListener != null) {
      currentCountForListener.removeCountUpdatedEventListener(this, null);
    }
    currentCountForListener = Count.getInstance(
            ProfileManager.getInstance().getCurrentProfileId());
    currentCountForListener.addCountUpdatedEventListener(this, null);
  }

  
  /**
   * Set the notice count displayed on the panel.
   * @param count Count of notices.
   */	
  public void setNoticeCount(final long count) {
  	// Concatenating with an empty string turns the long into its decimal text.
  	totalNoticeCount.setText("" + count);		
  }
  
  /**
   * Set the unactioned notice count displayed on the panel.
   * @param count Count of unactioned notices.
   */
  public void setUnactionedNoticeCount(final long count) {
  	unactionedCount.setText("" + count);
  }
  
	@Override
  public void paintComponent(final Graphics g) {		
		g.setColor(ColourScheme.hmrcColourLight);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(ColourScheme.hmrcColourDark);
		g.fillRect(0, 0, getWidth(), 2);
		// The constructor makes the panel non-opaque, so super.paintComponent does not fill the
		// background and the custom fill and border stay visible beneath the child labels.
		super.paintComponent(g);
	}
	
	@Override
	public Dimension getPreferredSize() {
		final Dimension d = super.getPreferredSize();
		// Adjust preferred height
		d.height += 6;
		return d;
	}

  public void countUpdated(final CountEvent.CountUpdatedEvent event) {
    reloadStatusBar();
  }

  public void reloadStatusBar() {
    // Re-registers first, so that later updates come from the current profile's Count rather than
    // one left over from a previous profile.
    reloadListener();
    setUnactionedNoticeCount(Count.getInstance(
            ProfileManager.getInstance().getCurrentProfileId())
            .getTotalCountOfUnActionedNotices());
    setNoticeCount(Count.getInstance(
            ProfileManager.getInstance().getCurrentProfileId())
            .getTotalCountOfNotices());
  }
}
