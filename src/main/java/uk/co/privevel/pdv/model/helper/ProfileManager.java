/*
 * Keeps an in-memory cache of the stored profiles, indexed both by id and by key (employer
 * reference plus hashed username), and tracks the current profile and whether the store is in
 * blank, single or multi mode. reload() rebuilds that cache from the database and picks the mode.
 * When the table is empty, it creates a keyless default profile. The data-entry methods either
 * fill in that blank profile or add new ones, moving the mode from BLANK to SINGLE to MULTI.
 * Deletions write to the database and then call reload() so the cache follows. Only getInstance()
 * is synchronized; the maps and mode are plain fields.
 */
package uk.co.privevel.pdv.model.helper;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.Util;

public class ProfileManager {

	private static Logger logger = Logger.getLogger(ProfileManager.class);
	/**
	 * Created lazily under the class lock in getInstance(); because the constructor calls
	 * reload(), the first getInstance() call reads the database and can throw
	 * DataCacheInitializationException.
	 */
	private static ProfileManager instance = null;

	/**
	 * BLANK means one profile with no user hash, SINGLE means one keyed profile, and MULTI means
	 * more than one profile; data-entry calls only move it forward.
	 */
	private Mode mode;

	/**
	 * Holds only profiles whose key has a non-null user hash, while profileIdHashMap holds every
	 * profile passed to putProfileIntoHash.
	 */
	private HashMap<Profile.ProfileKey, Profile> userHashProfileMap = new HashMap<Profile.ProfileKey, Profile>();
	private HashMap<Long, Profile> profileIdHashMap = new HashMap<Long, Profile>();
	/**
	 * Set by reload() to the first profile returned by findAllProfiles, or to the newly created
	 * default, and later changed by setProfileId.
	 */
	private Profile currentProfile;

	public static synchronized ProfileManager getInstance() {
		if (instance == null) {
			instance = new ProfileManager();
		}
		return instance;
	}

	private ProfileManager() {
		reload();
	}

	public void reload() {
		// Both maps are emptied first so profiles deleted from the database do not survive a
		// reload.
		userHashProfileMap.clear();
		profileIdHashMap.clear();
		logger.info("loading profiles");
		List<Profile> profiles;
		Connection connection = null;
		try {
			connection = Database.instance().getConnection();

			profiles = Profile.findAllProfiles(connection);
			// Mode choice, for example: three profiles give MULTI; one profile whose key has a
			// null user hash gives BLANK; one keyed profile gives SINGLE.
			if (profiles.size() != 0) {
				currentProfile = profiles.get(0);
				logger.info("set current profile. "
						+ currentProfile.getAlias());
				if (profiles.size() > 1) {
					mode = Mode.MULTI;
					logger.info("multi profile mode with " + profiles.size()
							+ " profiles.");
				} else {
					if (currentProfile.getProfileKey().getUserHash() == null) {
						mode = Mode.BLANK;
					} else {
						mode = Mode.SINGLE;
					}
					logger.info(mode + " profile mode with " + profiles.size()
							+ " profiles.");
				}
				for (Profile profile : profiles) {
					putProfileIntoHash(profile);
				}
			} else {
				logger.info("no profiles found creating");
				Profile profile = new Profile(new Profile.ProfileKey(null, null),
						Resources.getString("profile.default.alias"), null);
				profile.save(connection);
				profiles = Profile.findAllProfiles(connection);
				currentProfile = profile;
				mode = Mode.BLANK;
				logger.info("set current profile and created blank profile. "
						+ profile.getAlias());

			}

		} catch (SQLException e) {
			// SQL failures become the unchecked DataCacheInitializationException; the finally
			// block still closes the connection.
			throw new DataCacheInitializationException(e);
		} finally {
			Database.closeConnection(connection);
		}
	}

