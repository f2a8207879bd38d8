/*
 * Keeps, for each profile, an in-memory copy of the employer_ref rows that map an employer
 * reference to a display name and the date that name came from. getInstance builds one instance
 * per profile on first use, loading its rows into a map keyed by reference and into a list sorted
 * by name. Both structures hold the same EmployerDetail objects, and add keeps them in step with
 * the table. add decides whether a newly seen name should replace the stored one, rewrites the row
 * and then refreshes the cache. deleteProfile removes the rows and the cached instance together.
 */
package uk.co.privevel.pdv.model.helper;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.db.Database;

public class AgentEmployer {
    /**
     * One employer_ref row: it sorts by name for display, but equality compares only the
     * reference, so list removal ignores the name.
     */
    public static class EmployerDetail implements Comparable<EmployerDetail> {

        private String employerName;
        private String employerReference;
        private long profileId;
        private Date firstSeen;
        
        public EmployerDetail(long profileId, String employerReference, String employerName, Date firstSeen) {
            this.employerReference = employerReference;
            this.employerName = employerName;
            this.profileId = profileId;
            this.firstSeen = firstSeen;
        }
        
        /**
         * Reads the four columns by position in FIELDS order, so it needs a query with that select
         * list, such as SELECT_DETAIL.
         */
        public EmployerDetail(ResultSet rs) throws SQLException {
            int index = 1;
            this.profileId = rs.getLong(index++);
            this.employerReference = rs.getString(index++);
            this.employerName = rs.getString(index++);
            this.firstSeen = rs.getDate(index++);
        }

        public long getProfileId() {
            return profileId;
        }

        public String getEmployerName() {
            return employerName;
        }

        public String getEmployerReference() {
            return employerReference;
        }
        
        /**
         * These counts are not cached here; each call asks Count for this profile and reference.
         */
        public long getUnactionedNoticeCount() {
            return Count.getInstance(profileId).getTotalCountOfUnActionedNotices(employerReference);
        }
        
        public long getActionedNoticeCount() {
            return Count.getInstance(profileId).getTotalCountOfActionedNotices(employerReference);
        }
        
        public long getTotalNoticeCount() {
            return Count.getInstance(profileId).getTotalCountOfNotices(employerReference);
        }

        public boolean equals(Object obj) {
            if (obj!= null && obj instanceof EmployerDetail)
                return ((EmployerDetail)obj).employerReference.equals(employerReference);
            return super.equals(obj);
        }

        public int compareTo(EmployerDetail o) {
            return employerName.compareTo(o.employerName);
        }
        
        public String toString() {
            return employerReference + " - " + employerName;
        }

        public Date getFirstSeen() {
            return firstSeen;
        }
        
    }
    
    private static Logger logger = Logger.getLogger(AgentEmployer.class);
    
    private final static String TABLE_NAME = "employer_ref";
    
    private static final String FIELD_PROFILE_ID = TABLE_NAME + ".ProfileId";
    private static final String FIELD_EMPLOYER_REFERENCE = TABLE_NAME + ".EmployerReference";
    private static final String FIELD_EMPLOYER_NAME = TABLE_NAME + ".EmployerName";
    private static final String FIELD_FIRST_SEEN = TABLE_NAME + ".FirstSeen";
    
    private static final String FIELDS = FIELD_PROFILE_ID +
                                    "," + FIELD_EMPLOYER_REFERENCE +
                                    "," + FIELD_EMPLOYER_NAME +
                                    "," + FIELD_FIRST_SEEN;    
    
    private final static String SELECT = "SELECT " + FIELD_EMPLOYER_REFERENCE +", " +
                                         FIELD_EMPLOYER_NAME +                    
                                " FROM " + TABLE_NAME +
                                " WHERE " + FIELD_PROFILE_ID + " = ?";

    private final static String SELECT_DETAIL = "SELECT " + FIELDS +
    " FROM " + TABLE_NAME +
    " WHERE " + FIELD_PROFILE_ID + " = ?";
    
    /**
     * Placeholders follow FIELDS order, matching both the array in insert and the ResultSet
     * constructor.
     */
    private final static String INSERT = "INSERT INTO " + TABLE_NAME + " (" + FIELDS + ") values (?,?,?,?)";
    /**
     * Targets the single pair of profile and reference; insert runs it first.
     */
    private final static String DELETE = "DELETE FROM " + TABLE_NAME +
                                         " WHERE " + FIELD_PROFILE_ID + " = ? AND " + FIELD_EMPLOYER_REFERENCE + " = ?";    

    private final static String DELETE_PROFILE = "DELETE FROM " + TABLE_NAME +
            " WHERE " + FIELD_PROFILE_ID + " = ?";
    
    /**
     * Keyed by employer reference; add replaces the entry for a reference in place.
     */
    private Map<String, EmployerDetail> employerRefEmployerDetailMap;
    /**
     * Holds the same objects as the map, re-sorted by employer name after every load and every
     * accepted add.
     */
    private List<EmployerDetail> employerItemList;
    private long profileId;
    
    /**
     * This cache is guarded by the class lock in getInstance and deleteProfile; add synchronizes on
     * each instance, but reads of an instance do not.
     */
    private static HashMap<Long, AgentEmployer> agentEmployerProfileMap = new HashMap<Long, AgentEmployer>();
    
    public AgentEmployer(long profileId) {
        this.profileId = profileId;
        initialize(profileId);
    }
    
    /**
     * The first call for a profile reads from the database, and every later call returns the same
     * cached instance until deleteProfile drops it.
     */
    public static synchronized AgentEmployer getInstance(long profileId) {
        // Creating an instance loads from the database while holding the class lock, so callers
        // for any profile wait until the load finishes.
        if (agentEmployerProfileMap.get(profileId) == null) {
            agentEmployerProfileMap.put(profileId, new AgentEmployer(profileId));
        }
        return agentEmployerProfileMap.get(profileId);
    }
    
