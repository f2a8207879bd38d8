/*
 * JUnit 3 tests for Notice: parsing example notice XML files into Notice objects, reading their
 * properties, and running search and count queries against the database. setUp runs the
 * NoticeFixture for this test before each method. createNoticeObject is the shared helper that
 * builds a Notice from a file and, unless told to return at once, prints key fields to the
 * console. The search and count tests open their own connection and close it in finally.
 */
package uk.co.privevel.pdv.model;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import junit.framework.TestCase;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;

import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.util.XMLUtil;

public class NoticeTest extends TestCase {
	public NoticeTest(String name){
		super(name);
	}
	protected void setUp() throws Exception {
		super.setUp();
		uk.co.privevel.pdv.NoticeFixture.live("NoticeTest");
	}

	protected void tearDown() throws Exception {
		super.tearDown();
	}


	public void testNotice() throws ParseException {
		createNoticeObject("bin/p6-example.xml", "P6", false);
		createNoticeObject("bin/sl1-example.xml", "SL1", false);
		Notice not = createNoticeObject("bin/AR6-example.xml", "AR6", true);
		assertEquals("77 Broadway, Ashton, Darlington, DL5 8NV", not.getPropertyValue("EmployerDetails/Address").toString());
		assertEquals("15 Oxford Street, Castle Meadows, Hinchcliffe, Durham, D6 4TW", not.getPropertyValue("EmployerDetails/AgentDetails/Address").toString());
		assertEquals("Income Tax PAYE and National Insurance Contributions", not.getPropertyValue("EmployerDetails/LiabilityType"));
	}
	
