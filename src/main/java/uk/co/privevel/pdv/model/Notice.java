/*
 * Holds one notice record, built either from a notice XML element or from a row of the joined
 * notice and notice_data tables, which share a three-part key of profile id, sequence number and
 * notice type. The XML constructor copies summary values such as dates, tax year, NINO, names and
 * employer reference into fields that save inserts as columns, with the full XML going into
 * notice_data. A notice read back through the ResultSet constructor is marked as loaded, so save
 * then only updates the comment, actioned, timestamp and marker columns. Values that are not
 * stored as columns, such as title, tax code, plan type and arbitrary pseudo-XPath properties,
 * come from reparsing the stored XML on demand. Static helpers build the search, count, find and
 * delete SQL and convert notices to and from an export envelope.
 */
package uk.co.privevel.pdv.model;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.log4j.Logger;

import uk.co.privevel.bean.BeanProperty;
import uk.co.privevel.pdv.config.ConfigurationSetupException;
import uk.co.privevel.pdv.data.in.NoticeImportException;
import uk.co.privevel.pdv.data.in.NoticeXMLVersionException;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.Count;
import uk.co.privevel.pdv.model.helper.MissingEmployerDetailsElementException;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.util.Converter;
import uk.co.privevel.pdv.util.TaxYear;
import uk.co.privevel.pdv.xml.elementdisplay.ElementProcessor;
import uk.co.privevel.util.XMLUtil;

public class Notice {

    /**
     * Written to only by getEmployerNameFromElement, when a P35 employer name is taken from the
     * agent details.
     */
    private static Logger logger = Logger.getLogger(Notice.class);

    /**
     * Local names looked up in the notice XML. Element names are qualified with the notice's
     * namespace, while attribute names such as SequenceNumber, IssueDate, TaxYearEnd, FirstTaxYear
     * and FormType are looked up without one.
     */
    private static final String AGENT_DETAILS = "AgentDetails";
    private static final String FIRST_TAX_YEAR = "FirstTaxYear";
    private static final String LOAN_STOP_DATE = "StopDate";
    private static final String LOAN_STOP_DATE2 = "LoanStopDate";
    private static final String LOAN_START_DATE = "LoanStartDate";
    private static final String EMPLOYER_DETAILS = "EmployerDetails";
    private static final String SURNAME = "Surname";
    private static final String FORENAME = "Forename";
    private static final String TITLE = "Title";
    private static final String NAME = "Name";
    private static final String EMPLOYER_REF = "EmployerRef";
    private static final String WORKS_NUMBER = "WorksNumber";
    private static final String NINO = "NINO";
    private static final String FORM_TYPE = "FormType";
    private static final String TAX_YEAR_END = "TaxYearEnd";
    private static final String EFFECTIVE_DATE = "EffectiveDate";
    private static final String ISSUE_DATE = "IssueDate";
    private static final String SEQUENCE_NUMBER = "SequenceNumber";
    /**
     * The RTI variants are chosen in place of WorksNumber, Title, Forename and Surname when
     * noticeType is exactly "RTI". RTI initials are appended to the forename.
     */
    private static final String PAYROLL_ID = "PayId";
    private static final String RTI_TITLE = "Ttl";
    private static final String RTI_FORENAME = "Fore";
    private static final String RTI_INITIALS = "Initials";
    private static final String RTI_SURNAME = "Sur";
    
    /**
     * Optional child elements whose text is copied as-is into columns of the same names.
     */
    private static final String CORRELATION_ID = "CorrelationID";
    private static final String NINO_PROVIDED = "NINOProvided";
    private static final String NINO_TO_USE = "NINOToUse";
    
