/*
 * Runs during notice import to take the employer name from a notice's XML element and record it in
 * the profile's AgentEmployer cache when it is new or differs from the stored name. A missing
 * element or empty name is tolerated and logged only for NOT and AR notice types. A name that
 * equals the reference is discarded before the comparison.
 */
package uk.co.privevel.pdv.model.helper;

import java.sql.Connection;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;

import uk.co.privevel.pdv.data.parser.ImportParseException;
import uk.co.privevel.pdv.data.parser.NoticeImportParser;
import uk.co.privevel.pdv.model.Notice;

public class AgentEmployerParser implements NoticeImportParser {

    private static Logger logger = Logger.getLogger(AgentEmployerParser.class);
    
    public void parse(long profileId, Notice notice, OMElement importFormElement, Connection conn) throws ImportParseException {
        String employerName = "";
        try {
            // A missing employer details element leaves the name empty, the same as an empty name
            // in the element.
            employerName = Notice.getEmployerNameFromElement(importFormElement);
            if (employerName.equals("")) {
                String noticeType = notice.getNoticeType();
                if ("NOT".equals(noticeType) || "AR".equals(noticeType)) {                    
                    logger.info("No employer name for notice form " + notice.getFormType() + " with sequence number: " + notice.getSequenceNumber());
                }
            }
        } catch (MissingEmployerDetailsElementException e) {
            String noticeType = notice.getNoticeType();
            if ("NOT".equals(noticeType) || "AR".equals(noticeType)) {                    
                logger.info("No employer details element for notice form " + notice.getFormType() + " with sequence number: " + notice.getSequenceNumber());
            }
        }
        
        String employerRef = notice.getEmployerReference();
        // The trimmed reference is compared without regard to case, so a name that repeats the
        // reference with different capitals or padding is blanked rather than stored.
        if (employerRef != null && employerName.equalsIgnoreCase(employerRef.trim())) {
            logger.info("Ignoring employer name that is same as PAYE ref. Employer name=" + employerName + " PAYE Ref=" + employerRef + " Seq=" + notice.getSequenceNumber() + " Seq=" + notice.getSequenceNumber());
            employerName = "";
        }
        
        String currentEmployerName = AgentEmployer.getInstance(profileId).getEmployerName(employerRef);
        // An update is tried when no name is known for the reference, or when a non-empty name
        // differs from it. An empty new name can still reach add when no name is known, and add's
        // own date rules may still decline the write.
        if (currentEmployerName == null || (!employerName.equals("") && !(currentEmployerName.equals(employerName)))) {
            try {
                logger.info("Possible update for employer name. Old name=" + currentEmployerName + " new name=" + employerName + " PAYE Ref=" + employerRef + " Seq=" + notice.getSequenceNumber());
                AgentEmployer.getInstance(profileId).add(employerRef, employerName,notice.getIssueDate(),conn);
            }
            catch (Exception e) {
                // Any failure in add, including SQLException, surfaces as ImportParseException.
                throw new ImportParseException(e);
            }
        }
    }
}
