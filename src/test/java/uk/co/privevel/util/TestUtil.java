/*
 * Tests the static helpers of Util with JUnit 3 methods, each calling one helper on fixed input
 * and comparing the result with a hand-worked value. Several methods fail unconditionally with
 * "Not yet implemented", so the suite reports them as failures. Some tests depend on the
 * environment: the Derby driver class must be findable, the /config/appconfig.properties path must
 * load, and the temporary directory must be writable.
 */
package uk.co.privevel.util;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JLabel;

import junit.framework.TestCase;

public class TestUtil extends TestCase
{
	public TestUtil(String name) {
		super(name);
	}

	/**
	 * Test method for {@link Util#jarFileForClass(String)}.
	 */
	public void testJarFileForClass()
	{
		// The class is given as a slash-separated resource path ending in .class, not as a dotted
		// class name.
		String className = "org/apache/derby/jdbc/EmbeddedDriver.class";
		File jarFile = null;
		try {
			jarFile = Util.jarFileForClass(className);
		} catch (MalformedURLException e) {
			fail(e.getMessage());
		} catch (URISyntaxException e) {
			fail(e.getMessage());
		}

		assertNotNull(jarFile);
	}

	public void testColourFromHexString()
	{
		// Each pair of hex digits is one channel: 12 is 18, AB is 171 and FF is 255.
		assertEquals(new Color(0x12, 0xAB, 0xFF), Util.colourFromHexString("#12ABFF"));
	}

	public void testInvertColor()
	{
		// Each channel becomes 255 minus itself: 0 becomes 255, 100 becomes 155, and 255 becomes
		// 0.
		assertEquals(new Color(255, 155, 0), Util.invertColor(new Color(0, 100, 255)));
	}

	public void testToGrayScale()
	{
		// Luminance 0.299*200 + 0.587*100 + 0.114*50 = 124.4
		assertEquals(new Color(124, 124, 124), Util.toGrayScale(new Color(200, 100, 50)));
	}

	public void testSHA1()
	{
		// The expected value is the well-known SHA-1 digest of "abc", written as 40 lowercase hex
		// digits.
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Util.SHA1("abc"));
	}

	public void testSHA2()
	{
		fail("Not yet implemented");
	}

	public void testCalcColumnWidths()
	{
		fail("Not yet implemented");
	}

	public void testConvertDateForDisplay()
	{
		// The expected format is day/month/year with zero-padded fields, so 5 March gives
		// 05/03/2009.
		assertEquals("05/03/2009", Util.convertDateForDisplay(Util.getMidnightCalendar(5, Calendar.MARCH, 2009).getTime()));
	}

	public void testConvertStringToDate()
	{
		try {
			// Date equality compares milliseconds, so the parsed value must be exactly midnight on
			// that day.
			assertEquals(Util.getMidnightCalendar(25, Calendar.DECEMBER, 2010).getTime(), Util.convertStringToDate("25/12/2010"));
		} catch (ParseException e) {
			fail(e.getMessage());
		}
	}

	public void testGetMidnightCalendar()
	{
		Calendar calendar = Util.getMidnightCalendar(1, Calendar.JANUARY, 2008);
		// The GregorianCalendar has zero milliseconds, so every time field in the helper's result
		// must be zero.
		assertEquals(new GregorianCalendar(2008, Calendar.JANUARY, 1, 0, 0, 0).getTimeInMillis(), calendar.getTimeInMillis());
	}

	public void testLoadFileToStream()
	{
		fail("Not yet implemented");
	}

	public void testLoadFileToString()
	{
		assertTrue(Util.loadFileToString("/config/appconfig.properties").contains("Gui.background"));
	}

	public void testGetExtension()
	{
		// The expected extension is the part after the last dot, lower-cased: CSV becomes csv.
		assertEquals("csv", Util.getExtension(new File("export.notices.CSV")));
	}

	public void testCheckFileExtension()
	{
		// A name without the extension gets .csv appended and keeps its parent folder.
		assertEquals(new File("folder", "export.csv"), Util.checkFileExtension(new File("folder", "export"), "csv"));
	}

	public void testConvertCollectionToStringList()
	{
		// Elements are joined with a comma and a space, with no trailing separator.
		assertEquals("one, two, three", Util.convertCollectionToStringList(Arrays.asList("one", "two", "three")));
	}

	public void testConvertLabelToHtml()
	{
		JLabel label = new JLabel("first\nsecond");
		Util.convertLabelToHtml(label);
		// Each newline becomes <br>, and the whole text is wrapped in html tags.
		assertEquals("<html>first<br>second</html>", label.getText());
	}

	public void testUseAntiAlias()
	{
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		Util.useAntiAlias(g);
		assertEquals(RenderingHints.VALUE_ANTIALIAS_ON, g.getRenderingHint(RenderingHints.KEY_ANTIALIASING));
	}

	public void testColourToHexString()
	{
		Color colour = new Color(1, 128, 254);
		// Converting to hex and back must give an equal colour, for both the low channel 1 and the
		// high channel 254.
		assertEquals(colour, Util.colourFromHexString(Util.colourToHexString(colour)));
	}

	public void testCopyDirectory()
	{
		fail("Not yet implemented");
	}

	public void testDeleteDirectory()
	{
		// The nanoTime suffix gives a new directory name on each run, so leftovers from earlier
		// runs don't affect the result.
		File directory = new File(System.getProperty("java.io.tmpdir"), "testDeleteDirectory" + System.nanoTime());
		new File(directory, "sub").mkdirs();
		try {
			new File(directory, "sub/file.txt").createNewFile();
		} catch (IOException e) {
			fail(e.getMessage());
		}
		// Passes only if the helper reports success and the directory, with its non-empty sub
		// folder, no longer exists.
		assertTrue(Util.deleteDirectory(directory) && !directory.exists());
	}

	public void testGetAllSubComponents()
	{
		fail("Not yet implemented");
	}

}
