package uk.co.privevel.pdv.controller;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JDialog;

import junit.framework.TestCase;

import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.NoticeFixture;
import uk.co.privevel.pdv.config.PrintingConfig;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.ProfileManager;

/**
 * Lays out the pages of the program's Printable for the tax notices of a DUMMY download, with each
 * PrintingConfig option. The print dialog is cancelled (or absent without a print service); the
 * pages are then drawn, twice each as the print system does, on images filled with a colour no
 * notice uses, so each notice shows as one run of painted rows down its left edge.
 */
public class PrintingTest extends TestCase {

	private static final Color FILL = Color.MAGENTA;

	/**
	 * These are static because JUnit 3 makes a new instance for each test method, so the download
	 * and the search happen once.
	 */
	private static Window window;
	/** Tax notices in search order: LEE, HOPE, BENNETT, BENNETT, PRICE. */
	private static List<Notice> notices;
	private static List<String> warnings = new ArrayList<String>();

	@Override
	protected void setUp() throws Exception {
		if (window == null) {
			window = NoticeFixture.download("PrintingTest");
			Connection connection = Database.instance().getConnection();
			try {
				notices = Notice.search(ProfileManager.getInstance().getCurrentProfileId(),
						NoticeCategory.getInstance().getNoticeSet("Tax"), connection, new ArrayList<ColumnValue>());
			} finally {
				Database.closeConnection(connection);
			}
		}
		// Only the warnings are reset between tests; the window and the notices are kept.
		warnings.clear();
	}

	public void testPageBreaksFollowPrintingConfig() throws Exception {
		PrintingConfig config = PrintingConfig.getInstance();
		config.setWarnTooManyNotices(false);
		config.setOneNoticePerPage(false);
		config.setSortByEmployeeName(false);
		config.setPageBreakForNewName(true);
		// With a break at each new name in search order, the two BENNETT notices share a page: LEE
		// | HOPE | BENNETT BENNETT | PRICE gives 1, 1, 2, 1.
		assertEquals(Arrays.asList(1, 1, 2, 1), printNotices(new ArrayList<Notice>(notices)));

		config.setSortByEmployeeName(true);
		// The list is sorted in place, which is why the surname checks below read this same list.
		List<Notice> sorted = new ArrayList<Notice>(notices);
		// Sorted by name, the two BENNETT notices come first, so 2, 1, 1, 1.
		assertEquals(Arrays.asList(2, 1, 1, 1), printNotices(sorted));
		assertEquals("BENNETT", sorted.get(0).getSurname());
		assertEquals("PRICE", sorted.get(4).getSurname());

		config.setPageBreakForNewName(false);
		// With no breaks, all five notices fit on one page because the paper is tall enough.
		assertEquals(Arrays.asList(5), printNotices(new ArrayList<Notice>(notices)));

		config.setOneNoticePerPage(true);
		assertEquals(Arrays.asList(1, 1, 1, 1, 1), printNotices(new ArrayList<Notice>(notices)));

		// One notice from the detail screen: its own single page, whatever the list printed before.
		Thread single = start(new Callable<Object>() {
			public Object call() throws Exception {
				Printing.getInstance().printSingleNotice(notices.get(2));
				return null;
			}
		});
		finish(single);
		assertEquals(Arrays.asList(1), pages());
		assertTrue(warnings.isEmpty());
	}

	public void testWarningAboveConfiguredNumber() throws Exception {
		PrintingConfig config = PrintingConfig.getInstance();
		config.setOneNoticePerPage(true);
		config.setWarnTooManyNotices(true);
		// Five notices against a limit of five give no warning, so only a count above the number
		// warns.
		config.setNumberForWarning(notices.size());
		assertEquals(5, printNotices(new ArrayList<Notice>(notices)).size());
		assertTrue(warnings.isEmpty());

		// A shorter list printed before: had the answer stopped the job, its one page would remain.
		printNotices(new ArrayList<Notice>(notices.subList(0, 1)));
		// A limit of four makes the five notices exceed it.
		config.setNumberForWarning(notices.size() - 1);
		Thread thread = start(new Callable<Object>() {
			public Object call() throws Exception {
				Printing.getInstance().printNotices(new ArrayList<Notice>(notices), window);
				return null;
			}
		});
		// OK on the warning lets the job go on; finish then cancels the print dialog, and all five
		// pages must be laid out.
		AppFixture.click(AppFixture.dialog("You are about to print 5 notices"), "OK");
		finish(thread);
		assertEquals(5, pages().size());
	}

