package uk.co.privevel.pdv.util;

import java.sql.Date;

import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;

public class Converter
{
	public enum Mode
	{
		CSV, NOTICE_DISPLAY,
	}

	/**
	 * Turn Dates into strings and other values as necessary. In CSV mode newlines are replaced with spaces.
	 *
	 * @param valueAsObject
	 * @param mode
	 * @return
	 */
	public static String convertObjectToString(Object valueAsObject, Mode mode)
	{
		// Only java.sql.Date is matched here. Other date types fall through to toString.
		if (valueAsObject instanceof Date)
		{
			return Util.convertDateForDisplay((Date) valueAsObject);
		}
		// Convert boolean to internationalised string value (CSV only)
		else if (valueAsObject instanceof Boolean && mode == Mode.CSV)
		{
			// In NOTICE_DISPLAY mode, booleans fall through to toString instead.
			return (Boolean) valueAsObject ? Resources.getString("converter.true")
					: Resources.getString("converter.false");
		}
		// Sanitize newlines
		else if (valueAsObject != null)
		{
			String valueString = valueAsObject.toString();
			if (mode == Mode.CSV)
			{
				Integer searchFrom = 0;
				while (true)
				{
					// Only '\n' is replaced, so "a\r\nb" becomes "a\r b". The length does not
					// change, so searchFrom stays valid.
					Integer newlineIndex = valueString.indexOf('\n', searchFrom);
					if (newlineIndex == -1)
					{
						break;
					}
					else
					{
						searchFrom = newlineIndex + 1;
						valueString = valueString.substring(0, newlineIndex) + " " + valueString.substring(searchFrom);
					}
				}
			}
			return valueString;
		}
		else
		{
			// Null input gives null in either mode.
			return null;
		}
	}
}
