package uk.co.privevel.pdv.db.upgrade;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.ApplicationInfo;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.PopulateDatabase;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.MissingEmployerDetailsElementException;

/**
 * Handles application database upgrades
 */
public class Upgrader {
	private static Logger logger = Logger.getLogger(Upgrader.class);

	/**
	 * Upgrades the database in a loop starting with the {@code databaseVersion} number.
	 * It loop through versions and calls upgrade one-by-one on each until there are no
	 * additional versions.
	 * 
	 * @param databaseVersion The number to start upgrading from
	 * @throws SQLException Thrown if there is a problem accessing data
	 * @throws IOException Thrown if there is a problem reading in a migration file
	 */
	public static void upgradeFrom(Float databaseVersion) throws SQLException, IOException {
		// A null databaseVersion makes every upgrade in the list run.
		logger.info("Upgrading from " + databaseVersion + " to " + Database.formatVersion);
		Connection conn = null;
		for (int i = 0; i < versionUpgradeList.size(); i++) {
			try {
				DatabaseUpgrade upgrade = versionUpgradeList.get(i);
				// Adds 0.00001 so that a stored version parsed back from a string, such as 2.1,
				// does not register as lower than the float 2.1f and make the same upgrade run
				// again.
				if (databaseVersion == null || upgrade.getVersion() > databaseVersion + 0.00001) {
					conn = Database.instance().getConnection();
					// Each upgrade runs in its own transaction: the migration, the afterUpgrade
					// data fixes and the recorded format version are committed together or rolled
					// back together.
					conn.setAutoCommit(false);
					upgrade.beforeUpgrade(conn);
					upgrade.databaseUpgrade(conn);
					upgrade.afterUpgrade(conn);
					logger.info("upgraded to " + upgrade.getVersion());
					// The version is stored on the same connection before the commit, so a failed
					// upgrade never leaves a newer version recorded.
					ApplicationInfo.set("DATABASE_FORMAT_VERSION", new Float(upgrade.getVersion()).toString(), conn);
					conn.commit();
					conn.setAutoCommit(true);
				}
			} catch (Exception e) {
				if (conn != null) {
					// Only the upgrade that failed is rolled back; upgrades already committed in
					// earlier passes of the loop stay in place, and the stored version names the
					// last one that succeeded.
					conn.rollback();
				}
				if (e instanceof SQLException) {
					throw (SQLException) e;
				} else if (e instanceof IOException) {
					throw (IOException) e;
				} else {
					// Any other checked or runtime exception is wrapped so that the method only
					// declares SQLException and IOException.
					throw new RuntimeException(e);
				}
			} finally {
				// Runs on every pass; when an upgrade is skipped conn still holds the previous,
				// already closed connection and is closed again.
				Database.closeConnection(conn);
			}
		}
	}

	/** Hold the List of database upgrades to run, earliest upgrades first */
	private static List<DatabaseUpgrade> versionUpgradeList = new ArrayList<DatabaseUpgrade>();
	
