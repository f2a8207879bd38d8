package uk.co.privevel.pdv.controller;

import java.sql.Connection;
import java.sql.SQLException;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.helper.ProfileManager;

/**
 * Controller class for Delete screens, deletes profiles from the database.
 */
public class Deleting {

	/**
	 * Method removes the profile selected by the user from the database.
	 * 
	 * @param profileId
	 *            the profileid of the profile being removed
	 * 
	 */
	public static void deleteProfile(long profileId) {
		Connection connection = null;
		try {
			connection = Database.instance().getConnection();
			// Delete failures are not reported to the caller. The user cannot tell whether the
			// profile was removed.
			ProfileManager.getInstance().deleteProfile(profileId, connection);
		} catch (SQLException e) {
			// failure is ignored
		} finally {
			// Runs whether or not the delete succeeded, so the connection is always released.
			Database.closeConnection(connection);
		}
	}
}
