package uk.co.privevel.pdv.model.helper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.ColumnValue;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.AgentEmployer.EmployerDetail;
import uk.co.privevel.pdv.model.helper.CountEvent.CountUpdateEvent;
import uk.co.privevel.pdv.model.helper.CountEvent.CountUpdateListener;
import uk.co.privevel.pdv.model.helper.CountEvent.CountUpdatedListener;
import uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeSet;
import uk.co.privevel.pdv.ui.screens.PAYEScreen;

/**
 * Per-profile cache of notice counts. Keys in countMap are "set", "set-NOT_ACTIONED",
 * "set-employerRef" and "set-employerRef-NOT_ACTIONED", so the key-building code in refresh, read
 * and increment paths must stay in step.
 */
public class Count implements CountEvent.CountUpdateListener {
	private final static String NOT_ACTIONED = "notactioned";
	private HashMap<String, Long> countMap;
	private long total;
	private long totalUnactioned;
	private long totalUpdated;
	private long profileId;
	
	/**
	 * Private constructor because this class provides cached records so there 
	 * should only be one instance of this object per profile.
	 */
	private Count(long profileId) {
		// The profile id is set first because refreshCountCache reads it.
		this.profileId = profileId;
		
		// Registering itself as an update listener makes fireUpdateEvent feed back into
		// countUpdate, which keeps the cached figures in line with saved notices.
		addCountUpdateEventListener(this);
		
		// Loads the cache while constructing, so a database failure surfaces from getInstance as
		// DataCacheInitializationException.
		refreshCountCache();
	}

	/**
	 * Query the DB for all values and store in cache
	 */
	public void refreshCountCache() {
		// Fresh map and zeroed totals, so a repeat refresh never adds onto stale figures.
		countMap = new HashMap<String, Long>();
		total = 0;
		totalUnactioned = 0;
		totalUpdated = 0;
		
		Connection connection = null;
		try {
			connection = Database.instance().getConnection();

			/*
			 * Initialise the NoticeSet counts for each EmployerDetail
			 */
	        List<EmployerDetail> employerDetails = AgentEmployer.getInstance(profileId).getEmployerDetailList();
	        // Two queries per employer per notice set; the cost grows with employers times sets.
	        for(EmployerDetail employerDetail : employerDetails) {

	        	for(NoticeSet noticeSet : NoticeCategory.getInstance().getNoticeSets()) {

	        		/*
	        		 * Query the database for the not yet actioned count for this employer reference and set
	        		 */
	        		countMap.put(noticeSet.getName()+"-"+employerDetail.getEmployerReference()+"-"+NOT_ACTIONED, getNoticeCount(profileId, noticeSet, employerDetail.getEmployerReference(), Boolean.FALSE, connection));
	        		
	        		/*
	        		 * Query the database for the total count for this employer and set
	        		 */
	        		countMap.put(noticeSet.getName()+"-"+employerDetail.getEmployerReference(), getNoticeCount(profileId, noticeSet, employerDetail.getEmployerReference(), null, connection));
	        		
	        	}
	        	
	        }
	        
	        /*
	         * Load the total notices for each NoticeSet and the total unactioned notices
	         */
	        for(NoticeSet noticeSet : NoticeCategory.getInstance().getNoticeSets()) {
        		// A null actioned flag means no filter, so this counts every notice in the set.
        		long count = getNoticeCount(profileId, noticeSet, null, connection);
        		long countUnactioned = getNoticeCount(profileId, noticeSet, Boolean.FALSE, connection);
        		long updatedSinceMarker = getUpdatedCount(profileId, noticeSet, connection);
        		// total and the totals below are summed over notice sets only, so a notice outside
        		// every set is never counted.
        		total += count;
        		totalUnactioned += countUnactioned;
        		totalUpdated += updatedSinceMarker;

            	/*
            	 * Stash the total in the Notice Type
            	 */
        		countMap.put(noticeSet.getName(), count); 
	        	
            	/*
            	 * Stash the total not Actioned in the Notice Type
            	 */
	        	countMap.put(noticeSet.getName()+"-"+NOT_ACTIONED, countUnactioned);
	        }
	        
	        /*
	         * Fire a pseudo event to update the display count
	         */
	        fireUpdatedEvent(null, null, totalUnactioned, 0, 0);
	        
		} catch (SQLException e) {
			// SQLException is wrapped in an unchecked exception, so callers of refresh and
			// getInstance need not declare it.
			throw new DataCacheInitializationException(e);
		} finally {
			// Runs on success and failure alike, so the connection is released in both cases.
			Database.closeConnection(connection);
		}
	}
	
