/*
 * Returns the highest notice sequence number stored for a profile and notice type, using the
 * caller's connection, or 0 when the query yields no value.
 */
package uk.co.privevel.pdv.model.helper;

import java.sql.Connection;
import java.sql.SQLException;

import uk.co.privevel.pdv.db.Database;

public class HighWaterMark {
	private static final String SELECT = "SELECT MAX(notice.SequenceNumber)"+
	" FROM notice WHERE notice.ProfileId = ? AND notice.NoticeType = ?";

	public static long get(long profileId, String noticeType, Connection connection) throws SQLException {
		Long returnValue = Database.loadLong(Database.prepareStatement(SELECT, new Object[]{profileId, noticeType}, connection));

		return returnValue != null ? returnValue.longValue() : 0;
	}

}