	/**
	 * Also initialises blank mode
	 */
	public long addOrRetrieveProfileForDataEntryFromProfileKey(
			Profile.ProfileKey profileKey, String alias, Profile.DataSource source) {
		Connection connection = null;
		try {
			connection = Database.instance().getConnection();

			// Profiles without a user hash are never stored in the key map, so the blank
			// placeholder is never returned here.
			Profile profile = getProfileFromHash(profileKey);
			if (profile == null) {
				logger.info("creating or (init blank profile) for data entry.");
				// SINGLE has no break and deliberately falls through into MULTI: it switches the
				// mode and re-saves the current profile, then the MULTI code adds the new one.
				switch (mode) {
				case BLANK:
					// Only the blank case substitutes "Default" for a null alias; the MULTI path
					// passes the alias on unchanged.
					if (alias == null)
						alias = "Default";

					currentProfile.setDataSource(source);
					currentProfile.setAlias(alias);
					currentProfile.setUserHash(profileKey.getUserHash());
					currentProfile.setEmployerReference(profileKey
							.getEmployerReference());
					setAssistantMode(source, currentProfile);
					currentProfile.save(connection);
					mode = Mode.SINGLE;
					// The placeholder now carries a user hash, so this call also adds it to the
					// key map while keeping its existing id.
					putProfileIntoHash(currentProfile);

					logger.info("added username to blank profile setup userhashprofile map and set single mode "
							+ currentProfile.getAlias());
					return currentProfile.getProfileId();
				case SINGLE:
					logger.info("currently single mode changing to multi");
					mode = Mode.MULTI;
					currentProfile.save(connection);
				case MULTI:
					logger.info("adding new profile to multi mode");
					profile = new Profile(profileKey, alias, source);
					setAssistantMode(source, profile);
					profile.save(connection);
					putProfileIntoHash(profile);
					logger.info("added new profile and userhashprofile map entry "
							+ profile.getAlias());
					return profile.getProfileId();
				}
			}
			// For an existing profile, the alias and source arguments are ignored and the mode is
			// left unchanged.
			logger.info("existing profile used for data entry. "
					+ profile.getAlias());
			return profile.getProfileId();
		} catch (SQLException e) {
			throw new DataCacheInitializationException(e);
		} finally {
			Database.closeConnection(connection);
		}

	}

	private void setAssistantMode(Profile.DataSource source, Profile profile) {
		// Only IMPORTED turns assistant mode on; every other source leaves the profile's flag as
		// it was.
		if (source != null && source == Profile.DataSource.IMPORTED)
			profile.setAssistantMode(true);
	}

	public long addOrRetrieveProfileForDataEntry(String username, String alias,
			String employerReference, Profile.DataSource source)
			throws DataCacheInitializationException {
		// The username is hashed with Util.SHA1 before the key is built, so keys and the key map
		// never hold the raw username.
		return addOrRetrieveProfileForDataEntryFromProfileKey(new Profile.ProfileKey(
				employerReference, Util.SHA1(username)), alias, source);

	}

	public long getCurrentProfileId() {
		return currentProfile.getProfileId();
	}

	public Profile getCurrentProfile() {
		return currentProfile;
	}

	/**
	 * An id not in the id map is ignored, leaving the current profile unchanged.
	 */
	public void setProfileId(long profileId) {
		Profile newCurrentProfile = getProfile(profileId);
		if (newCurrentProfile != null) {
			currentProfile = newCurrentProfile;
			logger.info("set current profile. " + currentProfile.getAlias());
		}
	}

	public Collection<Profile> getProfiles() {
		// Returns the map's live values view, which a later reload() empties and refills.
		return profileIdHashMap.values();
	}

	public Long getProfileId(String employerReference, String username) {
		Profile profile = getProfileFromHash(new Profile.ProfileKey(employerReference,
				Util.SHA1(username)));
		return profile != null ? profile.getProfileId() : null;
	}

	public boolean isMultiProfile() {
		if (mode == Mode.MULTI)
			return true;
		return false;

	}