	/**
	 * Query the database and find the number of notices with the updated since marker flag enabled
	 */
	private long getUpdatedCount(long profileId, NoticeSet noticeSet, Connection connection) throws SQLException {
		List<ColumnValue> columnValueList = new ArrayList<ColumnValue>();
		columnValueList.add(new ColumnValue("updatedSinceMarker", Boolean.TRUE));
		return Notice.count(profileId, noticeSet, connection, columnValueList);
	}
	
	/**
	 * Get the cached count of notices with a given NoticeSet and optional employer reference number;
	 * all notices if actioned is null, otherwise only the actioned or un actioned ones
	 */
	private long getCountOfNotices(NoticeSet noticeSet, String employerRef, Boolean actioned) {
		/*
		 * Create the cache string
		 */
		String noticeTotalCacheString = noticeSet.getName() + (employerRef != null ? ("-"+employerRef) : "");
		// For a null employerRef this gives "set-notactioned", the per-set key; otherwise
		// "set-ref-notactioned".
		String noticeTotalUnactionedCacheString = noticeTotalCacheString+"-"+NOT_ACTIONED;
		
		/*
		 * Extract the total count of notices for this NoticeSet and employer reference
		 */
		Long countTotal = countMap.get(noticeTotalCacheString);
		
		/*
		 * Narrow down to the actioned or un actioned notices for this NoticeSet and employer reference
		 */
		if(actioned != null) {
			Long countTotalUnactioned = countMap.get(noticeTotalUnactionedCacheString);
			if(actioned) {
				// Actioned is derived, not stored: with 12 notices and 5 unactioned the result is
				// 7. An employer reference not loaded at refresh has no map entry, so the unboxing
				// here and below throws NullPointerException.
				countTotal = countTotal - countTotalUnactioned;
			} else {
				countTotal = countTotalUnactioned;
			}
		}
		
		return countTotal;
	}
	
	public long getTotalCountOfUnActionedNotices(NoticeSet noticeSet, String employerRef) {
		// Passing false selects the stored unactioned count, not a difference.
		return getCountOfNotices(noticeSet, employerRef, false);
	}
	
	public long getTotalCountOfUnActionedNotices(NoticeSet noticeSet) {
		return getCountOfNotices(noticeSet, null, false);
	}
	
	/**
	 * Sums over every notice set. With 3 unactioned in set A and 2 in set B for the employer, the
	 * result is 5.
	 */
	public long getTotalCountOfUnActionedNotices(String employerRef) {
		long totalCountForEmployerReference = 0;
        for(NoticeSet noticeSet : NoticeCategory.getInstance().getNoticeSets()) {
        	totalCountForEmployerReference += getTotalCountOfUnActionedNotices(noticeSet, employerRef);
        }
        return totalCountForEmployerReference;
	}
	
	public long getTotalCountOfActionedNotices(NoticeSet noticeSet, String employerRef) {
		return getCountOfNotices(noticeSet, employerRef, true);
	}
	
	public long getTotalCountOfActionedNotices(NoticeSet noticeSet) {
		return getCountOfNotices(noticeSet, null, true);
	}
	
	public long getTotalCountOfActionedNotices(String employerRef) {
		long totalCountForEmployerReference = 0;
        for(NoticeSet noticeSet : NoticeCategory.getInstance().getNoticeSets()) {
        	totalCountForEmployerReference += getTotalCountOfActionedNotices(noticeSet, employerRef);
        }
        return totalCountForEmployerReference;
	}
	
	public long getTotalCountOfNotices(NoticeSet noticeSet, String employerRef) {
		return getCountOfNotices(noticeSet, employerRef, null);
	}
	
	public long getTotalCountOfNotices(NoticeSet noticeSet) {
		return getCountOfNotices(noticeSet, null, null);
	}
	
