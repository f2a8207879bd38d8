/*
 * Maps one row of the profile table to an object and back. The ResultSet constructor reads a row
 * in FIELDS order, and save either inserts a new row or updates the existing one, depending on
 * whether profileId is set. Static helpers load or delete rows through the shared Database helper.
 * ProfileKey pairs an employer reference with a user hash so that profiles can be compared by that
 * pair. Some getters derive their values: the download count is reported only for a download made
 * today, and the data source is stored as text and turned back into the DataSource enum when read.
 */
package uk.co.privevel.pdv.model;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.resources.Resources;

/**
 * the below class is responsible for handling the data access
 */
public class Profile {
	public final static String TABLE_NAME_PROFILE = "profile";
	
	/**
	 * Stored in the DataSource column as the constant's name, e.g. IMPORTED, and read back with
	 * valueOf.
	 */
	public static enum DataSource {
		GG,
		IMPORTED,
		BACKUP;
		
		/**
		 * Looks up the display text under a resource key built from the constant's name, for
		 * example datasource.BACKUP.
		 */
		public String getSourceText() {
			return Resources.getString("datasource." + toString());
		}
	};
	
	/**
	 * Each column name is qualified with the table name, e.g. profile.Alias, so the same strings
	 * work in select lists and WHERE clauses.
	 */
	public final static String FIELD_PROFILE_ID = TABLE_NAME_PROFILE + ".ProfileId";
	public final static String FIELD_USER_HASH = TABLE_NAME_PROFILE + ".UserHash";
	public final static String FIELD_ALIAS = TABLE_NAME_PROFILE + ".Alias";
	public final static String FIELD_LAST_SUCCESSFUL_DOWNLOAD = TABLE_NAME_PROFILE + ".LastSuccess";
	public final static String FIELD_DOWNLOAD_SUCCESS_COUNT = TABLE_NAME_PROFILE + ".DownloadSuccessCount";
	public final static String FIELD_SAVED_USERNAME = TABLE_NAME_PROFILE + ".SavedUsername";
	public final static String FIELD_ASSISTANT_MODE = TABLE_NAME_PROFILE + ".AssistantMode";
	public final static String FIELD_DATA_SOURCE = TABLE_NAME_PROFILE + ".DataSource";
	public final static String FIELD_EMPLOYER_REFERENCE = TABLE_NAME_PROFILE + ".EmployerReference";
	public final static String FIELD_ACTION_BEFORE_DATE = TABLE_NAME_PROFILE + ".ActionBeforeDate";

	/**
	 * This column order fixes the index order the ResultSet constructor reads in, because SELECT
	 * lists exactly these fields; reordering one without the other shifts values into the wrong
	 * fields.
	 */
	public final static String FIELDS = FIELD_PROFILE_ID
                                      + ", " + FIELD_USER_HASH
	                                  + ", " + FIELD_ALIAS
	                                  + ", " + FIELD_LAST_SUCCESSFUL_DOWNLOAD
	                                  + ", " + FIELD_DOWNLOAD_SUCCESS_COUNT
	                                  + ", " + FIELD_SAVED_USERNAME
	                                  + ", " + FIELD_ASSISTANT_MODE
	                                  + ", " + FIELD_DATA_SOURCE
	                                  + ", " + FIELD_EMPLOYER_REFERENCE
	                                  + ", " + FIELD_ACTION_BEFORE_DATE;
	
	/**
	 * ProfileId is left out so the database assigns it. The nine placeholders are bound by the
	 * array in save in this column order, so savedUsername comes fifth there too, not in field
	 * declaration order.
	 */
	final public static String INSERT = "INSERT INTO " + TABLE_NAME_PROFILE + " ("
	                                    + FIELD_USER_HASH
	                                  + ", " + FIELD_ALIAS
	                                  + ", " + FIELD_LAST_SUCCESSFUL_DOWNLOAD
	                                  + ", " + FIELD_DOWNLOAD_SUCCESS_COUNT
	                                  + ", " + FIELD_SAVED_USERNAME
	                                  + ", " + FIELD_ASSISTANT_MODE
	                                  + ", " + FIELD_DATA_SOURCE
	                                  + ", " + FIELD_EMPLOYER_REFERENCE
	                                  + ", " + FIELD_ACTION_BEFORE_DATE
	                                  + ") values (?,?,?,?,?,?,?,?,?)";
	