	public void setCurrentProfileDownloadSuccess() throws SQLException {
		Connection connection = null;
		try {
			connection = Database.instance().getConnection();

			// Days are compared by java.sql.Date's yyyy-mm-dd text, so the time of day is ignored.
			// For example, a count of 3 with a last download today becomes 4, and one dated
			// yesterday resets to 1.
			java.sql.Date today = new java.sql.Date(new java.util.Date().getTime());
			Profile currentProfile = getCurrentProfile();
			if (currentProfile.getLastSuccessfulDownload() != null) {
				if (currentProfile.getLastSuccessfulDownload().toString()
						.equals(today.toString())) {
					currentProfile.setDownloadSuccessCount(currentProfile
							.getDownloadSuccessCount() + 1);
				} else {
					currentProfile.setDownloadSuccessCount(1);
				}
			} else {
				currentProfile.setDownloadSuccessCount(1);
			}
			currentProfile.setLastSuccessfulDownload(today);
			currentProfile.save(connection);
		} finally {
			Database.closeConnection(connection);
		}

	}

	public boolean isBlankModeOrCurrentProfile(String employerReference,
			String username) {
		// In blank mode, any employer reference and username counts as a match.
		if (mode == Mode.BLANK)
			return true;
		if (currentProfile.getProfileKey().equals(
				new Profile.ProfileKey(employerReference, Util.SHA1(username))))
			return true;
		return false;
	}

	public boolean isSingleProfile() {
		if (mode == Mode.SINGLE)
			return true;
		return false;
	}

	public Profile getProfile(long profileId) {
		return profileIdHashMap.get(profileId);
	}

	public Profile getProfileFromHash(Profile.ProfileKey profileKey) {

		Profile profile = userHashProfileMap.get(profileKey);
		return profile;
	}

	/**
	 * The id key comes from getProfileId(), so the profile should be saved first to have its
	 * database id.
	 */
	public void putProfileIntoHash(Profile profile) {
		profileIdHashMap.put(profile.getProfileId(), profile);
		if (profile.getProfileKey().getUserHash() != null)
			userHashProfileMap.put(profile.getProfileKey(), profile);

	}

	public boolean isBlankMode() {
		if (mode == Mode.BLANK)
			return true;
		return false;
	}

	public boolean isUsernameInAProfile(String username) {
		return isUsernameHashInAProfile(Util.SHA1(username));

	}

	/**
	 * This is a linear scan that compares only the user hash, so a user matches even under a
	 * different employer reference; the argument must be non-null or equals throws.
	 */
	public boolean isUsernameHashInAProfile(String userHashToCompare) {
		String userHash;
		for (Profile profile : userHashProfileMap.values()) {
			userHash = profile.getProfileKey().getUserHash();
			if (userHash != null && userHashToCompare.equals(userHash))
				return true;

		}
		return false;

	}

	private enum Mode {
		BLANK, SINGLE, MULTI;
	}

	/**
	 * The delete uses the caller's connection, while reload() opens its own connection and
	 * rebuilds the cache from what the database then returns.
	 */
	public void deleteAllAndReload(Connection connection) throws SQLException {
		Profile.deleteAll(connection);
		reload();

	}

	public void deleteProfile(long profileId, Connection connection) {
		try {
			logger.info("Deleting profile " + profileId);
			// Auto-commit is turned off so the profile, its notices and its agent-employer rows
			// are committed or rolled back together; the caller's connection is left with
			// auto-commit off.
			connection.setAutoCommit(false);
			Profile.delete(profileId, connection);

			Notice.deleteProfileNotices(profileId, connection);
			AgentEmployer.deleteProfile(profileId, connection);
			connection.commit();
			logger.info("Deleted profile " + profileId);
		} catch (Exception e) {
			try {
				// If the rollback itself fails, the original exception is still the one wrapped
				// and thrown.
				connection.rollback();
			} catch (SQLException e1) {
				throw new DataCacheInitializationException(e);
			}
			throw new DataCacheInitializationException(e);

		}
		// reload() runs only after a successful commit, because every failure path throws first.
		reload();
	}
}
