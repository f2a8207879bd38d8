/*
 * Makes more notices from the stored ones by swapping identities. extractInfo loads every notice
 * returned by Notice.findAll with 1L and collects the title, forename, surname, NI number and
 * works number of each with a usable employee name. It then walks those notices again and, for
 * each listed identity that does not match, saves a copy with that identity written into its XML
 * under a new sequence number. convertToName and convertNoticeToName do the two conversions.
 */
package uk.co.privevel.pdv.expander;

import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

import uk.co.privevel.pdv.model.Notice;

public class NoticeExpander {
	private static class Name {
		private String title;
		private String forename;
		private String surname;
		private String ni;
		private String works;

		public Name(
				String title,
				String forename,
				String surname,
				String ni,
				String works) {
			this.title = title;
			this.forename = forename;
			this.surname = surname;
			this.ni = ni;
			this.works = works;
		}
		/**
		 * Overloads rather than overrides Object.equals, so only direct calls use it; two names
		 * match on the same forename plus surname text, or the same non-null NI number, or the
		 * same non-null works number.
		 */
		public boolean equals(Name name) {
			if(new String(name.forename+name.surname).equals(forename+surname)) {
				return true;
			}
			if(ni != null && name.ni != null && ni.equals(name.ni)) {
				return true;
			}
			if(works != null && name.works != null && works.equals(name.works)) {
				return true;
			}
			return false;
		}
	}
	private long maxSequence;
	private List<Name> names = new ArrayList<Name>();

	private static Name convertToName(Notice notice) {
			// Title comes from the notice's XML property path, the other fields from its getters.
			return new Name((String) notice.getPropertyValue("Name/Title"), notice
					.getForename(),	notice.getSurname(), notice.getNino(), notice
					.getWorksNumber());

	}

	@SuppressWarnings("unchecked")
	public void extractInfo(Connection connection) throws SQLException {
		List<Notice> notices = Notice.findAll(1L, connection);
		for (Notice notice : notices) {
			// Only employee names longer than one character after trimming take part, both here
			// and in the second pass.
			if(notice.getEmployeeName() != null && notice.getEmployeeName().trim().length() > 1){
			// maxSequence starts at 0 and is a field, so a second call continues above the highest
			// number already seen.
			maxSequence = Math.max(maxSequence,notice.getSequenceNumber());
			names.add(convertToName(notice));
			}
		}
		for (Notice notice : notices) {
			if(notice.getEmployeeName() != null && notice.getEmployeeName().trim().length() > 1){
				Name currentName = convertToName(notice);
				int i = 0;
				for (Name name : names) {
					// i++ returns the old value, so names 0 through 150 are compared and the loop
					// breaks on the 152nd: at most 151 names per notice.
					if(i++ > 150) {
						break;
					}
					// A name that matches, including the notice's own entry when it is within the
					// compared range, produces no copy.
					if(!currentName.equals(name)){
						// Pre-increment gives each copy a number above every stored one, e.g. with
						// a maximum of 500 the copies get 501, 502 and so on.
						Notice duplicate = convertNoticeToName(notice, name, ++maxSequence);
						duplicate.save(connection);
					}
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private Notice convertNoticeToName(Notice notice, Name name, long sequence) {
		OMElement element = notice.getXMLDataOMElement();
		// The copy's XML carries the new number in its SequenceNumber attribute.
		element.getAttribute(new QName("SequenceNumber")).setAttributeValue(new Long(sequence).toString());
		element.getChildElements();
		Iterator<OMElement> i = element.getChildElements();
		while(i.hasNext()) {
			OMElement elementToParse = i.next();
			String elementName = elementToParse.getLocalName();
			if(elementName .equals("Name")) {
				Iterator<OMElement> j = elementToParse.getChildElements();
				while(j.hasNext()) {
					OMElement subElement = j.next();
					String subName = subElement.getLocalName();
					if(subName.equals("Title")) {
						subElement.setText(name.title);
					}
					if(subName.equals("Forename")) {
						subElement.setText(name.forename);
					}
					if(subName.equals("Surname")) {
						subElement.setText(name.surname);
					}
				}
			}
			if(elementName.equals("NINO")) {
				elementToParse.setText(name.ni);
		}
			if(elementName.equals("WorksNumber")) {
				elementToParse.setText(name.works);
			}
		}
		try {
			// A ParseException is printed and null is returned in place of the notice.
			return new Notice(1L, notice.getNoticeType(), element);
		} catch (ParseException e) {
			e.printStackTrace();
			return null;
		}
	}
}