	/**
	 * Nine SET placeholders are followed by the WHERE placeholder, so the profile id must be the
	 * tenth and last value bound.
	 */
	final public static String UPDATE = "UPDATE " + TABLE_NAME_PROFILE + " SET "
									    + FIELD_USER_HASH + " = ?"
									+ ", " + FIELD_ALIAS + " = ?"
									+ ", " + FIELD_LAST_SUCCESSFUL_DOWNLOAD + " = ?"
									+ ", " + FIELD_DOWNLOAD_SUCCESS_COUNT + " = ?"
									+ ", " + FIELD_SAVED_USERNAME + " = ?"
									+ ", " + FIELD_ASSISTANT_MODE + " = ?"
	                                + ", " + FIELD_DATA_SOURCE + " = ?"
									+ ", " + FIELD_EMPLOYER_REFERENCE + " = ?"
	                                + ", " + FIELD_ACTION_BEFORE_DATE + " = ?"
									+ " WHERE " + FIELD_PROFILE_ID + " = ?";
	
	private static final String SELECT = "SELECT " + FIELDS + " FROM " + TABLE_NAME_PROFILE;
	private static final String DELETE = "DELETE FROM " + TABLE_NAME_PROFILE;
	private static final String DELETE_ID = DELETE + " WHERE " + FIELD_PROFILE_ID + " = ?";

	
	/**
	 * Null until the row is first saved; save uses null to choose INSERT over UPDATE.
	 */
	private Long profileId;
	private String userHash;
	private String alias;
	private Date lastSuccessfulDownload;
	/**
	 * Raw stored count; getDownloadSuccessCount reports it only when lastSuccessfulDownload is
	 * today.
	 */
	private int downloadSuccessCount;
	private boolean assistantMode;
	/**
	 * Holds the enum constant's name as text, or null when no source was given.
	 */
	private String dataSource;
	private String employerReference;
	private Date actionBeforeDate;
	
	private String savedUsername;
	
	/**
	 * The following is a class that is used to hold both a user hash and employer reference
	 */
	public static class ProfileKey {
		private String userHash;
		private String employerReference;
		
		/**
		 * Equal only when both references and both hashes match; a null part on either side makes
		 * the result false.
		 */
		public boolean equals(Object obj) {
			
			if (obj instanceof ProfileKey) {
				ProfileKey input = (ProfileKey)obj;
				
				if ((input.getEmployerReference() == null) || (input.getUserHash() == null) ||
					(this.getEmployerReference() == null) || (this.getUserHash() == null)) {
					
					return false;
				}
				
				if ((input.getEmployerReference().equals(this.getEmployerReference())) && (input.getUserHash().equals(this.getUserHash()))) {
					return true;
				}
			}
			
			return false;
		}
		
		public int hashCode() {
			// Hashes the two parts joined with the reference first, e.g. reference 123/A and hash
			// h1 hash as the string 123/Ah1; a null part joins as the text null.
			return (new String(employerReference + userHash)).hashCode();
		}
		
		public ProfileKey(String theEmployerReference, String theUserHash) {
			this.userHash = theUserHash;
			this.employerReference = theEmployerReference;
		}
		public String getUserHash() {
			return userHash;
		}
		public String getEmployerReference() {
			return employerReference;
		}
	}
	
	
	/**
	 * Builds a fresh key from the current fields on each call, so the key reflects later setter
	 * changes.
	 */
	public ProfileKey getProfileKey() {
		return new ProfileKey(this.employerReference, this.userHash);
	}
	
