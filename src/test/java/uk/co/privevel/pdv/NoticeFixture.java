package uk.co.privevel.pdv;

import java.io.File;
import java.util.Collections;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

import uk.co.privevel.pdv.data.in.WebServiceImporter;
import uk.co.privevel.pdv.dps.webservice.NoticeResponseWrapper;
import uk.co.privevel.pdv.model.helper.AgentEmployerParser;
import uk.co.privevel.pdv.model.helper.Count;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.XMLUtil;

/**
 * Test helper (not a test): the program started in a home of the test class's own, with the
 * bundled notices of two employers downloaded as a DUMMY user on the download screen, once per JVM.
 */
public final class NoticeFixture {

	private static PAYEBaseScreen base;

	private NoticeFixture() {
	}

	/** Starts the program and downloads; call first, before any program class is used. */
	public static synchronized PAYEBaseScreen download(String name) throws Exception {
		// Only the first call downloads; later calls return the same screen whatever name they
		// pass, so the home is the first caller's.
		if (base == null) {
			AppFixture.home(name);
			final PAYEBaseScreen screen = AppFixture.start();
			DownloadFixture.openDownloadScreen(screen);
			DownloadFixture.logIn(screen, "DUMMYVIEW", "any", "");
			// The download date prompt is accepted as it is shown.
			AppFixture.click(AppFixture.dialog(Resources.getString("gglogin.downloaddate.label.text")), "OK");
			DownloadFixture.waitForEnd(screen);
			AppFixture.click(screen, Resources.getString("ggdownload.continue.text"));
			AppFixture.waitFor(() -> screen.getTitle().endsWith("WEL01"));
			base = screen;
		}
		return base;
	}

	/**
	 * For the model tests, which read a live database: the download, then the
	 * bin/*-example.xml notices saved into the current profile through the download's importer.
	 */
	public static synchronized void live(String name) throws Exception {
		// This does nothing once download has run in this JVM, so the example notices are saved
		// only when live is the first call.
		if (base == null) {
			download(name);
			WebServiceImporter importer = new WebServiceImporter(new AgentEmployerParser());
			// Every file directly in bin is parsed as notice XML.
			for (File file : new File("bin").listFiles()) {
				OMElement notice = XMLUtil.createDocumentFromFile(file).getOMDocumentElement();
				String form = notice.getAttributeValue(new QName("FormType"));
				String type = null;
				// The last notice type whose forms include the FormType wins; type stays null when
				// none matches.
				for (String t : NoticeCategory.getInstance().getNoticeTypes()) {
					type = NoticeCategory.getInstance().getNoticeTypeForms(t).contains(form) ? t : type;
				}
				importer.processNoticeResponse(ProfileManager.getInstance().getCurrentProfileId(),
						new NoticeResponseWrapper(type, null, 0, false, 1, 0, Collections.singletonList(notice)), null);
			}
			// as the download screen does after a download
			Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).refreshCountCache();
		}
	}
}