	/**
	 * Reads the file into an Axiom element tree via StAX and wraps it in a Notice for the current
	 * profile, stamping lastModified with the current time. With returnAfterCreate true it returns
	 * straight after that. Otherwise it also prints the notice, several header values and the
	 * name, then runs the XML-to-map conversion, whose result is discarded.
	 */
	Notice createNoticeObject(final String fileName, final String noticeType, final boolean returnAfterCreate) throws ParseException
	{
        File inputFile = new File(fileName);
        FileInputStream newFis = null;
		try {
			// A missing file only prints a stack trace here, leaving newFis null for the reader
			// created next.
			newFis = new FileInputStream(inputFile);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		XMLInputFactory xif = XMLInputFactory.newInstance();
		XMLStreamReader reader = null;
		try {
			reader = xif.createXMLStreamReader(newFis);
		} catch (XMLStreamException e) {
			e.printStackTrace();
		}
		StAXOMBuilder stax = new StAXOMBuilder(reader);
		OMElement documentElement = stax.getDocumentElement();

		Notice not = new Notice(ProfileManager.getInstance().getCurrentProfileId(), noticeType, documentElement);
		
		not.setLastModified(new Date().getTime());

		if (returnAfterCreate){
			return not;
		}
		
		System.out.println(not.toString());

		// Child elements below are looked up in the document's default namespace, so the example
		// files are expected to declare one.
		OMNamespace defaultNameSpace = documentElement.getDefaultNamespace();
		String xmlns = defaultNameSpace.getNamespaceURI();

		// Top Level
		// Sequence Number
		OMAttribute attribute = documentElement.getAttribute(new QName("SequenceNumber"));
		// SequenceNumber and IssueDate are read without a null check, so any file run through here
		// needs both attributes, while FormType and EffectiveDate may be absent.
		System.out.println("Seq No = "+attribute.getAttributeValue());
		attribute = documentElement.getAttribute(new QName("IssueDate"));
		System.out.println("Issue Date = "+attribute.getAttributeValue());
		attribute = documentElement.getAttribute(new QName("FormType"));
		if (attribute != null){
			System.out.println("Form Type = "+attribute.getAttributeValue());
		}
		
		OMElement element = documentElement.getFirstChildWithName(new QName(xmlns, "EffectiveDate"));
		if (element != null) {
			System.out.println("Effective Date = "+element.getText());
		}
		
		element = documentElement.getFirstChildWithName(new QName(xmlns, "Name"));
		// The Name element and its Title, Forename and Surname children must all exist or this
		// line throws.
		System.out.println(element.getFirstChildWithName(new QName(xmlns, "Title")).getText()+" "+
				element.getFirstChildWithName(new QName(xmlns, "Forename")).getText()+" "+
				element.getFirstChildWithName(new QName(xmlns, "Surname")).getText());
		
		System.out.println("parse output");
		XMLUtil.convertXMLToHashMapPseudoXPathKeys(not.getXMLDataOMElement());
		System.out.println("parse end");
		
		return not;
	}

	public void testSearch() throws SQLException {
		Connection conn = null;
		try {
			conn = Database.instance().getConnection();
			List<ColumnValue> parameterValues = new ArrayList<ColumnValue>();
			
			// The two-argument ColumnValue keeps the default = operator, so both are equality
			// filters.
			parameterValues.add(new ColumnValue("noticeType", "P6"));
			parameterValues.add(new ColumnValue("employerReference", "123/AN64312"));
	
			List<Notice> notices = Notice.search(ProfileManager.getInstance().getCurrentProfileId(), NoticeCategory.getInstance().getNoticeSet("Tax"), conn, parameterValues);
			// Asserting on get(0) assumes the database already holds a matching P6 notice; an
			// empty result list would throw rather than fail the assertion.
			assertEquals("123/AN64312", notices.get(0).getEmployerReference());
			assertEquals("P6", notices.get(0).getNoticeType());
			
			// The list is cleared and reused, so the second search filters on formType alone,
			// against the Employer notice set.
			parameterValues.clear();
			
			parameterValues.add(new ColumnValue("formType", "AR2n"));
			notices = Notice.search(ProfileManager.getInstance().getCurrentProfileId(), NoticeCategory.getInstance().getNoticeSet("Employer"), conn, parameterValues);
			assertEquals("AR2n", notices.get(0).getFormType());
			
			
		} finally {
			Database.closeConnection(conn);
		}
	}

	public void testCount() throws SQLException {
		Connection conn = null;
		try {
			conn = Database.instance().getConnection();
			List<ColumnValue> parameterValues = new ArrayList<ColumnValue>();
			
			parameterValues.add(new ColumnValue("noticeType", "P6"));
			parameterValues.add(new ColumnValue("employerReference", "123/AN64312"));
	
			// Uses the same filters as the first search and only checks that at least one row
			// matches.
			assertTrue(Notice.count(ProfileManager.getInstance().getCurrentProfileId(), NoticeCategory.getInstance().getNoticeSet("Tax"), conn, parameterValues) > 0);
			
		} finally {
			Database.closeConnection(conn);
		}
	}
	
	public void testGetProperty() throws ParseException
	{
		Notice not = createNoticeObject("bin/p6-example.xml", "P6", false);
		Notice sl1not = createNoticeObject("bin/sl1-example.xml", "SL1", false);
		// Property values come back typed: dates as java.sql.Date, taxYearEnd as Integer and
		// sequenceNumber as Long. The expected values must use those types for equals to match.
		assertEquals("2005-09-08", ((java.sql.Date) not.getPropertyValue("issueDate")).toString());
		assertEquals(Integer.valueOf(2006), not.getPropertyValue("taxYearEnd"));
		assertEquals(Long.valueOf(950), not.getPropertyValue("sequenceNumber"));
		assertEquals("P6", not.getPropertyValue("formType"));
		assertEquals("123/AN64312", not.getPropertyValue("employerReference"));
		assertEquals("MR D I HOPE", not.getPropertyValue("employeeName"));
		assertEquals("HOP258", not.getPropertyValue("worksNumber"));
		assertEquals("2005-09-08", ((java.sql.Date) not.getPropertyValue("effectiveDate")).toString());
		// The P6 example yields an empty string for nino, not null.
		assertEquals("", not.getPropertyValue("nino"));
		
		assertEquals("2007-02-12", ((java.sql.Date) sl1not.getPropertyValue("issueDate")).toString());
		assertEquals(Integer.valueOf(2008), sl1not.getPropertyValue("taxYearEnd"));
		assertEquals(Long.valueOf(1226), sl1not.getPropertyValue("sequenceNumber"));
		assertEquals("SL1", sl1not.getPropertyValue("formType"));
		assertEquals("123/AN64312", sl1not.getPropertyValue("employerReference"));
		assertEquals("Mr Alan Smith", sl1not.getPropertyValue("employeeName"));
		assertEquals("S447", sl1not.getPropertyValue("worksNumber"));
		// The SL1 notice is checked for startStopDate where the P6 one was checked for
		// effectiveDate.
		assertEquals("2007-04-06", ((java.sql.Date) sl1not.getPropertyValue("startStopDate")).toString());
		assertEquals("AH452169C", sl1not.getPropertyValue("nino"));
		
	}
}