	/** Prints the list as Results' Print notices does, and returns the number of notices on each page. */
	private static List<Integer> printNotices(final List<Notice> list) throws Exception {
		finish(start(new Callable<Object>() {
			public Object call() throws Exception {
				Printing.getInstance().printNotices(list, window);
				return null;
			}
		}));
		return pages();
	}

	/** Runs the call off the event thread, as it waits on modal dialogs. */
	private static Thread start(final Callable<Object> call) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				try {
					call.call();
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		thread.start();
		return thread;
	}

	/** Waits for the thread, cancelling each dialog shown (the print dialog; a warning is noted too). */
	private static void finish(final Thread thread) throws Exception {
		AppFixture.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				for (Window shown : Window.getWindows()) {
					// Without a print service the print dialog is a "no print service" message.
					AbstractButton cancel = AppFixture.button(shown, "Cancel");
					if (cancel == null) {
						cancel = AppFixture.button(shown, "OK");
					}
					// Only showing dialogs that have a Cancel or OK button are pressed. Cancel is
					// tried first, so a warning met here is cancelled, not accepted, after its
					// text is noted.
					if (shown instanceof JDialog && shown.isShowing() && cancel != null) {
						if (AppFixture.allText(shown).contains("about to print")) {
							warnings.add(AppFixture.allText(shown));
						}
						cancel.doClick();
					}
				}
				return !thread.isAlive();
			}
		});
	}

	/** Draws every page and counts the notices on each; a page without text fails. */
	private static List<Integer> pages() throws Exception {
		PageFormat format = new PageFormat();
		Paper paper = new Paper();
		// Tall enough for all five notices, so only the options break the pages.
		paper.setSize(612, 3000);
		// Margins of 36 points each side: 612 - 2 × 36 = 540 wide and 3000 - 2 × 36 = 2928 tall.
		paper.setImageableArea(36, 36, 540, 2928);
		format.setPaper(paper);
		List<Integer> pages = new ArrayList<Integer>();
		// NO_SUCH_PAGE ends the list, and ten pages is the most accepted.
		for (int page = 0; page < 10; page++) {
			BufferedImage image = null;
			// Each pass draws on a fresh image and only the last one is read, so a repeated print
			// call for the same page must lay it out the same way.
			for (int pass = 0; pass < 2; pass++) {
				image = new BufferedImage(612, 3000, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = image.createGraphics();
				g.setColor(FILL);
				g.fillRect(0, 0, 612, 3000);
				if (Printing.getInstance().print(g, format, page) == Printable.NO_SUCH_PAGE) {
					return pages;
				}
				g.dispose();
			}
			int count = 0;
			boolean inNotice = false;
			int dark = 0;
			for (int y = 0; y < 3000; y++) {
				// Column x = 38 lies 2 px inside the 36 px margin; each change from backdrop to
				// painted along it starts a new notice.
				boolean painted = image.getRGB(38, y) != FILL.getRGB();
				if (painted && !inNotice) {
					count++;
				}
				inNotice = painted;
				// Every second column is sampled; a pixel whose red, green and blue add up to
				// under 150 counts as dark.
				for (int x = 0; x < 612; x += 2) {
					Color colour = new Color(image.getRGB(x, y));
					if (colour.getRed() + colour.getGreen() + colour.getBlue() < 150) {
						dark++;
					}
				}
			}
			// More than 100 dark samples are required, so a page of backdrop only fails.
			assertTrue("page " + page + " shows text", dark > 100);
			pages.add(count);
		}
		fail("more than 10 pages");
		return pages;
	}
}