	public long getTotalCountOfNotices(String employerRef) {
		long totalCountForEmployerReference = 0;
        for(NoticeSet noticeSet : NoticeCategory.getInstance().getNoticeSets()) {
        	totalCountForEmployerReference += getTotalCountOfNotices(noticeSet, employerRef);
        }
        return totalCountForEmployerReference;
	}

	/**
	 * Get the total number of notices for a given notice set and employer reference
	 */
	private long getNoticeCount(long profileId, NoticeSet noticeSet, String employerReference, Boolean actioned, Connection connection) throws SQLException {
		List<ColumnValue> columnValueList = new ArrayList<ColumnValue>();
		if(employerReference != null) {
			columnValueList.add(new ColumnValue("employerReference", employerReference));
		}
		if(actioned != null) {
			columnValueList.add(new ColumnValue("actioned", actioned));
		}
		return Notice.count(profileId, noticeSet, connection, columnValueList);
	}
	
	/**
	 * Get the total number of notices for a given notice set
	 */
	private long getNoticeCount(long profileId, NoticeSet noticeSet, Boolean actioned, Connection connection) throws SQLException {
		return getNoticeCount(profileId, noticeSet, null, actioned, connection);
	}
	
	public void addCountUpdateEventListener(CountUpdateListener listener) {
		countUpdateListeners.add(listener);
	}
	
	/**
	 * Removes first so repeated registration never leaves duplicates in the shared list or in the
	 * screen's list.
	 */
	public void addCountUpdatedEventListener(CountUpdatedListener listener, Class<? extends PAYEScreen> screen) {
		removeCountUpdatedEventListener(listener, screen);
		countUpdatedListeners.add(listener);
		
		getScreenListenerList(screen).add(listener);
	}

	public void removeCountUpdatedEventListener(CountUpdatedListener listener, Class<? extends PAYEScreen> screen) {
		if(screen != null) {
			getScreenListenerList(screen).remove(listener);
		}
		countUpdatedListeners.remove(listener);
	}
	
	/**
	 * Drops every listener filed under this screen from the shared list and then empties the
	 * screen's own list.
	 */
	public void removeCountUpdatedEventListener(Class<? extends PAYEScreen> screen) {
		List<CountUpdatedListener> screenListenerList = getScreenListenerList(screen);
		for(CountUpdatedListener listener : screenListenerList) {
			countUpdatedListeners.remove(listener);
		}
		screenListenerList.clear();
	}
	
	/**
	 * Creates and stores an empty list on first use, so callers never see null.
	 */
	private List<CountUpdatedListener> getScreenListenerList(Class<? extends PAYEScreen> screen) {
		List<CountUpdatedListener> screenListenerList = screenListenerMap.get(screen);
		if(screenListenerList == null) {
			screenListenerList = new ArrayList<CountUpdatedListener>();
			screenListenerMap.put(screen, screenListenerList);
		}
		return screenListenerList;
	}
	
	private List<CountEvent.CountUpdateListener> countUpdateListeners = new ArrayList<CountEvent.CountUpdateListener>();
	private List<CountEvent.CountUpdatedListener> countUpdatedListeners = new ArrayList<CountEvent.CountUpdatedListener>();
	private HashMap<Class<? extends PAYEScreen>, List<CountEvent.CountUpdatedListener>> screenListenerMap = new HashMap<Class<? extends PAYEScreen>, List<CountEvent.CountUpdatedListener>>();
	
	public void fireUpdateEvent(Notice notice) {
		CountEvent.CountUpdateEvent event = new CountEvent.CountUpdateEvent(notice);
		for(CountEvent.CountUpdateListener listener : countUpdateListeners) {
			listener.countUpdate(event);
		}		
	}

	/**
	 * Listeners run synchronously on the caller's thread, in order of registration.
	 */
	public void fireUpdatedEvent(NoticeSet noticeSet, String employerReference, long unactionedCount, long unactionedCountNoticeSet, long unactionedCountNoticeSetEmployerReference) {
		CountEvent.CountUpdatedEvent event = new CountEvent.CountUpdatedEvent(noticeSet, employerReference, unactionedCount, unactionedCountNoticeSet, unactionedCountNoticeSetEmployerReference, this);
		for(CountEvent.CountUpdatedListener listener : countUpdatedListeners) {
			listener.countUpdated(event);
		}		
	}

