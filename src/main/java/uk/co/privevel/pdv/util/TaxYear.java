package uk.co.privevel.pdv.util;

import java.util.Calendar;
import java.util.Date;

public class TaxYear
{
	/**
	 * Pass in a date and receive the corresponding tax year, where the tax year is the year in which the tax year ends (i.e this is consistent with the
	 * tax data repositories).
	 *
	 * @param date
	 * @return
	 */
	public static int convertDateToTaxYear(Date date)
	{
		// Set specified date
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);

		// Set tax year end
		Calendar calendarTaxYearEnd = Calendar.getInstance();
		// Same calendar year as the date. The year ends at 5 April 23:59:59.999 in the default
		// time zone.
		calendarTaxYearEnd.setTime(date);
		calendarTaxYearEnd.set(Calendar.MONTH, Calendar.APRIL);
		calendarTaxYearEnd.set(Calendar.DATE, 5);
		calendarTaxYearEnd.set(Calendar.HOUR_OF_DAY, 23);
		calendarTaxYearEnd.set(Calendar.MINUTE, 59);
		calendarTaxYearEnd.set(Calendar.SECOND, 59);
		calendarTaxYearEnd.set(Calendar.MILLISECOND, 999);

		// Is the date before or after the tax year end in the year of the date
		// in question?
		if (calendar.after(calendarTaxYearEnd))
		{
			// For example, 6 April 2012 gives 2013, while 5 April 2012 gives 2012.
			return calendarTaxYearEnd.get(Calendar.YEAR) + 1;
		}
		else
		{
			return calendarTaxYearEnd.get(Calendar.YEAR);
		}
	}

	/**
	 * Pass in a year stored as a string and receive the corresponding tax year, where the tax year is the year in which the tax year ends (i.e this is
	 * consistent with the tax data repositories).
	 *
	 * @param yearString
	 * @return
	 */
	public static String convertYearStringToTaxYear(String yearString)
	{
		// A non-numeric string throws NumberFormatException.
		return convertYearIntToTaxYear(Integer.parseInt(yearString));
	}

	/**
	 * Pass in a year integer and return tax year  e.g. 2012 returns 2011-12.
	 *
	 * @param year
	 * @return
	 */
	public static String convertYearIntToTaxYear(int year)
	{
		int start = year - 1;
		// substring(2, 4) needs at least four digits. 2012 gives "2011-12", and a shorter year
		// throws StringIndexOutOfBoundsException.
		return start + "-" + String.valueOf(year).substring(2, 4);
	}
}