    /**
     * Read only for notices with form type GEN, where its text replaces the works number.
     */
    private static final String MESSAGE_TYPE_TITLE = "MessageTypeTitle";

    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. Every date text
     * parsed from notice XML in this class uses this yyyy-MM-dd pattern.
     */
    public static ThreadLocal<SimpleDateFormat> sdf = new ThreadLocal<SimpleDateFormat>() {
        @Override
        synchronized protected SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd");
        }
    };

    public static final String TABLE_NAME_NOTICE = "notice";
    public static final String TABLE_NAME_NOTICE_DATA = "notice_data";

    /**
     * These columns carry the notice_data table prefix, so getTableNameMap leaves them out and
     * search filters cannot refer to them.
     */
    public static final String FIELD_PROFILE_ID_NOTICE_DATA = TABLE_NAME_NOTICE_DATA + "." + "ProfileId";
    public static final String FIELD_SEQUENCE_NUMBER_NOTICE_DATA = TABLE_NAME_NOTICE_DATA + "." + "SequenceNumber";
    public static final String FIELD_NOTICE_TYPE_NOTICE_DATA = TABLE_NAME_NOTICE_DATA + "." + "NoticeType";

    public static final String VERSION = "version";

    public static final String FIELD_PROFILE_ID = TABLE_NAME_NOTICE + "." + "ProfileId";
    public static final String FIELD_SEQUENCE_NUMBER = TABLE_NAME_NOTICE + "." + "SequenceNumber";
    public static final String FIELD_NOTICE_TYPE = TABLE_NAME_NOTICE + "." + "NoticeType";
    public static final String FIELD_ISSUE_DATE = TABLE_NAME_NOTICE + "." + "IssueDate";
    public static final String FIELD_EFFECTIVE_DATE = TABLE_NAME_NOTICE + "." + "EffectiveDate";
    public static final String FIELD_TAX_YEAR_END = TABLE_NAME_NOTICE + "." + "TaxYearEnd";
    public static final String FIELD_FORM_TYPE = TABLE_NAME_NOTICE + "." + "FormType";
    public static final String FIELD_NINO = TABLE_NAME_NOTICE + "." + "NINO";
    public static final String FIELD_WORKS_NUMBER = TABLE_NAME_NOTICE + "." + "WorksNumber";
    public static final String FIELD_SURNAME = TABLE_NAME_NOTICE + "." + "Surname";
    public static final String FIELD_FORENAME = TABLE_NAME_NOTICE + "." + "Forename";
    public static final String FIELD_EMPLOYER_REFERENCE = TABLE_NAME_NOTICE + "." + "EmployerReference";
    public static final String FIELD_COMMENT = TABLE_NAME_NOTICE + "." + "Comment";
    public static final String FIELD_ACTIONED = TABLE_NAME_NOTICE + "." + "Actioned";
    public static final String FIELD_LAST_MODIFIED = TABLE_NAME_NOTICE + "." + "LastModified";
    public static final String FIELD_UPDATED_SINCE_MARKER = TABLE_NAME_NOTICE + "." + "UpdatedSinceMarker";
    public static final String FIELD_START_STOP_DATE = TABLE_NAME_NOTICE + "." + "StartStopDate";
    public static final String FIELD_CORRELATION_ID = TABLE_NAME_NOTICE + "." + "CorrelationId";
    public static final String FIELD_NINO_PROVIDED = TABLE_NAME_NOTICE + "." + "NINOProvided";
    public static final String FIELD_NINO_TO_USE = TABLE_NAME_NOTICE + "." + "NINOToUse";


    public static final String FIELD_XML_DATA = TABLE_NAME_NOTICE_DATA + "." + "XMLData";
    public static final String FIELD_XMLDATA = FIELD_XML_DATA;

    /**
     * The order of these 20 columns must match the 20 placeholders in INSERT_NOTICE, the value
     * array built in save and the positional reads in the ResultSet constructor. Reordering one
     * without the others silently puts values in the wrong columns.
     */
    public static String FIELDS_NOTICE =
        FIELD_PROFILE_ID + "," +
        FIELD_SEQUENCE_NUMBER + "," +
        FIELD_NOTICE_TYPE + "," +
        FIELD_ISSUE_DATE + "," +
        FIELD_EFFECTIVE_DATE + "," +
        FIELD_TAX_YEAR_END + "," +
        FIELD_FORM_TYPE + "," +
        FIELD_NINO + "," +
        FIELD_WORKS_NUMBER + "," +
        FIELD_SURNAME + "," +
        FIELD_FORENAME + "," +
        FIELD_EMPLOYER_REFERENCE + "," +
        FIELD_COMMENT + "," +
        FIELD_ACTIONED + "," +
        FIELD_LAST_MODIFIED + "," +
        FIELD_UPDATED_SINCE_MARKER + "," +
        FIELD_START_STOP_DATE + "," +
        FIELD_CORRELATION_ID + "," +
	FIELD_NINO_PROVIDED + "," +
	FIELD_NINO_TO_USE;

    public static String FIELDS_NOTICE_DATA =
        FIELD_PROFILE_ID_NOTICE_DATA + "," +
        FIELD_SEQUENCE_NUMBER_NOTICE_DATA + "," +
        FIELD_NOTICE_TYPE_NOTICE_DATA + "," +
        FIELD_XML_DATA;

    /**
     * Adds the XML column as the 21st and last column, which the ResultSet constructor reads last.
     */
    public static final String FIELDS =
            FIELDS_NOTICE + "," + FIELD_XML_DATA;

    /**
     * Joins the two tables on all three key columns. The text ends inside the WHERE clause, so
     * everything appended after it must begin with " AND ".
     */
    public static final String COMMON_TABLE_NAME_FIRST_WHERE =
            TABLE_NAME_NOTICE + "," +
            TABLE_NAME_NOTICE_DATA + " WHERE " +
            FIELD_PROFILE_ID + " = " + FIELD_PROFILE_ID_NOTICE_DATA +
            " AND " + FIELD_SEQUENCE_NUMBER + " = " + FIELD_SEQUENCE_NUMBER_NOTICE_DATA +
            " AND " + FIELD_NOTICE_TYPE + " = " + FIELD_NOTICE_TYPE_NOTICE_DATA;

    public static final String SELECT =
            "SELECT " + FIELDS + " FROM " + COMMON_TABLE_NAME_FIRST_WHERE;

    public static final String INSERT_NOTICE = "INSERT INTO " +
            TABLE_NAME_NOTICE + "(" + FIELDS_NOTICE + ")" +
            " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    public static final String INSERT_NOTICE_DATA = "INSERT INTO " +
            TABLE_NAME_NOTICE_DATA + "(" + FIELDS_NOTICE_DATA + ")" +
            " VALUES (?,?,?,?)";

    /**
     * Only comment, actioned, last-modified and the marker flag are ever rewritten. The key
     * values, summary columns and XML stay as first inserted.
     */
    public static final String UPDATE = "UPDATE " + TABLE_NAME_NOTICE +
            " SET " + FIELD_COMMENT + " = ?, " +  FIELD_ACTIONED + " = ?, " + FIELD_LAST_MODIFIED + " = ?, " + 
            FIELD_UPDATED_SINCE_MARKER + " = ? WHERE " + FIELD_PROFILE_ID + " = ? AND " + FIELD_SEQUENCE_NUMBER +
            " = ? AND " + FIELD_NOTICE_TYPE + " = ?";

    public static final String SELECT_PROFILE = SELECT + " AND " + FIELD_PROFILE_ID + " = ?";
    /**
     * Uses <=, so the given tax year is included along with all earlier ones.
     */
    private static final String SELECT_PROFILE_BEFORE_TAX_YEAR = SELECT_PROFILE + " AND " + FIELD_TAX_YEAR_END + " <= ?";
    private static final String SELECT_PROFILE_SEQUENCE_NUMBER_NOTICE_TYPE = SELECT_PROFILE + " AND " + FIELD_SEQUENCE_NUMBER + " = ? AND " + FIELD_NOTICE_TYPE + " = ?";
    private static final String SELECT_PROFILE_ACTIONED = SELECT_PROFILE + " AND " + FIELD_ACTIONED + " = 1";
    private static final String SELECT_PROFILE_UNACTIONED = SELECT_PROFILE + " AND " + FIELD_ACTIONED + " = 0";
    private static final String SELECT_PROFILE_MODIFIED_SINCE_MARKER = SELECT_PROFILE + " AND " + FIELD_UPDATED_SINCE_MARKER + " = 1";
    public static final String SELECT_BY_KEY = SELECT + " AND " + FIELD_PROFILE_ID + " = ? AND " +
        FIELD_SEQUENCE_NUMBER + " = ? AND " + FIELD_NOTICE_TYPE + " = ?";

    /**
     * Uses the same join, so a notice that has a row in only one table is neither counted nor
     * returned by SELECT.
     */
    private static final String COUNT = "SELECT COUNT(*) FROM " + COMMON_TABLE_NAME_FIRST_WHERE;

    /**
     * The delete statements come in pairs, one per table, and the delete methods always run both.
     */
    private static final String DELETE_NOTICE = "DELETE FROM " + TABLE_NAME_NOTICE;
    private static final String DELETE_NOTICE_PROFILE = DELETE_NOTICE + " WHERE " + FIELD_PROFILE_ID + " = ?";
    private static final String DELETE_NOTICE_DATA = "DELETE FROM " + TABLE_NAME_NOTICE_DATA;
    private static final String DELETE_NOTICE_DATA_PROFILE = DELETE_NOTICE_DATA + " WHERE " + FIELD_PROFILE_ID_NOTICE_DATA + " = ?";
    private static final String DELETE_NOTICE_SINGLE =
            DELETE_NOTICE + " WHERE " + FIELD_PROFILE_ID + " = ? AND " + FIELD_SEQUENCE_NUMBER + " = ? AND " + FIELD_NOTICE_TYPE + " = ?";
    private static final String DELETE_NOTICE_DATA_SINGLE =
            DELETE_NOTICE_DATA + " WHERE " + FIELD_PROFILE_ID_NOTICE_DATA + " = ? AND " + 
            FIELD_SEQUENCE_NUMBER_NOTICE_DATA + " = ? AND " + FIELD_NOTICE_TYPE_NOTICE_DATA + " = ?";

    /**
     * Comparable wrapper giving the same ordering as employeeNameComparator: surname, then
     * forename, then title, all case-insensitive.
     */
    private static class EmployeeNameComparable implements Comparable<EmployeeNameComparable> {
        private Notice notice;

        public EmployeeNameComparable(Notice notice) {
            this.notice = notice;
        }

        public int compareTo(EmployeeNameComparable compareTo) {
            // Surnames that differ only in letter case compare equal, so the forename decides. A
            // tie on forename then falls to the title, which may need an XML reparse.
            int compare = this.notice.getSurname().compareToIgnoreCase(compareTo.notice.getSurname());
            if (compare == 0) {
                compare = this.notice.getForename().compareToIgnoreCase(compareTo.notice.getForename());
                if (compare == 0) {
                    compare = this.notice.getEmployeeTitle().compareToIgnoreCase(compareTo.notice.getEmployeeTitle());
                }
            }

            return compare;
        }
    }

    /**
     * These three values together form the key of both tables.
     */
    private long profileId;
    private long sequenceNumber;
    private String noticeType;

    private Date issueDate;

    private Date effectiveDate;

    /**
     * A whole tax year number. It is resolved in the XML constructor from TaxYearEnd, FirstTaxYear
     * or the issue date.
     */
    private int taxYearEnd;

    private String formType;

    private String nino;

    private String worksNumber;

    private String surname;

    private String forename;

    private String employerReference;

    /**
     * Starts empty rather than null, so a new notice inserts an empty comment.
     */
    private String comment = "";

    private boolean actioned = false;

    /**
     * Milliseconds since the epoch. It is overwritten with the current time whenever a loaded
     * notice is saved.
     */
    private long lastModified;
    /**
     * Forced to true by save on a loaded notice unless setUpdatedSinceMarker was called first.
     */
    private boolean updatedSinceMarker = false;
    private Date startStopDate;
    private String correlationId;
    private String noticeDetail;
    private String ninoProvided;
    private String ninoToUse;

    /**
     * The full notice XML text. Every lazy getter that needs a value not held in a column parses
     * this text again.
     */
    private String xmlData;
    private String planType;
    
    private EmployeeNameComparable employeeNameComparable;
    private String employeeTitle;
    /**
     * Snapshots of actioned and updatedSinceMarker taken when the row was loaded. save refreshes
     * them after a successful update so they track the stored state.
     */
    private boolean actionedOnLoad;
    private boolean updatedSinceMarkerOnLoad;
    /**
     * Caches filled on first use from the XML.
     */
    private String taxCode;
    private String taxRegime;
    private String employeeName;

    /**
     * Creates the wrapper once per notice and returns the same instance afterwards.
     */
    public EmployeeNameComparable getEmployeeNameComparable() {
        if (this.employeeNameComparable == null) {
            this.employeeNameComparable = new EmployeeNameComparable(this);
        }

        return this.employeeNameComparable;
    }

    public boolean isActionedOnLoad() {
        return this.actionedOnLoad;
    }

    /**
     * Chooses the branch in save: true makes it run UPDATE, false makes it insert rows into both
     * tables.
     */
    public void setLoadedFromDatabase(boolean loadedFromDatabase) {
        this.loadedFromDatabase = loadedFromDatabase;
    }

    private boolean loadedFromDatabase;
    public long getProfileId() {
        return this.profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public long getSequenceNumber() {
        return this.sequenceNumber;
    }

    public void setSequenceNumber(long sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public String getNoticeType() {
        return this.noticeType;
    }

    public void setNoticeType(String noticeType) {
        this.noticeType = noticeType;
    }

    public Date getIssueDate() {
        return this.issueDate;
    }

    public void setIssueDate(Date issueDate) {
        this.issueDate = issueDate;
    }

    public Date getEffectiveDate() {
        return this.effectiveDate;
    }

    public void setEffectiveDate(Date effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public int getTaxYearEnd() {
        return this.taxYearEnd;
    }

    public void setTaxYearEnd(int taxYearEnd) {
        this.taxYearEnd = taxYearEnd;
    }

    public String getFormType() {
        return this.formType;
    }

    public void setFormType(String formType) {
        this.formType = formType;
    }

    public String getNino() {
        return this.nino;
    }

    public void setNino(String nino) {
        this.nino = nino;
    }

    public String getWorksNumber() {
        return this.worksNumber;
    }

    public void setWorksNumber(String worksNumber) {
        this.worksNumber = worksNumber;
    }

    /**
     * Alias of the works number field. For RTI notices it holds the PayId text, and for GEN
     * notices the message type title.
     */
    public String getPayId() {
        return this.worksNumber;
    }

    public void setPayId(String worksNumber) {
        this.worksNumber = worksNumber;
    }

    public String getSurname() {
        return this.surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    public String getForename() {
        return this.forename;
    }

    public void setForename(String forename) {
        this.forename = forename;
    }

    public String getEmployerReference() {
        return this.employerReference;
    }

    public void setEmployerReference(String employerReference) {
        this.employerReference = employerReference;
    }

    /**
     * Resolved through the per-profile AgentEmployer lookup using the employer reference, not read
     * from the notice XML.
     */
    public String getEmployerName() {
        return AgentEmployer.getInstance(this.profileId).getEmployerName(this.employerReference);
    }

    public String getComment() {
        return this.comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setActioned(boolean actioned) {
        this.actioned = actioned;
    }

    public boolean isActioned() {
        return this.actioned;
    }

    public String getXmlData() {
        return this.xmlData;
    }

    public void setXmlData(String xmlData) {
        this.xmlData = xmlData;
    }

    /**
     * The title is not a stored column, so a notice read from the database reaches here with a
     * null title. setupEmployeeName then reparses the XML and also overwrites forename and surname
     * with the XML values. After that first call the title is the empty string rather than null
     * when absent, so the parse is not repeated.
     */
    public String getEmployeeTitle() {
        if (this.employeeTitle == null) {
            OMElement notice = getXMLDataOMElement();
            OMNamespace namespace = notice.getDefaultNamespace();
            if (namespace == null) {
                namespace = notice.getNamespace();
            }
            String xmlns = namespace.getNamespaceURI();

            setupEmployeeName(notice, xmlns);
        }
        return this.employeeTitle;
    }

    public void setEmployeeTitle(String employeeTitle) {
        this.employeeTitle = employeeTitle;
    }

    public long getLastModified() {
        return this.lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isUpdatedSinceMarker() {
        return this.updatedSinceMarker;
    }

    /**
     * Also sets doNotSetUpdatedSinceMark, which stays set. Every later save of this object then
     * keeps this explicit value instead of forcing the flag to true.
     */
    public void setUpdatedSinceMarker(boolean updatedSinceMarker) {
	this.updatedSinceMarker = updatedSinceMarker;
	doNotSetUpdatedSinceMark = true;
    }

    /**
     * Joins title, forename and surname with single spaces, skipping empty parts, and caches the
     * result. For example, title "" with forename "A" and surname "B" gives "A B", while title "T"
     * with forename "" and surname "B" gives "T B". The title is fetched first, so for a
     * database-loaded notice the XML reparse refreshes forename and surname before they are read.
     */
    public String getEmployeeName() {
        if (this.employeeName == null) {
            this.employeeName = this.getEmployeeTitle();
            String forename = this.getForename();
            String surname = this.getSurname();
            if (this.employeeName.isEmpty()) {
                this.employeeName = forename;
            } else if (!forename.isEmpty()) {
                this.employeeName += " " + forename;
            }

            if (this.employeeName.isEmpty()) {
                this.employeeName = surname;
            } else if (!surname.isEmpty()) {
                this.employeeName += " " + this.getSurname();
            }
        }

        return this.employeeName;
    }

    /**
     * Wraps any parse failure in the unchecked IllegalArgumentException, so the getters that call
     * this need no throws clause.
     */
    private static OMElement parseNotice(String xmlData) {
        try {
            return XMLUtil.createDocumentFromString(xmlData).getOMDocumentElement();
        } catch (Exception e) {
            throw new IllegalArgumentException("unable to parse the saved xml for notice", e);
        }
    }

    public Date getStartStopDate() {
        return this.startStopDate;
    }

    /**
     * profileId and noticeType come from the caller; every other value is read from the notice
     * element. A missing SequenceNumber makes Long.parseLong throw NumberFormatException, and an
     * IssueDate not in yyyy-MM-dd form throws ParseException. loadedFromDatabase stays false, so
     * the first save inserts.
     */
    public Notice(long profileId, String noticeType, OMElement notice) throws ParseException {
        this.profileId = profileId;
        this.noticeType = noticeType;
        // Child lookups use the root's default namespace when it declares one, otherwise the
        // namespace of the root element itself.
        OMNamespace namespace = notice.getDefaultNamespace();
        if (namespace == null) {
            System.out.println(noticeType + " no default namespace");
            namespace = notice.getNamespace();
        }
        final String xmlns = namespace.getNamespaceURI();
        this.sequenceNumber = Long.parseLong(notice.getAttributeValue(new QName(SEQUENCE_NUMBER)));

        // The parsed java.util.Date is converted to java.sql.Date so it can be bound directly as a
        // JDBC parameter.
        this.issueDate = new Date(
                sdf.get()
                        .parse(notice.getAttributeValue(new QName(ISSUE_DATE)))
                        .getTime());

        // The effective date is optional and stays null when the element is absent.
        OMElement effectiveDateElement = notice.getFirstChildWithName(
                new QName(xmlns, EFFECTIVE_DATE));
        if (effectiveDateElement != null) {
            String ed = effectiveDateElement.getText();
            if (ed != null) {
                this.effectiveDate = new Date(sdf.get().parse(ed).getTime());
            }
        }

        // Resolution order is TaxYearEnd, then FirstTaxYear, then the tax year derived from the
        // issue date. An empty attribute counts as absent.
        String tye = notice.getAttributeValue(new QName(TAX_YEAR_END));
        if (tye == null || tye.equals("")) {
            tye = notice.getAttributeValue(new QName(FIRST_TAX_YEAR));
            if (tye != null && !tye.equals("")) {
                this.taxYearEnd = Integer.parseInt(tye);
            } else {
                if (this.issueDate != null) {
                    this.taxYearEnd = TaxYear.convertDateToTaxYear(this.issueDate);
                }
            }
        } else {
            this.taxYearEnd = Integer.parseInt(tye);
        }

        // Falls back to the notice type, so formType is never null after construction, which the
        // GEN check below depends on.
        this.formType = notice.getAttributeValue(new QName(FORM_TYPE));
        if (this.formType == null) {
            this.formType = noticeType;
        }

        OMElement ninoElement = notice.getFirstChildWithName(
                new QName(xmlns, NINO));
        if (ninoElement != null) {
            this.nino = ninoElement.getText();
        }

        // RTI notices carry the payroll id in PayId; other notices use WorksNumber. Either way the
        // value goes to the works number column.
        OMElement worksNumberElement = notice.getFirstChildWithName(
                isRtiNotice()?
                        new QName(xmlns, PAYROLL_ID):
                            new QName(xmlns, WORKS_NUMBER));

        if (worksNumberElement != null) {
            this.worksNumber = worksNumberElement.getText();
        }

        setupEmployeeName(notice, xmlns);

        // A top-level EmployerRef wins. Otherwise the reference is taken from inside
        // EmployerDetails.
        OMElement employerReferenceElement = notice.getFirstChildWithName(
                new QName(xmlns, EMPLOYER_REF));
        if (employerReferenceElement != null) {
            this.employerReference = employerReferenceElement.getText();
        }
        if (this.employerReference == null) {
            setupEmployerDetails(notice, xmlns);
        }

        // The first element found among LoanStartDate, StopDate and LoanStopDate, in that order,
        // fills the single start/stop date column.
        OMElement dateElement = notice.getFirstChildWithName(
                new QName(xmlns, LOAN_START_DATE));

        if (dateElement == null) {
            dateElement = notice.getFirstChildWithName(
                new QName(xmlns, LOAN_STOP_DATE));
        }
	if (dateElement == null) {
            dateElement = notice.getFirstChildWithName(
                new QName(xmlns, LOAN_STOP_DATE2));
        }

        if (dateElement != null) {
            String sld = dateElement.getText();
            if (sld != null) {
                this.startStopDate = new Date(sdf.get().parse(sld).getTime());
            }
        }

        OMElement correlationIdElement = notice.getFirstChildWithName(
                new QName(xmlns, CORRELATION_ID));
        if (correlationIdElement != null) {
            this.correlationId = XMLUtil.getElementText(correlationIdElement);
        }

        OMElement ninoProvidedElement = notice.getFirstChildWithName(
                new QName(xmlns, NINO_PROVIDED));
        if (ninoProvidedElement != null) {
            this.ninoProvided = XMLUtil.getElementText(ninoProvidedElement);
        }
        OMElement ninoToUseElement = notice.getFirstChildWithName(
                new QName(xmlns, NINO_TO_USE));
        if (ninoToUseElement != null) {
            this.ninoToUse = XMLUtil.getElementText(ninoToUseElement);
        }

        // For GEN notices the message type title replaces any works number found earlier. This is
        // the value that search results and the works number column show for them.
        if (this.formType.equals("GEN")) {
            OMElement messageTypeElement = notice.getFirstChildWithName(
                    new QName(xmlns, MESSAGE_TYPE_TITLE));
            if (messageTypeElement != null) {
                this.worksNumber = XMLUtil.getElementText(messageTypeElement);
            }
        }

        // Serialises the whole root element with its children. This is the text stored in
        // notice_data and reparsed by the lazy getters.
        this.xmlData = notice.toString();
    }

    private boolean isRtiNotice() {
        // Literal first so a null notice type gives false. The match is case-sensitive.
        return "RTI".equals(this.noticeType);
    }

    /**
     * Assumes both the EmployerDetails element and its EmployerRef child exist, since neither
     * lookup result is checked.
     */
    private void setupEmployerDetails(OMElement notice, final String xmlns) {
        OMElement employerDetails = notice.getFirstChildWithName(
                new QName(xmlns, EMPLOYER_DETAILS));
        this.employerReference =
            employerDetails.getFirstChildWithName(new QName(xmlns, EMPLOYER_REF)).getText();
    }

    /**
     * Resets all three name fields to "" first, so they are never null afterwards, even when there
     * is no Name element. Repeated forename elements are joined with single spaces, and RTI
     * initials are appended after them. For example, forenames "A" and "B" with initials "C" give
     * "A B C" once the leading space is trimmed.
     */
    private void setupEmployeeName(OMElement notice, final String xmlns) {
        this.forename = "";
        this.surname = "";
        this.employeeTitle = "";
        OMElement name = notice.getFirstChildWithName(new QName(xmlns, NAME));
        if (name != null) {
            Iterator<OMElement> forenames = name.getChildrenWithName(
                    isRtiNotice()?
                            new QName(xmlns, RTI_FORENAME) :
                            new QName(xmlns, FORENAME));
            while (forenames != null && forenames.hasNext()) {
                this.forename += " " + forenames.next().getText().trim();
            }
            if (isRtiNotice()) {
                OMElement initialsElement = name.getFirstChildWithName(new QName(xmlns, RTI_INITIALS));
                if (initialsElement != null) {
                    this.forename += " " + initialsElement.getText().trim();
                }
            }
            this.forename = this.forename.trim();
            OMElement surnameElement = name.getFirstChildWithName(
                    isRtiNotice()?
                            new QName(xmlns, RTI_SURNAME) :
                            new QName(xmlns, SURNAME));
            if (surnameElement != null) {
                this.surname = surnameElement.getText().trim();
            }
            OMElement titleElement = name.getFirstChildWithName(
                    isRtiNotice()?
                            new QName(xmlns, RTI_TITLE) :
                            new QName(xmlns, TITLE));
            if (titleElement != null) {
                this.employeeTitle = titleElement.getText().trim();
            }
        }
    }

    /**
     * A new notice inserts one row into each table. A loaded notice only updates the mutable
     * columns and then notifies the per-profile Count. loadedFromDatabase is not changed here, so
     * the branch a later save takes depends on setLoadedFromDatabase.
     */
    public void save(Connection connection) throws SQLException {
        if (!this.loadedFromDatabase) {
            // Values are listed in FIELDS_NOTICE order, one per placeholder.
            Database.executeUpdate(INSERT_NOTICE, new Object[] {
                    this.getProfileId(),
                    this.getSequenceNumber(),
                    this.getNoticeType(),
                    this.getIssueDate(),
                    this.getEffectiveDate(),
                    this.getTaxYearEnd(),
                    this.getFormType(),
                    this.getNino(),
                    this.getWorksNumber(),
                    this.getSurname(),
                    this.getForename(),
                    this.getEmployerReference(),
                    this.getComment(),
                    this.isActioned(),
                    this.lastModified,
                    this.updatedSinceMarker,
                    this.startStopDate,
                    this.getCorrelationId(),
                    this.getNinoProvided(),
                    this.getNinoToUse()
            }, connection);

            Database.executeUpdate(INSERT_NOTICE_DATA, new Object[] {
                    this.getProfileId(),
                    this.getSequenceNumber(),
                    this.getNoticeType(),
                    this.getXmlData()
            }, connection);
        } else {
	    // Any save of a loaded notice counts as a change since the marker, unless the flag was set
	    // explicitly through setUpdatedSinceMarker.
	    if (!doNotSetUpdatedSinceMark) {
		// capture this change
		this.updatedSinceMarker = true;
	    }
            // timestamp the change
            this.setLastModified(new java.util.Date().getTime());


            // The four SET values come first, then the three key parts, matching the placeholder
            // order in UPDATE.
            Database.executeUpdate(UPDATE, new Object[] {
                this.comment,
                this.actioned,
                this.lastModified,
                this.updatedSinceMarker,
                this.profileId,
                this.sequenceNumber,
                this.noticeType
            }, connection);

            // Fired only after the row is written, so the listener sees the saved comment,
            // actioned and marker values.
            Count.getInstance(this.profileId).fireUpdateEvent(this);
            if (this.actionedOnLoad != this.actioned) {
                this.actionedOnLoad = this.actioned;
            }
            if (this.updatedSinceMarkerOnLoad != this.updatedSinceMarker) {
                this.updatedSinceMarkerOnLoad = this.updatedSinceMarker;
            }
        }
    }

    /**
     * Reads the 21 columns positionally in FIELDS order, so a query feeding this must select
     * exactly FIELDS, as every SELECT constant here does. Title, tax code and plan type are not
     * columns and are filled later from the XML on demand.
     */
    public Notice(ResultSet resultSet) throws SQLException {
        int i = 1;

        this.profileId = resultSet.getInt(i++);
        this.sequenceNumber = resultSet.getLong(i++);
        this.noticeType = resultSet.getString(i++);
        this.issueDate = resultSet.getDate(i++);
        this.effectiveDate = resultSet.getDate(i++);
        this.taxYearEnd = resultSet.getInt(i++);

        this.formType = resultSet.getString(i++);
        this.nino = resultSet.getString(i++);
        this.worksNumber = resultSet.getString(i++);
        this.surname = resultSet.getString(i++);
        this.forename = resultSet.getString(i++);
        this.employerReference = resultSet.getString(i++);

        this.comment = resultSet.getString(i++);
        this.actioned = resultSet.getBoolean(i++);
        this.lastModified = resultSet.getLong(i++);
        this.updatedSinceMarker = resultSet.getBoolean(i++);
        this.startStopDate = resultSet.getDate(i++);
        this.correlationId = resultSet.getString(i++);
        this.ninoProvided = resultSet.getString(i++);
        this.ninoToUse = resultSet.getString(i++);

        this.xmlData = resultSet.getString(i++);

        // Records the loaded state and marks the object as loaded, so save runs UPDATE rather than
        // inserting a duplicate key.
        this.actionedOnLoad = this.actioned;
        this.updatedSinceMarkerOnLoad = this.updatedSinceMarker;
        this.loadedFromDatabase = true;
    }

    public boolean isUpdatedSinceMarkerOnLoad() {
	return this.updatedSinceMarkerOnLoad;
    }

    /**
     * Same as the six-argument search with ascending issue-date order.
     */
    public static synchronized List<Notice> search(
            long profileId,
            NoticeCategory.NoticeSet noticeSet,
            Connection connection,
            List<ColumnValue> searchQuery) throws SQLException {
        return search(profileId, noticeSet, connection, searchQuery, true);
    }

    /**
     * Static synchronized, so every search and count call in the process runs under one class-wide
     * lock. generateWhereSQL fills valueList in the same order it appends placeholders, and the
     * values are then bound in that order.
     */
    public static synchronized List<Notice> search(
            long profileId,
            NoticeCategory.NoticeSet noticeSet,
            Connection connection,
            List<ColumnValue> searchQuery,
            boolean orderAsc) throws SQLException {

        List<Object> valueList = new ArrayList<Object>();

        return Database.loadObjects(Notice.class,
                Database.prepareStatement(SELECT + generateWhereSQL(profileId, noticeSet, searchQuery, valueList, true, orderAsc),
                        valueList.toArray(),
                        connection));

    }

    /**
     * Uses the same filter as search but without an ORDER BY clause.
     */
    public static synchronized long count(long profileId, NoticeCategory.NoticeSet noticeSet, Connection connection, List<ColumnValue> values) throws SQLException {
        List<Object> valueList = new ArrayList<Object>();

        return Database.loadLong(
                Database.prepareStatement(COUNT + generateWhereSQL(profileId, noticeSet, values, valueList),
                        valueList.toArray(),
                        connection));

    }

    private static String generateWhereSQL(long profileId, NoticeCategory.NoticeSet noticeSet, List<ColumnValue> values, List<Object> valueListToFill) {
        return generateWhereSQL(profileId, noticeSet, values, valueListToFill, false, false);
    }

    /**
     * Builds text such as " AND (notice.NoticeType = 'A' OR notice.NoticeType = 'B') AND
     * notice.ProfileId = 7", then appends one clause per ColumnValue, each resolved through the
     * upper-cased column map. Notice type names and the profile id are written into the SQL as
     * literals; only the ColumnValue values become bound parameters.
     */
    private static String generateWhereSQL(long profileId, NoticeCategory.NoticeSet noticeSet, List<ColumnValue> values, List<Object> valueListToFill, boolean orderByIssueDate, boolean orderAsc) {
        HashMap<String, String> fieldMap = getTableNameMap();

        StringBuffer generatedSQL = new StringBuffer();
        StringBuffer noticeFilter = new StringBuffer();

        for (NoticeCategory.NoticeType noticeType : noticeSet.getNoticeTypes()) {
            String noticeTypeSql = FIELD_NOTICE_TYPE + " = " + " '" + noticeType.getName() + "'";
            if (noticeFilter.length() == 0) {
                noticeFilter.append(("(" + noticeTypeSql));
            } else {
                noticeFilter.append((" OR " + noticeTypeSql));
            }
        }
        noticeFilter.append((") AND " + FIELD_PROFILE_ID + " = " + profileId));
        
        // The RTI set excludes GEN form types and the RTIGEN set contains only them, so the two
        // sets split RTI notices between them by form type.
        if (noticeSet.getName().equals("RTI")) {
        	noticeFilter.append(" AND "+FIELD_FORM_TYPE + " <> " + "'GEN'");
        }
        if (noticeSet.getName().equals("RTIGEN")) {
        	noticeFilter.append(" AND "+FIELD_FORM_TYPE + " = " + "'GEN'");
        }
        
        generatedSQL.append(" AND " + noticeFilter.toString());
        for (ColumnValue value : values) {
            generatedSQL.append(value.toSQLString(fieldMap, valueListToFill, "AND", true));
        }
        
        // With orderAsc false this gives " ORDER BY notice.IssueDate DESC, notice.SequenceNumber".
        // Ascending relies on the default order. Sequence number always breaks ties in ascending
        // order.
        return generatedSQL.toString() +
        ((orderByIssueDate) ? (" ORDER BY " + FIELD_ISSUE_DATE + " " + ((!orderAsc)?"DESC":"") + ", " + FIELD_SEQUENCE_NUMBER):"");
    }

    private static HashMap<String, String> tableNameMap;
    /**
     * Reflects over the static FIELD_ constants and keeps those whose table prefix is notice,
     * keyed by the upper-cased column name, so "EMPLOYERREFERENCE" maps to
     * "notice.EmployerReference". The map is built on first use and reused afterwards. Any
     * reflection failure is rethrown as ConfigurationSetupException.
     */
    private static HashMap<String, String> getTableNameMap() {
        try {
            if (tableNameMap == null) {
                tableNameMap = new HashMap<String, String>();

                String tableName = TABLE_NAME_NOTICE;
                for (Field field : Notice.class.getDeclaredFields()) {
                    if (field.getName().startsWith("FIELD_")) {
                        String[] sqlString = field.get(null).toString().split("\\.");
                        if (sqlString[0].equals(tableName)) {
                            tableNameMap.put(sqlString[1].toUpperCase(), field.get(null).toString());
                        }
                    }
                }
            }

            return tableNameMap;
        } catch (Exception e) {
            throw new ConfigurationSetupException(e);
        }
    }

    /**
     * Shared by all instances and guarded by synchronizing on the map itself in getBeanProperty.
     */
    private static HashMap<String, BeanProperty<Notice>> propertyMap = new HashMap<String, BeanProperty<Notice>>();

    /**
     * Per-notice cache of the parsed XML, keyed by pseudo-XPath. It is built on first use by
     * getPropertyValue.
     */
    private HashMap<String, Object> xmlPropertyValueMap = null;
    /**
     * Element names of the export and import envelope.
     */
    public static final String NOTICE = "Notice";
    public static final String PROFILE_KEY = "ProfileKey";
    private static final String DPSDATA = "DPSData";
    private static final String ACTIONED = "Actioned";
    private static final String COMMENT = "Comment";
    private static final String NOTICE_TYPE = "NoticeType";
    private static final String LAST_MODIFIED = "LastModified";

    synchronized public Object getPropertyValue(String property) {
	BeanProperty<Notice> beanProperty = getBeanProperty(property);
	if (beanProperty != null) {
	    return beanProperty.read(this);
	} else {
	    if (xmlPropertyValueMap == null) {
		xmlPropertyValueMap = XMLUtil.convertXMLToHashMapPseudoXPathKeys(this.getXMLDataOMElement());
	    }
	    return convertXMLElementOrAttributeToReturnableProperty(property, xmlPropertyValueMap.get(property));
	}
    }

    /**
     * Drops the cached XML map so the next getPropertyValue reparses. setXmlData does not do this
     * itself, so call this after replacing the XML.
     */
    public void clearXMLPropertyHashMap() {
        if (this.xmlPropertyValueMap != null) {
            this.xmlPropertyValueMap.clear();
        }
        xmlPropertyValueMap = null;
    }

    /**
     * Reads the text of CodingUpdate/TaxCode and its TaxRegime attribute once and caches both.
     * When no tax code is found the cache stays null, so every call parses the XML again. With
     * prefixing, regime "X" and code "100" give "X100"; if either is missing, the bare code is
     * returned.
     */
    private String getTaxCodeImpl(boolean prefixed) {
        if (this.taxCode == null) {
            OMElement notice = getXMLDataOMElement();
            OMNamespace namespace = notice.getDefaultNamespace();
            if (namespace == null) {
                namespace = notice.getNamespace();
            }
            String xmlns = namespace.getNamespaceURI();
            OMElement codingUpdate = notice.getFirstChildWithName(new QName(xmlns, "CodingUpdate"));
            if (codingUpdate != null) {
                OMElement taxCode = codingUpdate.getFirstChildWithName(new QName(xmlns, "TaxCode"));
                if (taxCode != null) {
                    this.taxCode = XMLUtil.getElementText(taxCode);
                    String prefix = taxCode.getAttributeValue(new QName("TaxRegime"));
                    if (prefix != null) {
                        this.taxRegime = prefix;
                    }
                }
            }
        }

        if (prefixed && this.taxCode != null && this.taxRegime != null) {
            return this.taxRegime+this.taxCode;
        } else {
            return this.taxCode;
        }
    }

    public String getTaxCode() {
        return getTaxCodeImpl(false);
    }

    /**
     * Calls getTaxCode only for its side effect of filling taxRegime.
     */
    public String getTaxRegime() {
        this.getTaxCode();
        return this.taxRegime;
    }

    /**
     * Cached after the first non-null read. The value is null when there is no PlanType element,
     * in which case every call reparses.
     */
    public String getPlanType() {
        if (this.planType == null) {
            OMElement notice = getXMLDataOMElement();
            OMNamespace namespace = notice.getDefaultNamespace();
            if (namespace == null) {
                namespace = notice.getNamespace();
            }
            String xmlns = namespace.getNamespaceURI();
            OMElement planType = notice.getFirstChildWithName(new QName(xmlns, "PlanType"));
            if (planType != null) {
                this.planType = XMLUtil.getElementText(planType);
            }
        }

        return this.planType;
    }

    /**
     * Appends " W1/M1" when the Week1Month1Indicator attribute converts to "X". For example,
     * prefixed code "X100" becomes "X100 W1/M1".
     */
    public String getTaxCodeDisplay() {
        String taxCode = getTaxCodeImpl(true);
        String w1m1Indicator = Converter.convertObjectToString(getPropertyValue("CodingUpdate/TaxCode/@Week1Month1Indicator"), Converter.Mode.NOTICE_DISPLAY);
        if (w1m1Indicator != null && w1m1Indicator.equals("X")) {
            taxCode += " W1/M1";
        }

        return taxCode;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setNinoProvided (String ninoProvided) {
        this.ninoProvided = ninoProvided;
    }

    public String getNinoProvided() {
        return this.ninoProvided;
    }

    public void setNinoToUse(String ninoToUse) {
        this.ninoToUse = ninoToUse;
    }

    public String getNinoToUse() {
        return this.ninoToUse;
    }

    /**
     * A processor registered for the property takes over text extraction. Without one, an element
     * or attribute yields its text, a list of elements yields their texts joined by single spaces,
     * and any other value, including null, is returned unchanged.
     */
    private Object convertXMLElementOrAttributeToReturnableProperty(String property, Object object) {
        ElementProcessor elementProcessor = NoticeCategory.getInstance().getElementProcessor(property);
        if (object instanceof OMElement) {
            if (elementProcessor != null) {
                return elementProcessor.getElementText(property, (OMElement) object);
            } else {
                return XMLUtil.getElementText((OMElement) object);
            }
        } else if (object instanceof OMAttribute) {
            if (elementProcessor != null) {
                return elementProcessor.getElementText(property, (OMAttribute) object);
            } else {
                return XMLUtil.getElementText((OMAttribute) object);
            }
        } else if (object instanceof List) {
            if (elementProcessor != null) {
                return elementProcessor.getElementText(property, (List) object);
            } else {
                List<OMElement> omElementList = (List<OMElement>) object;
                String returnProperty = null;
                for (OMElement element : omElementList) {
                    if (returnProperty == null) {
                        returnProperty = XMLUtil.getElementText(element);
                    } else {
                        returnProperty += " " + XMLUtil.getElementText(element);
                    }
                }

                return returnProperty;
            }
        } else {
            return object;
        }
    }

    /**
     * Creates and caches one BeanProperty per name. A name that fails with IllegalAccessError
     * yields null and is not cached, so it is tried again on the next call.
     */
    private static BeanProperty<Notice> getBeanProperty(String property) {
        synchronized (propertyMap) {
        BeanProperty<Notice> beanProperty = propertyMap.get(property);
        try {
            if (beanProperty == null) {
                beanProperty = BeanProperty.newInstance(Notice.class, property);
                propertyMap.put(property, beanProperty);
            }
        } catch (IllegalAccessError e) {
            beanProperty = null;
        }
        return beanProperty;
        }
    }

    /**
     * Gives null for names that are not bean properties of Notice.
     */
    public static Class<?> getClassOfProperty(String property) {
        BeanProperty<Notice> beanProperty = getBeanProperty(property);
        return (beanProperty!=null)?beanProperty.getPropertyType():null;
    }

    /**
     * Parses a fresh tree on every call, so changes made to the returned element never reach
     * xmlData.
     */
    public OMElement getXMLDataOMElement() {
        return parseNotice(getXmlData());
    }

    public static double xmlExportImportFormatVersion = 1.3;

    /**
     * Wraps the notice in an unqualified Notice element holding its type, the parsed notice XML
     * under DPSData, actioned as "true" or "false", the comment and lastModified in milliseconds.
     * Key values and summary columns are not written, because import derives them again from the
     * DPSData content.
     */
    public static OMElement convertNoticeToExportXML(Notice notice) {
        OMFactory omFactory = OMAbstractFactory.getOMFactory();
        OMElement noticeNode = omFactory.createOMElement(new QName(NOTICE), null);

        OMElement noticeType = omFactory.createOMElement(new QName(NOTICE_TYPE), noticeNode);
        noticeType.setText(notice.getNoticeType());

        OMElement dpsData = omFactory.createOMElement(new QName(DPSDATA), noticeNode);
        dpsData.addChild(notice.getXMLDataOMElement());

        OMElement actioned = omFactory.createOMElement(new QName(ACTIONED), noticeNode);
        actioned.setText(Boolean.valueOf(notice.isActioned()).toString());

        OMElement comment = omFactory.createOMElement(new QName(COMMENT), noticeNode);
        comment.setText(notice.getComment());

        OMElement lastModified = omFactory.createOMElement(new QName(LAST_MODIFIED), noticeNode);
        lastModified.setText(new Long(notice.getLastModified()).toString());

        return noticeNode;
    }

    /**
     * Scans the envelope's children by local name; if a name repeats, the last occurrence wins.
     * The notice is rebuilt through the XML constructor under the target profile's id, then its
     * user-set values are applied. It is not saved here, and since it is not marked as loaded,
     * save will insert it. A date ParseException is rethrown as NoticeImportException.
     */
    public static Notice convertImportXMLToNotice(Profile profile, OMElement noticeNode) throws
            NoticeImportException, NoticeXMLVersionException {

        OMElement dpsData = null;
        Boolean actioned = null;
        String comment = null;
        String noticeType = null;
        String profileKey = null;
        Long lastModified = null;

        Iterator<OMElement> i = noticeNode.getChildElements();
        while (i.hasNext()) {
            OMElement elementToParse = i.next();
            if (elementToParse.getLocalName().equals(NOTICE_TYPE)) {
                noticeType = XMLUtil.getElementText(elementToParse);
            }
            if (elementToParse.getLocalName().equals(PROFILE_KEY)) {
                profileKey = XMLUtil.getElementText(elementToParse);
            }
            if (elementToParse.getLocalName().equals(DPSDATA)) {
                dpsData = elementToParse.getFirstElement();
            }
            if (elementToParse.getLocalName().equals(ACTIONED)) {
                actioned = Boolean.parseBoolean(XMLUtil.getElementText(elementToParse));
            }
            if (elementToParse.getLocalName().equals(COMMENT)) {
                comment = XMLUtil.getElementText(elementToParse);
            }
            if (elementToParse.getLocalName().equals(LAST_MODIFIED)) {
                lastModified = Long.parseLong(XMLUtil.getElementText(elementToParse));
            }
        }

        try {
            Notice notice = new Notice(profile.getProfileId().longValue(), noticeType, dpsData);
            notice.setLastModified(lastModified);
            notice.setActioned(actioned);
            notice.setComment(comment);

            return notice;
        } catch (ParseException e) {
            throw new NoticeImportException(e);
        }
    }

    public static List<Notice> findAll(long currentProfileId, Connection connection) throws SQLException {
        return Database.loadObjects(Notice.class,
                Database.prepareStatement(SELECT_PROFILE, new Object[] {currentProfileId}, connection));
    }

    public static List<Notice> findAllUnactioned(long currentProfileId, Connection connection) throws SQLException {
        return Database.loadObjects(Notice.class,
                Database.prepareStatement(SELECT_PROFILE_UNACTIONED, new Object[] {currentProfileId}, connection));
    }

    /**
     * Deletes the same key from both tables, so no orphan row is left in either.
     */
    public static void deleteNotice(long profileId, long sequenceNumber, String noticeType, Connection connection) throws SQLException {
        Database.executeUpdate(DELETE_NOTICE_SINGLE, new Object[] {profileId, sequenceNumber, noticeType}, connection);
        Database.executeUpdate(DELETE_NOTICE_DATA_SINGLE, new Object[] {profileId, sequenceNumber, noticeType}, connection);
    }

    /**
     * Removes every notice of one profile from both tables.
     */
    public static void deleteProfileNotices(long profileId, Connection connection) throws SQLException {
        Database.executeUpdate(DELETE_NOTICE_PROFILE, new Object[] {profileId}, connection);
        Database.executeUpdate(DELETE_NOTICE_DATA_PROFILE, new Object[] {profileId}, connection);
    }

    /**
     * Returns the first matching notice, or null when none matches. The full key should match at
     * most one row.
     */
    public static Notice findBySequenceNumberNoticeType(long currentProfileId, long sequenceNumber, String noticeType, Connection connection) throws SQLException {
        List<Notice> noticeList = Database.loadObjects(Notice.class,
                Database.prepareStatement(SELECT_PROFILE_SEQUENCE_NUMBER_NOTICE_TYPE, new Object[] {currentProfileId, sequenceNumber, noticeType}, connection));
        if (noticeList.size() > 0) {
            return noticeList.get(0);
        } else {
            return null;
        }
    }

    public static List<Notice> findAllActioned(long currentProfileId, Connection connection) throws SQLException {
        return Database.loadObjects(Notice.class,
                Database.prepareStatement(SELECT_PROFILE_ACTIONED, new Object[] {currentProfileId}, connection));
    }

    /**
     * Runs the standard search over the EMPLOYER notice set, filtered on EmployerReference and
     * ordered newest issue date first.
     */
    public static List<Notice> findEmployerNoticesWithProfileAndEmployer(long profileId, String employerRef, 
									 Connection connection) throws SQLException {
	List<ColumnValue> columnValueList = new ArrayList<ColumnValue>();
	columnValueList.add(new ColumnValue("EmployerReference", employerRef));

	return Notice.search(profileId, NoticeCategory.getInstance().getNoticeSet(NoticeCategory.NoticeSetName.EMPLOYER.getName()),
			     connection, columnValueList, false);
    }

    public static List<Notice> findAllModifiedSinceMarker(long currentProfileId, Connection connection) throws SQLException {
        return Database.loadObjects(Notice.class,
                Database.prepareStatement(SELECT_PROFILE_MODIFIED_SINCE_MARKER, new Object[] {currentProfileId}, connection));
    }

    /**
     * Orders by surname, then forename, then title, all case-insensitive, the same as
     * EmployeeNameComparable.
     */
    public static Comparator<Notice> employeeNameComparator = new Comparator<Notice>() {
        public int compare(Notice notice1, Notice notice2) {
            int compare = notice1.getSurname().compareToIgnoreCase(notice2.getSurname());
            if (compare == 0) {
                compare = notice1.getForename().compareToIgnoreCase(notice2.getForename());
                if (compare == 0) {
                    compare = notice1.getEmployeeTitle().compareToIgnoreCase(notice2.getEmployeeTitle());
                }
            }

            return compare;
        }
    };

    /**
     * Set only by setUpdatedSinceMarker and never cleared.
     */
    private boolean doNotSetUpdatedSinceMark;

    /**
     * Empties both tables for every profile.
     */
    public static void deleteAllNotices(Connection connection) throws SQLException {
        Database.executeUpdate(DELETE_NOTICE, null, connection);
        Database.executeUpdate(DELETE_NOTICE_DATA, null, connection);
    }

    /**
     * Includes notices whose tax year end equals archiveTaxYear, because
     * SELECT_PROFILE_BEFORE_TAX_YEAR compares with <=.
     */
    public static List<Notice> findAllBeforeTaxYear(long profileId, int archiveTaxYear, Connection connection) throws SQLException {
        return Database.loadObjects(Notice.class,
                Database.prepareStatement(SELECT_PROFILE_BEFORE_TAX_YEAR,
                        new Object[] {profileId, archiveTaxYear}, connection));
    }

    /**
     * Reads EmployerDetails/Name and throws MissingEmployerDetailsElementException when
     * EmployerDetails is absent. Only for a P35 form type with a blank name does it try the Name
     * inside the nested AgentDetails element. A Name child is assumed to exist wherever it is
     * looked up.
     */
    public static String getEmployerNameFromElement(OMElement element) throws MissingEmployerDetailsElementException {
        String employerName = null;

        OMNamespace namespace = element.getDefaultNamespace();
        if (namespace == null) {
            namespace = element.getNamespace();
        }
        final String xmlns = namespace.getNamespaceURI();

        OMElement employerDetailsElement = element.getFirstChildWithName(new QName(xmlns, EMPLOYER_DETAILS));
        if (employerDetailsElement != null) {
            employerName = employerDetailsElement.getFirstChildWithName(new QName(xmlns, NAME)).getText();
            if ((employerName == null || employerName.trim().equals("")) &&
                "P35".equals(element.getAttributeValue(new QName(FORM_TYPE)))) {

                // fall back to the name held in the agent details
                OMElement agentDetailsElement = employerDetailsElement.getFirstChildWithName(new QName(xmlns, AGENT_DETAILS));
                if (agentDetailsElement != null) {
                    employerName = agentDetailsElement.getFirstChildWithName(new QName(xmlns, NAME)).getText();
                }
                if (employerName != null) {
                    logger.info("Rogue P35: employer name: \"" +
                                employerName + "\" found in Agent details.");
                }
            }
        } else {
            throw new MissingEmployerDetailsElementException();
        }

        // A name that is still null comes back as the empty string; any other name is trimmed.
        return (employerName==null)?"":employerName.trim();
    }

}