	private static HashMap<Long, Count> countProfileMap = new HashMap<Long, Count>(); 
	/**
	 * Synchronised so two threads cannot build two caches for one profile. Only creation is
	 * guarded; later reads and updates are not.
	 */
	public synchronized static Count getInstance(long profileId) {
		if(countProfileMap.get(profileId) == null) {
			countProfileMap.put(profileId, new Count(profileId));
		}
		return countProfileMap.get(profileId);
	}

	/**
	 * @see uk.co.privevel.pdv.model.helper.CountEvent.CountUpdateListener#countUpdate(uk.co.privevel.pdv.model.helper.CountEvent.CountUpdateEvent)
	 */
	public void countUpdate(CountUpdateEvent event) {
		/*
		 * Work out the notice set and employer reference to use
		 */
		Notice notice = (Notice) event.getSource();
		NoticeSet noticeSet = NoticeCategory.getInstance().getNoticeSetOfFormType(notice.getFormType());
		// A form type in no notice set leaves the cache unchanged and fires no event.
		if(noticeSet != null) {
			// A flag that equals its value on load passes null, which means no change. This stops
			// a save that leaves the flag alone from shifting the counters.
			updateCountCache(noticeSet, notice.getEmployerReference(), notice.isActioned() == notice.isActionedOnLoad() ? null : notice.isActioned(), notice.isUpdatedSinceMarker() == notice.isUpdatedSinceMarkerOnLoad() ? null : notice.isUpdatedSinceMarker());
	
			// The event carries the profile total, the set total and the set-and-employer total,
			// all read after the cache update.
			fireUpdatedEvent(noticeSet, notice.getEmployerReference(), totalUnactioned, getTotalCountOfUnActionedNotices(noticeSet), getTotalCountOfUnActionedNotices(noticeSet, notice.getEmployerReference()));
		}
	}

	/**
	 * Update the cache and increment or decrement the totals if actioned status has changed
	 */
	private void updateCountCache(NoticeSet noticeSet, String employerReference, Boolean actioned, Boolean updatedSinceLastMarker) {
		/*
		 * Determine whether the actioned status has changed
		 */
		if(actioned != null) {
			/*
			 * The counter is incremented if unchecking the actioned checkbox
			 */
			long add = (actioned) ? -1 : +1;

			/*
			 * Increment or decrement the count of unactioned notices for this group
			 */
			addToTotalCountOfUnActionedNotices(noticeSet, employerReference, add);

			/*
			 * Increment or decrement the count of unactioned notices for this notice set
			 */
			addToTotalCountOfUnActionedNotices(noticeSet, add);
			
			/*
	    	 * Increment or decrement the total unactioned count for the entire PDV profile
	    	 */
	    	totalUnactioned += add;
		}
		/*
		 * Determine whether the updated since last marker status has changed
		 */
		if(updatedSinceLastMarker != null) {
			// totalUpdated follows the flag directly: set adds one, cleared removes one.
			long add = (updatedSinceLastMarker) ? +1 : -1;
	    	totalUpdated += add;
		}
		
	}
	

	/**
	 * Get the total count of unactioned notices for a given NoticeSet and increment by the given amount
	 */
	private void addToTotalCountOfUnActionedNotices(NoticeSet noticeSet, long add) {
		countMap.put(noticeSet.getName()+"-"+NOT_ACTIONED, getTotalCountOfUnActionedNotices(noticeSet) + add);
	}
	
	/**
	 * Get the total count of unactioned notices for a given NoticeSet and employer reference and increment by the given amount
	 */
	private void addToTotalCountOfUnActionedNotices(NoticeSet noticeSet, String employerReference, long add) {
    	// Reads the current value and writes it back, so the key has to exist already, having been
    	// made by refresh.
    	countMap.put(noticeSet.getName()+"-"+employerReference+"-"+NOT_ACTIONED, getTotalCountOfUnActionedNotices(noticeSet, employerReference) + add);
	}

	public long getTotalCountOfUpdatedSinceLastMarkerNotices() {
		return totalUpdated;
	}
	
	public long getTotalCountOfNotices() {
		return total;
	}
	
	public long getTotalCountOfActionedNotices() {
		// Derived rather than stored, so it stays right whenever totalUnactioned changes.
		return total - totalUnactioned;
	}
	
	public long getTotalCountOfUnActionedNotices() {
		return totalUnactioned;
	}

}
