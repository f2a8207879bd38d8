package uk.co.privevel.util;

import java.util.Arrays;

import junit.framework.TestCase;

public class EnumUtilTest extends TestCase
{
	/**
	 * Due to the way {@link Enum#toString()} works we can make our settings keys more
	 * readable - straight away we know what the setting is from it's key, whilst
	 * not tied to the prefix.
	 */
	public static enum TestEnum
	{
		/**
		 * Mixed-case names check that toOptionString keeps the constant name unchanged.
		 */
		property,
		Test2,
		Something3;
	}
	public EnumUtilTest(String name) {
		super(name);
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#setUp()
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
	}

	/* (non-Javadoc)
	 * @see junit.framework.TestCase#tearDown()
	 */
	@Override
	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testToStringArray()
	{
		// Arrays.equals checks both content and declaration order.
		assertTrue(Arrays.equals(new String[] {
				"TestEnum.property",
				"TestEnum.Test2",
				"TestEnum.Something3" }, EnumUtil.toStringArray(TestEnum.class)));
	}
	
	public void testToOptionString()
	{
		assertEquals("TestEnum.property", EnumUtil.toOptionString(TestEnum.property));
		assertEquals("TestEnum.Test2", EnumUtil.toOptionString(TestEnum.Test2));
		// assertNotSame compares references only; the equality check on the next line is the real
		// test.
		assertNotSame("TestEnum.Test2", EnumUtil.toOptionString(TestEnum.Something3));
		assertEquals("TestEnum.Something3", EnumUtil.toOptionString(TestEnum.Something3));
	}
}
