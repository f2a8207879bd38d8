package uk.co.privevel.resources;

import javax.swing.ImageIcon;

import junit.framework.TestCase;

/**
 * Test resources bundle 
 */
public class TestResources extends TestCase {

    /**
     * JUnit 3x constructor
     * @param testName - the name of the test to execute
     */
    public TestResources(String testName) {
        super(testName);
    }

    /**
     * test that a key returns a value
     */
    public void testGetString() {
		String unitString = Resources.getString("unit.key");
		assertNotNull(unitString);
		// This relies on the test bundle for the configured language defining unit.key.
		assertEquals("0xDEADBEEF", unitString);
	}
    
    /**
     * test find keys are retrieved from a key hierarchy
     */
    public void testGetStringFromKeyHierarchy() {

		// The trailing "extra" has no entry, so the lookup falls back to the three-key prefix.
		assertEquals("test.test.key",
				uk.co.privevel.resources.Resources.getStringFromKeyHierarchy(
						"test", "test", "key", "extra"));

		assertEquals("test.test.key",
				uk.co.privevel.resources.Resources.getStringFromKeyHierarchy(
						"test", "test", "key"));
		// This relies on the test bundle defining "test" but not "test.test", so the lookup drops
		// to one key.
		assertEquals("test", uk.co.privevel.resources.Resources
				.getStringFromKeyHierarchy("test", "test"));
		assertEquals("test", uk.co.privevel.resources.Resources
				.getStringFromKeyHierarchy("test"));
		assertEquals("??? sdfsdgfsdg ???", uk.co.privevel.resources.Resources
				.getStringFromKeyHierarchy("sdfsdgfsdg"));
		// A complete miss reports the full joined key, not only the first key.
		assertEquals("??? sdfsdgfsdg.one.two ???",
				uk.co.privevel.resources.Resources.getStringFromKeyHierarchy(
						"sdfsdgfsdg", "one", "two"));

	}
    
    /**
     * test that an image is found
     */
    public void testGetImage() {
		ImageIcon image = null;
		image = Resources.getImage("en.gif");
		assertNotNull(image);
		assertNotNull(image.getImage());
		// getImage returns icons only when their size is positive, so these checks confirm a real
		// image was loaded.
		assertTrue(image.getIconHeight() > 0);
		assertTrue(image.getIconWidth() > 0);
	}
	
}
