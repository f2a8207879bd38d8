/*
 * Reads a backup XML file of notices and stores them in the database in a single transaction,
 * returning how many notices were read and imported. The root element must declare a version no
 * newer than the supported format and, if it names an export purpose, one of the accepted
 * purposes. Each NoticeProfile child is matched to an existing profile or, when creation is
 * allowed, to a created one. Its Employer children are recorded as agent employers, and its Notice
 * children are saved and passed to the parsers. The import mode resolves duplicate notices, and
 * any failure rolls back the whole import.
 */
package uk.co.privevel.pdv.data.in;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.Iterator;

import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMNode;
import org.apache.log4j.Logger;

import uk.co.privevel.pdv.data.out.XMLExport;
import uk.co.privevel.pdv.data.parser.ImportParseException;
import uk.co.privevel.pdv.data.parser.NoticeImportParser;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.util.XMLUtil;

public class XMLImport {
    /**
     * NEWER replaces an existing notice only when the imported one was modified later;
     * NEWER_ASSISTANT never replaces an actioned notice and lets an actioned import replace an
     * unactioned one; OVERWRITE always replaces.
     */
    public static enum Mode { NEWER, OVERWRITE, NEWER_ASSISTANT };

	private static final String FOR = "for";
	private static final String EMPLOYER_REFERENCE = "employerReference";
	private static final String PROFILE_KEY = "profileKey";
	private static final String NOTICE_PROFILE = "NoticeProfile";
	private static final String EMPLOYER = "Employer";
	private static final String NAME = "name";
	private static final String REFERENCE = "reference";
	private static final String FIRST_SEEN = "firstSeen";
	private static final String ALIAS = "alias";

	/**
	 * lastNoticeImported holds the last Notice element read, even one skipped as a duplicate, and
	 * is null when the file has no notices.
	 */
	public static class ImportDetail {
        public int noticesRead = 0;
        public int noticesImported = 0;
        public Notice lastNoticeImported = null;

        public ImportDetail(int noticesRead, int noticesImported,
                Notice lastNoticeImported) {
            this.noticesRead = noticesRead;
            this.noticesImported = noticesImported;
            this.lastNoticeImported = lastNoticeImported;
        }
    }

    private static Logger logger = Logger.getLogger(XMLImport.class);