	/*
	 * Adds the upgrades to the upgrade lists.  They should be included in version order.
	 */
	static {
		versionUpgradeList.add(new DatabaseUpgrade(){

			/**
			 * Gives each existing employer the name found in the first of its notices that carries a
			 * non-blank employer name.
			 * 
			 * NB This is executed in the same transaction as the migration to ensure the database is not in an
			 * inconsistent state. 
			 */
			@SuppressWarnings("unchecked")
			public void afterUpgrade(Connection conn) throws SQLException {
				List<Profile> profileList = Profile.findAllProfiles(conn);
				for (Profile profile : profileList) {
					// Copied into a new list because add below can change the employer list being
					// looped over.
					List<AgentEmployer.EmployerDetail> existingEmployers = new ArrayList<AgentEmployer.EmployerDetail>();
					existingEmployers.addAll(AgentEmployer.getInstance(profile.getProfileId().longValue()).getEmployerDetailList());
					for (AgentEmployer.EmployerDetail employerDetail : existingEmployers) {
						List<Notice> employerNotices = Notice.findEmployerNoticesWithProfileAndEmployer(profile.getProfileId(), employerDetail.getEmployerReference(), conn);
						for (Notice notice : employerNotices) {
							try {
								String employerName = Notice.getEmployerNameFromElement(notice.getXMLDataOMElement());
								if(employerName != null && employerName.length() > 0){
									AgentEmployer.getInstance(profile.getProfileId()).add(notice.getEmployerReference(), employerName, notice.getIssueDate(), conn);
									// Only the first notice with a non-blank name is used for each
									// employer.
									break;
								}
								logger.info("Ignoring employer notice " + notice.getSequenceNumber() + " with no name or blank name.");
							} catch (MissingEmployerDetailsElementException e) {
								logger.info("Ignoring employer notice " + notice.getSequenceNumber() + " with no name element.");
							}
							
						}
					}
				}	
			}

			public void beforeUpgrade(Connection conn){
			}

			public void databaseUpgrade(Connection conn) throws SQLException, IOException {
				// The migration file is loaded without the passed connection, so it may run
				// outside this upgrade's transaction.
				PopulateDatabase.loadMigrationFile("migration1.2.sql");
			}

			public float getVersion() {
				return 1.2f;
			}
		});
		versionUpgradeList.add(new DatabaseUpgrade(){

			public void afterUpgrade(Connection conn) throws SQLException {
			}

			public void beforeUpgrade(Connection conn){
			}

			public void databaseUpgrade(Connection conn) throws SQLException, IOException {
				PopulateDatabase.loadMigrationFile("migration2.0.sql");
			}

			public float getVersion() {
				return 2.0f;
			}
		});
		versionUpgradeList.add(new DatabaseUpgrade(){
			/**
			 * Fix up white space around employer names and employers that were incorrectly created as using their empref as
			 * their name.
			 */
			@SuppressWarnings("unchecked")
			public void afterUpgrade(Connection conn) throws SQLException {
				List<Profile> profileList = Profile.findAllProfiles(conn);
				for (Profile profile : profileList) {
					List<AgentEmployer.EmployerDetail> existingEmployers = new ArrayList<AgentEmployer.EmployerDetail>();
					AgentEmployer agentEmployerInstance = AgentEmployer.getInstance(profile.getProfileId());
					existingEmployers.addAll(agentEmployerInstance.getEmployerDetailList());
					for (AgentEmployer.EmployerDetail employerDetail : existingEmployers) {
						String fixedEmployerName = null;						
						String empRef = employerDetail.getEmployerReference();
						String oldEmployerName = employerDetail.getEmployerName();
						// Fix up white space round employer names and employers whose 'name' is actually their empref
						if(oldEmployerName != null){
							String fixedWhiteSpaceName = oldEmployerName.trim();
							// A trimmed name equal to the trimmed empref, ignoring case, is
							// replaced by an empty name; a name from a notice below may then
							// replace it.
							if(fixedWhiteSpaceName.equalsIgnoreCase(empRef.trim())){
								fixedEmployerName = "";
								logger.info("Old employer details had empref as employer name. PAYE Ref="+empRef+" Employer Name="+oldEmployerName);
							}
							else if(oldEmployerName != fixedWhiteSpaceName){
								fixedEmployerName = fixedWhiteSpaceName;
								logger.info("Old employer details had white space round employer name. PAYE Ref="+empRef+" Employer Name="+oldEmployerName);
							}
						}
						if(fixedEmployerName != null){
							agentEmployerInstance.add(empRef, fixedEmployerName, employerDetail.getFirstSeen(), conn);
						}
						List<Notice> employerNotices = Notice.findEmployerNoticesWithProfileAndEmployer(profile.getProfileId(), empRef, conn);
						for (Notice notice : employerNotices) {
							try {
								String employerName = Notice.getEmployerNameFromElement(notice.getXMLDataOMElement());
								// Skips notices whose name is just the empref, so the empty name
								// set above is not replaced by the empref again.
								if(employerName != null && employerName.length() > 0 && !employerName.equalsIgnoreCase(empRef.trim())){
									agentEmployerInstance.add(notice.getEmployerReference(), employerName, notice.getIssueDate(), conn);
									break;
								}
								if(employerName == null || employerName.length() == 0){
									logger.info("Ignoring employer notice " + notice.getSequenceNumber() + " with no name or blank name. PAYE Ref="+empRef);
								}
								else{
									logger.info("Ignoring employer notice " + notice.getSequenceNumber() + " with empref as employer name. PAYE Ref="+empRef+" Employer Name="+employerName);
								}
							} catch (MissingEmployerDetailsElementException e) {
								logger.info("Ignoring employer notice " + notice.getSequenceNumber() + " with no name element.");
							}							
						}
					}
				}					
			}

			public void beforeUpgrade(Connection conn){
			}
			public void databaseUpgrade(Connection conn) throws SQLException, IOException {
				PopulateDatabase.loadMigrationFile("migration2.1.sql");
			}
			
			public float getVersion() {
				return 2.1f;
			}
			
		});
	}
}
