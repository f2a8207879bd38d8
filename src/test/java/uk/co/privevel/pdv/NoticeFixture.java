package uk.co.privevel.pdv;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.text.JTextComponent;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

import uk.co.privevel.pdv.PAYEDesktopViewer.Screen;
import uk.co.privevel.pdv.data.in.WebServiceImporter;
import uk.co.privevel.pdv.dps.webservice.NoticeResponseWrapper;
import uk.co.privevel.pdv.model.helper.AgentEmployerParser;
import uk.co.privevel.pdv.model.helper.Count;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.components.MenuButton;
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
		if (base == null) {
			AppFixture.home(name);
			final PAYEBaseScreen screen = AppFixture.start();
			AppFixture.click(screen, Resources.getString("welcome.settingsbutton.text"));
			menu(screen, Screen.GGA);
			AppFixture.waitFor(() -> field(screen, "gglogin.username"));
			AppFixture.onEdt(() -> {
				field(screen, "gglogin.username").setText("DUMMYVIEW");
				field(screen, "gglogin.password").setText("any");
				return null;
			});
			AppFixture.click(screen, Resources.getString("gglogin.login.text"));
			AppFixture.click(AppFixture.dialog(Resources.getString("gglogin.downloaddate.label.text")), "OK");
			AppFixture.waitFor(() -> AppFixture.button(screen, Resources.getString("ggdownload.continue.text")));
			AppFixture.click(screen, Resources.getString("ggdownload.continue.text"));
			AppFixture.waitFor(() -> screen.getTitle().endsWith("WEL01"));
			base = screen;
		}
		return base;
	}

	/**
	 * For the first-commit model tests, which read a live database: the download, then the
	 * bin/*-example.xml notices saved into the current profile through the download's importer.
	 */
	public static synchronized void live(String name) throws Exception {
		if (base == null) {
			download(name);
			WebServiceImporter importer = new WebServiceImporter(new AgentEmployerParser());
			for (File file : new File("bin").listFiles()) {
				OMElement notice = XMLUtil.createDocumentFromFile(file).getOMDocumentElement();
				String form = notice.getAttributeValue(new QName("FormType"));
				String type = null;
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

	/** Clicks the menu entry of the screen once it is enabled. */
	public static void menu(final PAYEBaseScreen base, final Screen screen) throws Exception {
		MenuButton menu = AppFixture.waitFor(() -> {
			for (Component c : components(base)) {
				if (c instanceof MenuButton && ((MenuButton) c).getScreen() == screen && c.isShowing() && c.isEnabled()) {
					return (MenuButton) c;
				}
			}
			return null;
		});
		AppFixture.later(menu::doClick);
	}

	public static List<Component> components(Container container) {
		List<Component> all = new ArrayList<Component>();
		for (Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof Container) {
				all.addAll(components((Container) c));
			}
		}
		return all;
	}

	/** The showing text component that the label of the bundle key is for. */
	public static JTextComponent field(Container container, String key) {
		String text = Resources.getString(key + ".text");
		for (Component c : components(container)) {
			if (c instanceof JLabel && c.isShowing() && text.equals(((JLabel) c).getText())) {
				return (JTextComponent) ((JLabel) c).getLabelFor();
			}
		}
		return null;
	}
}
