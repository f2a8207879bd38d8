/*
 * Runs WebServiceImporter end to end against flat-file notice sources instead of a live service. A
 * static block prepares the application home once, before any test runs. The test creates the
 * tables and runs a full download with every high-water mark at zero. It then reads back the marks
 * stored for the current profile after the first run and runs a second download from those marks.
 * The test has no assertions, so it fails only if an exception reaches it.
 */
package uk.co.privevel.pdv.data.in;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import junit.framework.TestCase;

import uk.co.privevel.pdv.AppFixture;
import uk.co.privevel.pdv.DownloadFixture;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.dps.webservice.NoticeWebService;
import uk.co.privevel.pdv.dps.webservice.NoticeWebServiceProgress;
import uk.co.privevel.pdv.dps.webservice.WebServiceSupervisor;
import uk.co.privevel.pdv.dps.webservice.flatfile.FileWebService;
import uk.co.privevel.pdv.model.PopulateDatabase;
import uk.co.privevel.pdv.model.helper.AgentEmployerParser;
import uk.co.privevel.pdv.model.helper.HighWaterMark;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.util.ConfigUtil;

public class WebServiceImporterTest extends TestCase {

    static {
        // Runs once when the class loads; the IOException is rethrown unchecked, so class
        // initialisation fails and no test runs against a half-prepared home.
        try {
            DownloadFixture.firstStartFiles(AppFixture.home("WebServiceImporterTest"));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Constructor for WebServiceImporterTest.
     * @param name
     */
    public WebServiceImporterTest(String name) {
        super(name);
    }

    /**
     * @see junit.framework.TestCase#setUp()
     */
    @Override
    protected void setUp() throws Exception {
        super.setUp();
    }

    /**
     * @see junit.framework.TestCase#tearDown()
     */
    @Override
    protected void tearDown() throws Exception {
        super.tearDown();
    }

    public void testProcessNoticeResponse() throws SQLException, IOException, URISyntaxException {
        PopulateDatabase.createTables();
        
        HashMap<String, Long> noticeHighWaterMarkMap = new HashMap<String, Long>();
        HashMap<String, RandomAccessFile> noticeRdrs = new HashMap<String, RandomAccessFile>();
        
        // One reader per notice type, each starting at high-water mark zero, so the first run
        // requests notices from the beginning of each file.
        for(String noticeType : NoticeCategory.getInstance().getNoticeTypes()) {
            noticeHighWaterMarkMap.put(noticeType, 0L);
            noticeRdrs.put(noticeType, createReader(noticeType));
        }

        NoticeWebService ws = new FileWebService(noticeRdrs, "##NOTICE-SEP##");
        ws.setAuthenticationDetails("USER_ID", "PASSWORD");
        
        // Only the agent-employer parser is supplied, so each downloaded notice is saved and then
        // parsed for employers.
        WebServiceImporter imp = new WebServiceImporter(new AgentEmployerParser());

          
        NoticeWebServiceProgress progress = new NoticeWebServiceProgress();

        WebServiceSupervisor.setupNoticeDownload(null, noticeHighWaterMarkMap, 
                ws, imp, progress, null, null, null, false);
        
        Connection c = null;
        
        try {
            c = Database.instance().getConnection();
            
            // The zeros are replaced with the marks stored after the first run, so the second
            // download starts from what the first one recorded.
            for(String noticeType : NoticeCategory.getInstance().getNoticeTypes()) {
                noticeHighWaterMarkMap.put(noticeType, HighWaterMark.get(ProfileManager.getInstance().getCurrentProfileId(), noticeType, c));
            }
        } finally {
            Database.closeConnection(c);
        }
        
        // A new progress object is used for the second run instead of the first run's one.
        progress = new NoticeWebServiceProgress();
        
        WebServiceSupervisor.setupNoticeDownload(null, noticeHighWaterMarkMap, 
                ws, imp, progress, null, null, null, false);
    }

    /**
     * Opens <config folder>/flatfile/<noticeType>.txt read-only; a missing file throws
     * FileNotFoundException while the reader map is being built.
     */
    private static RandomAccessFile createReader(final String noticeType) throws MalformedURLException, IOException, URISyntaxException {
        File f = new File(ConfigUtil.getConfigFolderPath() + File.separator + "flatfile" + File.separator + noticeType + ".txt");
        
        return new RandomAccessFile(f, "r");
    }
}
