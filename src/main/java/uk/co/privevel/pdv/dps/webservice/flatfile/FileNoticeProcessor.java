package uk.co.privevel.pdv.dps.webservice.flatfile;

import java.io.PrintWriter;
import java.sql.Date;
import java.util.HashMap;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

import uk.co.privevel.pdv.dps.webservice.NoticeResponseProcessor;
import uk.co.privevel.pdv.dps.webservice.NoticeResponseWrapper;

/**
 * Take a notice response and write each notice, followed by a separator line
 * carrying its sequence number, to the writer for its notice type
 */
public class FileNoticeProcessor implements NoticeResponseProcessor {
	private HashMap<String, PrintWriter> writers;
	private String seperator;

	public FileNoticeProcessor(
			HashMap<String, PrintWriter> writers,
			String seperator) {
		this.writers = writers;
		this.seperator = seperator;
	}

	@Override
	public void processNoticeResponse(
			long profileId,
			NoticeResponseWrapper response,
			Date actionDate) {
		// The writer map is keyed by notice type; no writer for this type means a
		// NullPointerException on the first notice.
		PrintWriter out = writers.get(response.getNoticeType());
		for (OMElement element : response.getNotices()) {
			out.println(element.toString() );
			// The separator line ends each notice; FileWebService reads it back as the
			// end-of-notice marker and parses the text after the separator as the sequence number.
			out.println(seperator + element.getAttributeValue(new QName("SequenceNumber")));
		}
	}
}