    /**
     * exportedForExpected must be non-empty when the file declares a purpose, because its first
     * entry goes into the mismatch exception. With createProfiles false, each profile in the file
     * must be the current profile. SQL errors other than duplicate notices escape as SQLException.
     */
    public static ImportDetail importNoticeXML(Mode importMode, XMLExport.Mode[] exportedForExpected, File file,
            boolean createProfiles, NoticeImportParser... parsers)
            throws NoticeImportException, SQLException {
        logger.info(new StringBuilder("Doing import. Mode = ").append(importMode.toString()).toString());

        int noticesSkipped = 0;
        // let's try and find out why we're not importing things
        int alreadyActioned = 0, importOlderNotActioned = 0;
        
        int noticesImported = 0;
        int noticesRead = 0;
        // Set only after the commit, so the finally block rolls back on any exception, including
        // unchecked ones.
        boolean completed = false;
        Connection c = null;
        // just for returning the last notice read at the end
        Notice returnNotice = null;

        try {
            OMDocument doc = XMLUtil.createDocumentFromFile(file);

            c = Database.instance().getConnection();
            // With autocommit off, every profile, employer and notice write made through this
            // connection joins one transaction that is committed at the end.
            c.setAutoCommit(false);

            // The version attribute is required: a missing or non-numeric value throws an
            // unchecked exception here, before any notice is read.
            Double importVersion = Double.valueOf(doc.getOMDocumentElement()
                    .getAttributeValue(new QName("version")));
            // A file with no for attribute skips the purpose check and is accepted for any
            // purpose.
            String exportedForString = doc.getOMDocumentElement().getAttributeValue(new QName("for"));
            
            if(exportedForString != null) {
                // valueOf throws IllegalArgumentException for a name that is not an XMLExport.Mode
                // constant.
                XMLExport.Mode exportedFor = XMLExport.Mode.valueOf(exportedForString);
            
                boolean match = false;
                for(XMLExport.Mode m : exportedForExpected) {
                    if(exportedFor == m) {
                        match = true;
                    break;
                    }
                }
                if(match == false) {
                    // Only the first accepted mode is reported: with accepted modes {A, B} and a
                    // file mode of C, the exception holds C and A.
                    throw new NoticeXMLNotExportedForCurrentPurposeException(exportedFor, exportedForExpected[0]);
                }
            }
            
            // Checked after the purpose, so a file that fails both checks is reported as a purpose
            // mismatch. Equal versions pass: if the supported version were 1.3, a 1.3 file would
            // import and a 1.4 file would be rejected.
            if (importVersion > Notice.xmlExportImportFormatVersion) {
                throw new NoticeXMLVersionException(importVersion);
            }

            // Only top-level NoticeProfile elements are processed; other children, such as text or
            // other elements, are ignored.
            Iterator<?> i = doc.getOMDocumentElement().getChildren();

            while (i.hasNext()) {
                OMNode child = (OMNode) i.next();

                if (child instanceof OMElement
                        && ((OMElement) child).getLocalName().equals(
                                NOTICE_PROFILE)) {
                    OMElement profileElement = (OMElement) child;
                    String profileKey = profileElement
                            .getAttributeValue(new QName(PROFILE_KEY));
                    String profileEmployerReference = profileElement
                            .getAttributeValue(new QName(EMPLOYER_REFERENCE));
                    String alias = profileElement
                        .getAttributeValue(new QName(ALIAS));

                    // The same key is used to look up the profile and, if the import can't go
                    // ahead, to report which profile blocked it.
                    Profile.ProfileKey profileKeyObject = new Profile.ProfileKey(
                            profileEmployerReference, profileKey);
                    Profile currentProfile = ProfileManager.getInstance()
                            .getCurrentProfile();
                    // the profile (known by its hash) that we're going to
                    // import into, if it's different from the current profile
                    Profile profile = ProfileManager.getInstance()
                            .getProfileFromHash(profileKeyObject);

                    // Without creation, a section for any profile other than the current one
                    // aborts the whole import. The key is attached because the profile may not
                    // exist yet, so there is no stored profile to identify it by.
                    if (!createProfiles) { // ie just updating.
                        if (profile == null || profile.equals(currentProfile) == false) {
                            // need to alert that we can't create the profile if
                            // the key is different
                            // have to add this profileKeyObject cuz if at this
                            // point the profile doesn't exist
                            // we can't lookup the profile key with the profile
                            // id reference via getUserProfileFromId
                            throw new NoticeImportException(profileKeyObject);
                        }
                    } else {
                        // With creation allowed, an existing matching profile is used whether or
                        // not it is current, and a missing one is created with BACKUP as its data
                        // source.
                        if (profile == null) {
                            // ok create
                            long profileId = ProfileManager.getInstance()
                                    .addOrRetrieveProfileForDataEntryFromProfileKey(
                                            new Profile.ProfileKey(
                                                    profileEmployerReference,
                                                    profileKey), alias, Profile.DataSource.BACKUP);
                            profile = ProfileManager.getInstance().getProfile(
                                    profileId);
                        }
                    }

                    // Children are handled in document order, so an employer listed before a
                    // notice is stored before it.
                    Iterator<?> n = profileElement.getChildren();

                    while (n.hasNext()) {
                        OMNode grandChild = (OMNode) n.next();

                        if (grandChild instanceof OMElement) {
                            OMElement element = (OMElement) grandChild;

                            if (element.getLocalName().equals(EMPLOYER)) {
                                // The name and reference attributes are required here, because
                                // trim and equalsIgnoreCase are called on them directly.
                                String name = element
                                        .getAttributeValue(new QName(NAME))
                                        .trim();
                                String reference = element.getAttributeValue(
                                        new QName(REFERENCE));

                                // if the name is basically the same as the
                                // reference we'll clear the name
                                // because we're keeping it separate anyway
                                if (name.equalsIgnoreCase(reference.trim())) {
                                    // For example, a name of " ABC1 " with a reference of "abc1"
                                    // is stored with an empty name.
                                    name = "";
                                }

                                Date firstSeen = null;

                                // firstSeen exists only from format 1.3 on; older files, absent
                                // attributes and unparseable dates all leave the first-seen date
                                // null.
                                if (importVersion >= 1.3) {
                                    String firstSeenString = element
                                            .getAttributeValue(new QName(
                                                    FIRST_SEEN));
                                    if (firstSeenString != null) {
                                        try {
                                            firstSeen = new Date(
                                                    Notice.sdf.get().parse(
                                                            firstSeenString)
                                                            .getTime());
                                        } catch (ParseException e) {
                                        }
                                        // we're not bothered if we get parse
                                        // exceptions
                                    }
                                }

                                // Written through the import's connection, so this employer write
                                // is rolled back with the rest if the import fails.
                                AgentEmployer.getInstance(profile.getProfileId()).add(reference, name, firstSeen, c);
                            }

                            if (element.getLocalName().equals("Notice")) {
                                // Counted before saving, so noticesRead includes notices that are
                                // later skipped as duplicates.
                                noticesRead++;

                                Notice n1 = Notice.convertImportXMLToNotice(
                                        profile, element);

                                // for returning what the notice was later
                                returnNotice = n1;

                                try {
                                    // If a matching notice is already stored, this first save
                                    // fails with the SQL exception handled below.
                                    n1.save(c);
                                    noticesImported++;

                                    // Parsers run only after a successful save; a parser failure
                                    // is wrapped and aborts the import, which rolls everything
                                    // back.
                                    for (NoticeImportParser p : parsers) {
                                        try {
                                            p.parse(n1.getProfileId(), n1, n1
                                                    .getXMLDataOMElement(), c);
                                        } catch (ImportParseException e) {
                                            throw new NoticeImportException(e);
                                        }
                                    }
                                } catch (SQLException e) {
                                    // 23505 is the standard SQLSTATE for a unique-constraint
                                    // violation, meaning a notice with these keys is already
                                    // stored.
                                    if (e.getSQLState().equals("23505")) {
                                        if (importMode == Mode.NEWER) {
                                            // The existing notice is found by the same profile,
                                            // sequence number and type that the delete below uses.
                                            Notice existingNotice = Notice
                                                    .findBySequenceNumberNoticeType(
                                                            n1
                                                                    .getProfileId(),
                                                            n1
                                                                    .getSequenceNumber(),
                                                            n1.getNoticeType(),
                                                            c);

                                            // A tie keeps the existing notice: if both were last
                                            // modified at 100 the import is skipped, and only an
                                            // imported time of 101 or later replaces it.
                                            if (existingNotice
                                                    .getLastModified() >= n1
                                                    .getLastModified()) {
                                                noticesSkipped++;
                                                continue;
                                            }
                                        } else if(importMode == Mode.NEWER_ASSISTANT) {
                                            // if the existing data has at least been modified more recently then we'll not import it
                                            // or if it was specified by the importing person as an action then we will import it
                                            Notice existingNotice = Notice
                                            .findBySequenceNumberNoticeType(
                                                    n1
                                                            .getProfileId(),
                                                    n1
                                                            .getSequenceNumber(),
                                                    n1.getNoticeType(),
                                                    c);
                                            
                                            // For example, an unactioned existing notice modified
                                            // at 200 is replaced by an actioned import modified at
                                            // 100, while an actioned existing notice is always
                                            // kept.
                                            if (existingNotice.isActioned() ||(
                                                    (existingNotice
                                                    .getLastModified() >= n1
                                                    .getLastModified()) && !n1.isActioned())) {
                                                noticesSkipped++;
                                                
                                                if(existingNotice.isActioned()) {
                                                    alreadyActioned++;
                                                } else {
                                                    importOlderNotActioned++;
                                                }
                                                
                                                continue;
                                            }                                            
                                        }
                                        // Reached under OVERWRITE, and under either NEWER mode
                                        // when the imported notice wins. The stored row is deleted
                                        // and the new notice is saved within the same transaction.
                                        Notice.deleteNotice(
                                                		n1.getProfileId(), n1
                                                        .getSequenceNumber(),
                                                n1.getNoticeType(), c);
                                        n1.save(c);
                                        noticesImported++;

                                        // The parsers run on the replacement notice just as they
                                        // do after a first insert.
                                        for (NoticeImportParser p : parsers) {
                                            try {
                                                p.parse(n1.getProfileId(), n1, n1
                                                        .getXMLDataOMElement(), c);
                                            } catch (ImportParseException pe) {
                                                throw new NoticeImportException(pe);
                                            }
                                        }
                                    } else {
                                        // Any other SQL failure is rethrown unchanged and the
                                        // finally block rolls the import back.
                                        throw e;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The single commit for the whole file; nothing written earlier is permanent until
            // this point.
            c.commit();
            completed = true;
        } catch (FileNotFoundException e) {
            throw new NoticeImportException(e);
        } catch (XMLStreamException e) {
            throw new NoticeImportException(e);
        } catch (FactoryConfigurationError e) {
            throw new NoticeImportException(e);
        } catch (OMException e) {
            throw new NoticeImportException(e);
        } catch (NoticeXMLVersionException e) {
            throw new NoticeImportException(e);
        } catch (NoticeXMLNotExportedForCurrentPurposeException e) {
            throw new NoticeImportException(e);
        } finally {
            // Rolls back any failed import, so a partial file leaves no notices behind.
            if (completed == false && c != null) {
                c.rollback();
            }

            Database.closeConnection(c);
        }

        // Reached only after a successful commit; the skipped count covers duplicates kept under
        // both NEWER modes.
        logger.info(new StringBuilder("Finished import. Notices read = ")
                .append(noticesRead).append(". Notices imported = ").append(
                        noticesImported).append(". Notices skipped = ").append(
                        noticesSkipped).append(".").toString());

        // The breakdown is logged only for NEWER_ASSISTANT, the only mode that fills the two
        // reason counters.
        if(noticesSkipped > 0 && importMode == Mode.NEWER_ASSISTANT) {
            logger.info(new StringBuilder().append(alreadyActioned).append(" were skipped because they had already been actioned, ").append(importOlderNotActioned).append(" were skipped because they were older and hadn't been actioned.").toString());
        }
        
        // noticesSkipped is logged but not returned, so callers can derive it only as noticesRead
        // minus noticesImported.
        return new ImportDetail(noticesRead, noticesImported, returnNotice);
    }
}
