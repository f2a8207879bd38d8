/*
 * Defines the two event and listener pairs that carry notice count changes. A CountUpdateEvent
 * wraps a changed Notice; Count registers itself as a CountUpdateListener and, on receiving one,
 * adjusts its cached counts. Count then sends a CountUpdatedEvent, which carries the recalculated
 * unactioned totals and has the Count as its source, to the CountUpdatedListeners registered per
 * screen.
 */
package uk.co.privevel.pdv.model.helper;

import java.util.EventListener;
import java.util.EventObject;

import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeSet;

public class CountEvent {

	public static class CountUpdateEvent extends EventObject {
		
		/**
		 * The notice becomes the event source, and Count.countUpdate casts getSource back to
		 * Notice.
		 */
		public CountUpdateEvent(Notice notice) {
			super(notice);
		}
		
	}
	
	public static interface CountUpdateListener extends EventListener {
		public void countUpdate(CountUpdateEvent event);
	}

	public static class CountUpdatedEvent extends EventObject {
		
		private NoticeSet noticeSet;
		private String employerReference;
		private long unactionedCount;
		private long unactionedCountNoticeSetEmployerReference;
		private long unactionedCountNoticeSet;
		
		/**
		 * The unactioned count for the notice set comes before the count for the set and employer,
		 * which is not the order the fields are declared in. Count.refreshCountCache fires this
		 * event with a null set, a null reference and zeros, filling only unactionedCount.
		 */
		public CountUpdatedEvent(NoticeSet noticeSet, String employerReference, long unactionedCount, long unactionedCountNoticeSet, long unactionedCountNoticeSetEmployerReference, Count count) {
			super(count);
			this.noticeSet = noticeSet;
			this.employerReference = employerReference;
			this.unactionedCount = unactionedCount;
			this.unactionedCountNoticeSet = unactionedCountNoticeSet;
			this.unactionedCountNoticeSetEmployerReference = unactionedCountNoticeSetEmployerReference;
		}

		public long getUnactionedCount() {
			return unactionedCount;
		}

		public long getUnactionedCountNoticeSetEmployerReference() {
			return unactionedCountNoticeSetEmployerReference;
		}

		public long getUnactionedCountNoticeSet() {
			return unactionedCountNoticeSet;
		}
		
		public NoticeSet getNoticeSet() {
			return noticeSet;
		}

		public String getEmployerReference() {
			return employerReference;
		}
		
	}
	
	public static interface CountUpdatedListener extends EventListener {
		public void countUpdated(CountUpdatedEvent event);
	}
	
}
