/*
 * JUnit tests that load a notice fixture and check the per-profile cached figures from Count. The
 * query tests expect unactioned and total counts above zero and actioned counts of zero for the
 * first notice set and first employer. testListeners marks one notice actioned and saves it, then
 * expects an update event and a drop of one in each unactioned count, then reverts it.
 * Count.getInstance keeps one cache per profile, so every test here reads the same cached
 * instance.
 */
package uk.co.privevel.pdv.model.helper;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

import junit.framework.TestCase;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.CountEvent.CountUpdatedEvent;
import uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeSet;
import uk.co.privevel.pdv.ui.screens.GovernmentGatewayAccess;

public class CountTest extends TestCase {

	public CountTest(String name) {
		super(name);
	}

	protected void setUp() throws Exception {
		super.setUp();
		// Each test runs on the fixture loaded under this class name, and the assertions assume it
		// holds only unactioned notices in the first set for the first employer.
		uk.co.privevel.pdv.NoticeFixture.live("CountTest");
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}

	public void testGetTotalCountOfUnActionedNoticesNoticeSetString() {
		assertTrue(Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices(NoticeCategory.getInstance().getNoticeSets().get(0),AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getEmployerDetailList().get(0).getEmployerReference()) > 0);
	}

	public void testGetTotalCountOfUnActionedNoticesNoticeSet() {
		assertTrue(Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices(NoticeCategory.getInstance().getNoticeSets().get(0)) > 0);
	}

	public void testGetTotalCountOfActionedNoticesNoticeSetString() {
		// The actioned figure is the cached total minus the cached unactioned count, so zero means
		// every notice in this set for this employer is unactioned.
		assertTrue(Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfActionedNotices(NoticeCategory.getInstance().getNoticeSets().get(0),AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getEmployerDetailList().get(0).getEmployerReference()) == 0);
	}

	public void testGetTotalCountOfActionedNoticesNoticeSet() {
		assertTrue(Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfActionedNotices(NoticeCategory.getInstance().getNoticeSets().get(0)) == 0);
	}

	public void testGetTotalCountOfNoticesNoticeSetString() {
		assertTrue(Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfNotices(NoticeCategory.getInstance().getNoticeSets().get(0),AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getEmployerDetailList().get(0).getEmployerReference()) > 0);
	}

	public void testGetTotalCountOfNoticesNoticeSet() {
		assertTrue(Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfNotices(NoticeCategory.getInstance().getNoticeSets().get(0)) > 0);
	}

	/**
	 * Keeps only the last event it receives, and the test sets it back to null after each check so
	 * that the next assertNotNull proves a new event arrived.
	 */
	private static class TestListener implements CountEvent.CountUpdatedListener {
		public CountEvent.CountUpdatedEvent event;
		public void countUpdated(CountUpdatedEvent event) {
			this.event = event;
		}
	}
	
	public void testListeners() throws SQLException {
		Connection connection = null;
		try {
			connection = Database.instance().getConnection();
			TestListener testListener = new TestListener();
			// Registering under a screen class puts the listener on that screen's list as well as
			// the global list. The add first removes the listener, so registering it again does
			// not send each event twice.
			Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).addCountUpdatedEventListener(testListener, GovernmentGatewayAccess.class);
			NoticeSet noticeSet = NoticeCategory.getInstance().getNoticeSets().get(0);
			Notice notice = (Notice) Notice.search(ProfileManager.getInstance().getCurrentProfileId(), noticeSet, connection, new ArrayList()).get(0);
			// Only the notice object changes here, and the test relies on the cache moving only
			// when save reports the change, so the figures read next are the baseline.
			notice.setActioned(true);
			
			long unactionedNoticeCount = Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices();
			long unactionedNoticeCountNoticeSetEmployerRef = Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices(noticeSet, notice.getEmployerReference());
			long unactionedNoticeCountNoticeSet = Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices(noticeSet);
			long totalCount = Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfNotices();
			
			assertTrue(unactionedNoticeCount > 0);
			assertTrue(unactionedNoticeCountNoticeSetEmployerRef > 0);
			assertTrue(unactionedNoticeCountNoticeSet > 0);
			assertTrue(totalCount > 0);
			
			// Count.countUpdate finds the actioned flag differs from its load state and adds -1 to
			// the counts for the employer, the set and the profile. For example, a baseline of 5
			// becomes 4, and the total stays the same.
			notice.save(connection);
			assertNotNull(testListener.event);
			testListener.event = null;
			
			assertEquals(unactionedNoticeCount-1, Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices());
			assertEquals(unactionedNoticeCountNoticeSetEmployerRef-1, Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices(noticeSet, notice.getEmployerReference()));
			assertEquals(unactionedNoticeCountNoticeSet-1, Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices(noticeSet));
			assertEquals(totalCount, Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfNotices());
			
			// The second save is expected to raise each unactioned count by one, which brings it
			// back to the baseline for the other tests.
			notice.setActioned(false);
			notice.save(connection);

			assertNotNull(testListener.event);
			testListener.event = null;
			
			assertEquals(unactionedNoticeCount, Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices());
			assertEquals(unactionedNoticeCountNoticeSetEmployerRef, Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices(noticeSet, notice.getEmployerReference()));
			assertEquals(unactionedNoticeCountNoticeSet, Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices(noticeSet));
			assertEquals(totalCount, Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfNotices());
		} finally {
			// Closes the connection even when an assertion fails.
			Database.closeConnection(connection);
		}
	}
	
}
