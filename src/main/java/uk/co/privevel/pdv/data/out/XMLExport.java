/*
 * Writes notices to an XML export grouped by profile: a hand-built header, one NoticeProfile
 * element per profile, one Employer element per distinct employer reference among that profile's
 * notices, and then each notice's own XML. The single-profile writeXML wraps its arguments in a
 * one-element ProfileNotice list and delegates to the list form with marker removal switched on.
 * When removal is on, each notice flagged as updated since the marker is cleared and saved through
 * the given connection before its XML is written, so exporting also changes the database.
 * Attribute text passes through escapeXML. The caller owns the writer and must flush or close it.
 */
package uk.co.privevel.pdv.data.out;

import java.io.BufferedWriter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.AgentEmployer.EmployerDetail;

public class XMLExport {
	/**
	 * Only the constant's toString name is used here; it is written into the root element's for
	 * attribute.
	 */
	public static enum Mode {
		FOR_ASSISTANT, FOR_BACKUP_ADMINISTRATOR, FOR_BACKUP_ASSISTANT, FOR_ADMINISTRATOR, FOR_ARCHIVE
	}

	/**
	 * Pairs a profile with the notices to export under it; writeXML reads both fields directly
	 * rather than through the getters.
	 */
	public static class ProfileNotice {
		private Profile profile;
		private List<Notice> notices;

		public ProfileNotice(final Profile profile, final List<Notice> notices) {
			this.profile = profile;
			this.notices = notices;
		}

		public Profile getProfile() {
			return profile;
		}

		public List<Notice> getNotices() {
			return notices;
		}
	}

	private static Logger logger = Logger.getLogger(XMLExport.class);

	/**
	 * Exports the notices of a single profile to XML, clearing their update
	 * markers.
	 */
	public static void writeXML(final Mode mode, final List<Notice> notices,
			final Profile profile, final BufferedWriter writer, Connection con)
			throws IOException, SQLException {
		logger.info("Doing export of " + notices.size() + " notices for: "
				+ mode.toString());
		final List<ProfileNotice> profileNoticeList = new ArrayList<XMLExport.ProfileNotice>();
		final ProfileNotice profileNotice = new ProfileNotice(profile, notices);
		profileNoticeList.add(profileNotice);
		// Passing true means notices exported through this overload always have their update
		// marker cleared and saved.
		writeXML(mode, profileNoticeList, writer, true, con);
	}

	/**
	 * Exports the notices of each profile to XML, optionally clearing and
	 * saving their update markers.
	 */
	public static void writeXML(final Mode mode,
			final List<ProfileNotice> profileNotices,
			final BufferedWriter writer, boolean removeUpdateMarker,
			Connection con) throws IOException, SQLException {
		writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		// The root element carries the mode name and Notice's export/import format version as
		// attributes.
		writer.write("<NoticeExport for=\"" + mode.toString() + "\" version=\""
				+ Notice.xmlExportImportFormatVersion + "\">\n");

		for (final ProfileNotice profileNotice : profileNotices) {
			// write out any employers seen during this notice export
			final Set<String> employers = new HashSet<String>();

			// Collects the distinct employer references of this profile's notices; because it is a
			// HashSet, the Employer elements come out in no fixed order.
			for (Notice notice : profileNotice.notices) {
				employers.add(notice.getEmployerReference());
			}

			final Profile.ProfileKey profileKey = profileNotice.profile
					.getProfileKey();

			writer.write("<NoticeProfile " + " alias=\""
					+ escapeXML(profileNotice.profile.getAlias())
					+ "\" profileKey=\"" + profileKey.getUserHash()
					+ "\" employerReference=\""
					+ escapeXML(profileKey.getEmployerReference()) + "\">"
					+ "\n");

			for (String employerReference : employers) {
				// Details are fetched through the AgentEmployer instance for this profile's id.
				final EmployerDetail employerDetail = AgentEmployer
						.getInstance(profileNotice.profile.getProfileId())
						.getEmployerDetail(employerReference);

				// firstSeen is written only when known, otherwise the attribute is left out;
				// Employer elements have no trailing newline.
				writer.write("<Employer" + " name=\""
						+ escapeXML(employerDetail.getEmployerName())
						+ "\" reference=\"" + escapeXML(employerReference)
						+ "\" "
						+ (employerDetail.getFirstSeen() != null ? "firstSeen=\""
								+ employerDetail.getFirstSeen() + "\""
								: "") + " />");
			}

			for (Notice notice : profileNotice.notices) {
				// The marker is cleared and saved before the notice's XML is written, so a failure
				// on a later notice leaves earlier ones already saved as unmarked.
				if(removeUpdateMarker && notice.isUpdatedSinceMarker()){
					notice.setUpdatedSinceMarker(false);
					notice.save(con);
				}

				writer.write(Notice.convertNoticeToExportXML(notice).toString()
						+ "\n");
			}

			writer.write("</NoticeProfile>\n");
		}
		writer.write("</NoticeExport>\n");
	}

	/**
	 * The ampersand must stay first: replacing it later would turn the & of entities already
	 * produced, such as &lt;, into &amp;lt;.
	 */
	private static String[][] entityMap = new String[][] { { "&", "&amp;" },
			{ "\"", "&quot;" }, { "'", "&apos;" }, { "<", "&lt;" },
			{ ">", "&gt;" }, };

	/**
	 * Escapes XML string
	 */
	private static String escapeXML(String s) {
		for (String[] subs : entityMap) {
			// replaceAll treats the first element as a regular expression; none of these five
			// characters is special in a regex, so each matches literally. Example: a<b & c
			// becomes a<b &amp; c, then a&lt;b &amp; c.
			s = s.replaceAll(subs[0], subs[1]);
		}
		return s;
	}
}