	public DataSource getDataSource() {
		// A stored text that names no constant makes valueOf throw IllegalArgumentException.
		return (dataSource != null) ? DataSource.valueOf(dataSource) : null;
	}

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource.toString();
	}

	public boolean isAssistantMode() {
		return assistantMode;
	}
	public void setAssistantMode(boolean assistantMode) {
		this.assistantMode = assistantMode;
	}

	public int getDownloadSuccessCount() {
		// Both sides are java.sql.Date text in yyyy-mm-dd form, so this compares calendar days in
		// the JVM's default time zone. A count of 3 recorded with yesterday's download reads as 0
		// today, and a null date always gives 0.
		if ((lastSuccessfulDownload != null) && (lastSuccessfulDownload.toString().equals((new Date((new java.util.Date()).getTime())).toString()))) {
			return downloadSuccessCount;
		}
		else {
			return 0;
		}
	}
	public void setDownloadSuccessCount(int downloadSuccessCount) {
		this.downloadSuccessCount = downloadSuccessCount;
	}
	
	public Date getLastSuccessfulDownload() {
		return lastSuccessfulDownload;
	}

	public void setLastSuccessfulDownload(Date lastSuccessfulDownload) {
		this.lastSuccessfulDownload = lastSuccessfulDownload;
	}
	
	/**
	 * True once any successful download date has been recorded, whether it was loaded from the row
	 * or set.
	 */
	public boolean isInitialDownloadDone() {
		if (lastSuccessfulDownload != null)
			return true;
		else
			return false;
	}
	
	public String getSavedUsername() {
		return savedUsername;
	}
	
	public boolean isSavedUsername() {
		if (savedUsername != null)
			return true;
		else
			return false;
	}
	
	public void setSavedUsername(String savedUsername) {
		this.savedUsername = savedUsername;
	}
	
	public Long getProfileId() {
		return profileId;
	}
	
	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public void setUserHash(String userHash) {
		this.userHash = userHash;
	}

	public String getAlias() {
		return alias;
	}
	
	public void setAlias(String alias) {
		this.alias = alias;
	}
	
	public void setEmployerReference(String employerReference) {
		this.employerReference = employerReference;
	}

	public Date getActionBeforeDate() {
		return actionBeforeDate;
	}

	public void setActionBeforeDate(Date actionDate) {
		this.actionBeforeDate = actionDate;
	}

	/**
	 * Reads columns by position in the order FIELDS lists them, so the ResultSet must come from a
	 * query with that select list, such as SELECT.
	 */
	public Profile(ResultSet rs) throws SQLException {
		int index = 1;
		this.profileId = rs.getLong(index++);
		this.userHash = rs.getString(index++);
		this.alias = rs.getString(index++);
		this.lastSuccessfulDownload = rs.getDate(index++);
		this.downloadSuccessCount = rs.getInt(index++);
		this.savedUsername = rs.getString(index++);
		this.assistantMode = rs.getBoolean(index++);
		this.dataSource = rs.getString(index++);
		this.employerReference = rs.getString(index++);
		this.actionBeforeDate = rs.getDate(index++);
	}
	
	/**
	 * Create a new profile
	 * @param profileKey
	 * @param theAlias
	 * @param source
	 */
	public Profile(ProfileKey profileKey, String theAlias, DataSource source) {
		// profileId stays null, so the first save inserts; the download date and both optional
		// dates start null and the count starts at zero.
		this.userHash = profileKey.getUserHash();
		this.employerReference = profileKey.getEmployerReference();
		this.alias = theAlias;
		// A null source leaves dataSource null, which getDataSource then reports as null.
		if (source != null) {
			this.dataSource = source.toString();
		}
	}

	public void save(Connection con) throws SQLException {	    
		// The key returned for the new row is kept, so a second save on the same object updates
		// instead of inserting again.
		if (profileId == null) {	        
	        profileId = Database.executeInsertReturnKey(INSERT, new Object[] { userHash, getAlias(), lastSuccessfulDownload, downloadSuccessCount, savedUsername, assistantMode, dataSource, employerReference, actionBeforeDate }, con);
		}	    
		else {
			Database.executeUpdate(UPDATE, 
                                  new Object[] { userHash, 
                                                getAlias(), 
                                                lastSuccessfulDownload, 
                                                downloadSuccessCount,
                                                savedUsername,
                                                assistantMode,
                                                dataSource,
                                                employerReference,
                                                actionBeforeDate,
                                                getProfileId() }, con);
		}
	}	

	public static List<Profile> findAllProfiles(Connection con) throws SQLException {
		// No parameters are bound and SELECT has no WHERE or ORDER BY, so every row comes back in
		// whatever order the database yields.
		return Database.loadObjects(Profile.class,Database.prepareStatement(SELECT, null, con));
	}
		
	@Override
	public String toString() {
		return "Profile=" + getProfileId() + ", userHash=" + userHash + ", alias=" + getAlias();
	}
	
	/**
	 * Joins id, alias and saved username with spaces. For example, id 5, alias Main and no saved
	 * username give Id - 5 Name -Main N/A.
	 */
	public String getProfileInfo() {
		String profileIdField = "Id - " + this.getProfileId();
		String profileNameField = "Name -" +this.getAlias();
		String profileUsernameField = "N/A";
		if (this.getSavedUsername() != null) {
			 profileUsernameField = "Saved Username - " + this.getSavedUsername();
		}
		
		return (profileIdField + " " + profileNameField + " " + profileUsernameField);
		
	}
	
	public static void delete(long profileId, Connection con) throws SQLException {
		Database.executeUpdate(DELETE_ID, new Object[] { profileId }, con);
		
	}
	
	public static void deleteAll(Connection con) throws SQLException {
		// Binds no parameters and removes every profile row.
		Database.executeUpdate(DELETE, null, con);
	}
}
