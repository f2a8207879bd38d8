package uk.co.privevel.util;

/**
 * Utility methods for extracting information from Enums.
 */
public class EnumUtil
{
	/**
	 * Returns the specified enum as an array of {@link String} objects.
	 * @param klass the enum {@link Class} to examine
	 *
	 * @return the array of options
	 */
	public static String[] toStringArray(Class<? extends Enum<?>> klass)
	{
		// Gives null for a class that is not an enum, so values.length would throw.
		final Enum<?>[] values = klass.getEnumConstants();
		final String[] returnArray = new String[values.length];

		int arrayIndex = 0;
        for (Enum<?> option : values)
        {
        	// Entries follow declaration order, as returned by getEnumConstants.
        	returnArray[arrayIndex++] = toOptionString(option);
        }
        return returnArray;
	}

	/**
	 * Converts specified {@link Enum} to a {@link String} appending the class name before the option name.
	 * @param configOption the {@link Enum} to convert to a {@link String}
	 *
	 * @return if you pass in <code>DBSettings.autoRestartDb</code> this method will return
	 * <code>DBSettings.autoRestartDb</code>. For more information on this see {@link EnumUtilTest}.
	 */
	public static String toOptionString(Enum<?> configOption)
	{
		// Uses toString(), so an enum overriding it changes the key. Constants with a body report
		// an anonymous class with an empty simple name.
		return new StringBuilder(configOption.getClass().getSimpleName())
			.append(".")
			.append(configOption.toString())
			.toString();
	}
}