    /**
     * Any failure while loading, including SQLException, is rethrown as
     * DataCacheInitializationException. That exception escapes the constructor and getInstance, so
     * no instance is cached for that profile. The connection is closed either way.
     */
    private void initialize(long profileId) {
        Connection conn = null;
    
        try {            
            conn = Database.instance().getConnection();
            
            employerItemList = Database.loadObjects(EmployerDetail.class,Database.prepareStatement(SELECT_DETAIL, new Object[] { profileId }, conn));
            employerRefEmployerDetailMap = new HashMap<String,AgentEmployer.EmployerDetail>();
            for (EmployerDetail employerDetail : employerItemList) {
                employerRefEmployerDetailMap.put(employerDetail.getEmployerReference(),employerDetail);
            }
            // Sorting after the map is built affects only the list; the map holds the same objects
            // either way.
            Collections.sort(employerItemList);            
        }    
        catch (Exception e) {
            throw new DataCacheInitializationException(e);
        }
        finally {
            Database.closeConnection(conn); 
        }        
    }

    /**
     * Passing no connection makes add open and close its own.
     */
    public void add(String employerRef, String employerName, Date issueDate) throws SQLException {
        add(employerRef,employerName,issueDate,null);
    }
    
    public synchronized void add(String employerRef, String employerName, Date issueDate, Connection conn) throws SQLException {        
        // A caller's connection is used and left open for that caller; otherwise one is taken here
        // and closed in the finally block.
        boolean connectionPassedIn = (conn != null);
        
        EmployerDetail currentDetail =  employerRefEmployerDetailMap.get(employerRef);
        
        boolean update = false;
        
        // A reference with no record, or a record without a first-seen date, is always written.
        if ((currentDetail == null) || (currentDetail.getFirstSeen() == null)) {
            update = true;
        }
        else {
            String currentName = currentDetail.getEmployerName();
            if ((currentName == null) || currentName.isEmpty()) {
                update = true;
            }
            else {
                // With both names present, a notice dated on or after the stored date wins. A
                // record taken from a later notice keeps its name when an earlier notice arrives,
                // and a same-day notice is written even if the name is unchanged.
                if ((!employerName.isEmpty()) && (issueDate != null) && (!issueDate.before(currentDetail.getFirstSeen()))) {
                    update = true;
                }
            }
        }
        if (update) {
            try { 
                if (!connectionPassedIn) {
                    conn = Database.instance().getConnection();
                }
                logger.info("Updating employer name. EmpRef=" + employerRef + " name=" + employerName);
                // The table is written before the cache, so if insert throws, the map and list
                // keep their old state.
                insert(profileId,employerRef,employerName, issueDate, conn);
                // The issue date becomes the stored firstSeen, so it tracks the notice that last
                // set the name rather than the earliest notice.
                EmployerDetail employerDetail = new EmployerDetail(profileId,employerRef,employerName,issueDate);
                employerRefEmployerDetailMap.put(employerRef,employerDetail);
                employerItemList.remove(currentDetail); // equals matches on employer reference
                employerItemList.add(employerDetail);
                // Re-sorting puts the appended entry into name order.
                Collections.sort(employerItemList);
            }
            finally {
                if (!connectionPassedIn) {
                    Database.closeConnection(conn);
                }
            }
        }
    }
    
    /**
     * Returns the internal list itself, so callers see later additions and re-sorting.
     */
    public List<EmployerDetail> getEmployerDetailList() {
        return employerItemList;
    }
    
    private static void insert(long profileId, String employerRef, String employerName, Date issueDate, Connection conn) throws SQLException {
        // Deleting first replaces any existing row for the pair, so the insert that follows does
        // not leave a second row for it.
        Database.executeUpdate(DELETE, new Object[] { profileId, employerRef }, conn);
        Database.executeUpdate(INSERT, new Object[] { profileId, employerRef, employerName, issueDate }, conn);
    }
    
    public static synchronized void deleteProfile(long profileId, Connection conn) throws SQLException {
        Database.executeUpdate(DELETE_PROFILE, new Object[] { profileId }, conn);
        // The cached instance is dropped only after the delete succeeds; the next getInstance then
        // reloads from the table.
        agentEmployerProfileMap.remove(profileId);
    }

    public String getEmployerName(String employerReference) {
        EmployerDetail employerDetail = employerRefEmployerDetailMap.get(employerReference);
        if (employerDetail != null) {
            return employerDetail.getEmployerName();
        }
        
        return null;
      }
    
    /**
     * Return the Employer name (if present) or the reference
     * @param employerReference
     * @return
     */
    public String getEmployerNameOrRef(String employerReference) {
        // Falls back to the reference when it is unknown or its name is null or empty; for
        // example, a reference stored with an empty name returns the reference itself.
        String employerName = getEmployerName(employerReference);
        if ((employerName == null) || employerName.equals("")) {
            return employerReference;
        }
        else {
            return employerName;
        }
    }
    
    public long getTotalEmployers() {
        return employerItemList.size();
    }

    /**
     * Matches names by case-insensitive substring. References come back in name order because the
     * list is kept sorted, and an empty search string matches every entry.
     */
    public List<String> searchName(String searchString) {
        List<String> empList = new ArrayList<String>();
        for (EmployerDetail e : employerItemList) {
            if (e.getEmployerName().toLowerCase().contains(searchString.toLowerCase()))
                empList.add(e.getEmployerReference());
        }
        return empList;
    }

    public EmployerDetail getEmployerDetail(String employerRef) {
        return employerRefEmployerDetailMap.get(employerRef);
    }
    
    
}
