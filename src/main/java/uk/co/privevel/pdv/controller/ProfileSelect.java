/*
 * Reads every profile from the shared database over one connection that is closed after the read.
 */
package uk.co.privevel.pdv.controller;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Profile;

/**
 *
 * Helper class to select a list of profiles from a given database
 */
public class ProfileSelect {
    public ProfileSelect() {
    }

    public static List<Profile> getProfileList() throws SQLException {
        Connection connection=null;
        try {
            connection = Database.instance().getConnection();

            return Profile.findAllProfiles(connection);
        } finally {
            // Runs even when the read throws, so the connection is released; connection is still
            // null here if getConnection threw.
            Database.closeConnection(connection);
        }
    }
}
