package uk.co.privevel.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;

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
		// Needs the Derby driver on the test classpath, loaded from a jar.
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
		// These placeholders fail on purpose, so the suite stays red until each test is written.
		fail("Not yet implemented");
	}

	public void testInvertColor()
	{
		fail("Not yet implemented");
	}

	public void testToGrayScale()
	{
		fail("Not yet implemented");
	}

	public void testSHA1()
	{
		fail("Not yet implemented");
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
		fail("Not yet implemented");
	}

	public void testConvertStringToDate()
	{
		fail("Not yet implemented");
	}

	public void testGetMidnightCalendar()
	{
		fail("Not yet implemented");
	}

	public void testLoadFileToStream()
	{
		fail("Not yet implemented");
	}

	public void testLoadFileToString()
	{
		fail("Not yet implemented");
	}

	public void testGetExtension()
	{
		fail("Not yet implemented");
	}

	public void testCheckFileExtension()
	{
		fail("Not yet implemented");
	}

	public void testConvertCollectionToStringList()
	{
		fail("Not yet implemented");
	}

	public void testConvertLabelToHtml()
	{
		fail("Not yet implemented");
	}

	public void testUseAntiAlias()
	{
		fail("Not yet implemented");
	}

	public void testColourToHexString()
	{
		fail("Not yet implemented");
	}

	public void testCopyDirectory()
	{
		fail("Not yet implemented");
	}

	public void testDeleteDirectory()
	{
		fail("Not yet implemented");
	}

	public void testGetAllSubComponents()
	{
		fail("Not yet implemented");
	}

}
