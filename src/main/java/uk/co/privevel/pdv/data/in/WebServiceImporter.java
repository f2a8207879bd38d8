/*
 * Stores the notices in a web-service response and hands each one to a chain of parsers. The
 * constructor's parsers run in the given order on every notice after it is saved, and all of them
 * share one database connection opened for the whole response. Notices issued before the action
 * date are marked actioned before they are saved. An SQL or parse failure stops the remaining
 * notices and is rethrown as NoticeResponseProcessException, and the connection is closed whether
 * or not processing succeeds.
 */
package uk.co.privevel.pdv.data.in;

import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;

import uk.co.privevel.pdv.data.parser.ImportParseException;
import uk.co.privevel.pdv.data.parser.NoticeImportParser;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.dps.webservice.NoticeResponseProcessException;
import uk.co.privevel.pdv.dps.webservice.NoticeResponseProcessor;
import uk.co.privevel.pdv.dps.webservice.NoticeResponseWrapper;
import uk.co.privevel.pdv.model.Notice;

public class WebServiceImporter implements NoticeResponseProcessor {

    private NoticeImportParser[] parsers;
    private static Logger logger = Logger.getLogger(WebServiceImporter.class);
    
    public WebServiceImporter(NoticeImportParser... parsers) {
        this.parsers = parsers;
    }

    /**
     * @see uk.co.privevel.pdv.dps.webservice.NoticeResponseProcessor#processNoticeResponse(long, uk.co.privevel.pdv.dps.webservice.NoticeResponseWrapper, java.sql.Date)
     */
    @Override
    public void processNoticeResponse(long profileId, NoticeResponseWrapper wrapper, Date actionDate) throws NoticeResponseProcessException {
        logger.info(new StringBuilder("processing response for type ").append(wrapper.getNoticeType()).append(" no of items ").append(wrapper.getNoOfItems()).toString());
        
        Connection c = null;
        
        try {
            c = Database.instance().getConnection();
            List<OMElement> notices = wrapper.getNotices();      
            // One timestamp is taken for the whole batch, so every notice in this response gets
            // the same last-modified value.
            java.util.Date today = new java.util.Date();

            for(OMElement element : notices) {
                if(logger.isDebugEnabled()) {
                    logger.debug(new StringBuilder("processing notice ").append(element.toString()).toString());
                }
                
                Notice n = new Notice(profileId, wrapper.getNoticeType(), element);
                n.setLastModified(today.getTime());
                
                // The test is strictly before: a notice issued on the action date itself stays
                // unactioned, as does any notice when either date is null.
                if(actionDate != null && n.getIssueDate() != null && n.getIssueDate().before(actionDate)) {
                	n.setActioned(true);
                }
                
                n.save(c);
                
                // Each parser receives the raw element as well as the saved notice built from it.
                for(NoticeImportParser parser : parsers) {
                    parser.parse(profileId, n, element, c);
                }
            }
        } catch(SQLException e) {
            throw new NoticeResponseProcessException(e);
        } catch (ImportParseException e) {
            throw new NoticeResponseProcessException(e);
        } catch (ParseException e) {
            throw new NoticeResponseProcessException(e);
        } finally {
            Database.closeConnection(c);
        }
    }    
}
