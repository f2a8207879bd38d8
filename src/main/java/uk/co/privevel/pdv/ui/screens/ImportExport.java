/*
 * Lets the user import notices from an XML file, export notices to XML, or save a list of search
 * results to CSV. renderPanel builds every component once through createUserInterface, then lays
 * the screen out again on each display through updateUserInterface. That method picks the
 * top-level view (import panel beside an administrator or assistant export panel) or, when the
 * screen data carries a "searchQuery", the view for exporting that list. All buttons share
 * actionPerformed, which acts on the action command, the radio selections and the
 * exportSubDataMode and searchQuery fields that updateUserInterface sets. An import that fails
 * with a profile key creates or switches a profile and then retries once.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.codes.DialogCode;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.config.ApplicationMode;
import uk.co.privevel.pdv.controller.Mode;
import uk.co.privevel.pdv.controller.Query;
import uk.co.privevel.pdv.data.in.NoticeImportException;
import uk.co.privevel.pdv.data.in.NoticeXMLNotExportedForCurrentPurposeException;
import uk.co.privevel.pdv.data.in.NoticeXMLVersionException;
import uk.co.privevel.pdv.data.in.XMLImport;
import uk.co.privevel.pdv.data.out.CSVExport;
import uk.co.privevel.pdv.data.out.XMLExport;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.AgentEmployerParser;
import uk.co.privevel.pdv.model.helper.Count;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.DialogCancelledException;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.components.FocusLabel;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.Resources;

/**
 * Import and export screen panel
 */
public class ImportExport extends AbstractPAYEScreen implements ActionListener {

  /**
   * Used in the sub-data view both as the suffix of the "back." resource key for the back button
   * and as the suffix of the subtitle fragment key.
   */
  private static final String RESULTS_LIST = "RESULTS_LIST";

  private static final String NOTICES_LIST = "NOTICES_LIST";

  /**
   * The values from IMPORT to BACK_IMPORT_EXPORT are button action commands, which actionPerformed
   * compares to decide what to do.
   */
  private static final String IMPORT = "import";

  private static final String EXPORT = "export";

  private static final String SAVECSV = "savecsv";

  private static final String BACK_TO = "BackTo";

  private static final String BACK_IMPORT_EXPORT = "BackImportExport";

  /**
   * The values from EXPORT_UNACTIONED to EXPORT_MODIFIED are radio-button commands read back from
   * the selected button of a group. EXPORT_ALL is shared by the administrator and assistant export
   * groups.
   */
  private static final String EXPORT_UNACTIONED = "unactioned";

  private static final String EXPORT_ALL = "EXPORT_ALL";

  private static final String IMPORT_ALL = "IMPORT_ALL";

  private static final String IMPORT_NEWER = "IMPORT_NEWER";

  private static final String EXPORT_ACTIONED = "actioned";

  private static final String EXPORT_MODIFIED = "EXPORT_MODIFIED";

  protected JPanel parentPanel;

  protected PDVDecoratedPanel decoratedPanel;

  protected JPanel mainPanel;

  protected PDVButton importButton;

  protected PDVButton exportSubDataModeButton;

  private JPanel exportDetailPanel;

  private JTextArea exportDetailLabel;

  private JPanel importDetailPanel;

  private ButtonGroup exportButtonGroup;

  private JRadioButton exportUnactioned;

  private AbstractButton exportAll;

  private JRadioButton importAll;

  private ButtonGroup importButtonGroup;

  private JRadioButton importNewer;

  private FocusLabel importLabel;

  /**
   * True when the current screen data holds a "searchQuery". It is recomputed on every
   * updateUserInterface and decides whether export uses that query's notices or the radio choice.
   */
  private boolean exportSubDataMode;

  private PDVButton backToButton;

  private PDVButton backToIMExButton;

  /**
   * Query passed in from a list screen. Its results are fetched lazily by the CSV and XML export
   * paths and then cached on the query. It is cleared in onClose.
   */
  private Query searchQuery;

  private static Logger logger = Logger.getLogger(ImportExport.class);

  private JTextArea businessText;

  private PDVHelpButton generalHelpButton;

  private JPanel exportDetailPanelSubDataMode;

  private PDVButton exportNormalButton;

  private FocusLabel exportNormalDetailLabel;

  /**
   * Rebuilt on each top-level update and removed from mainPanel before rebuilding, so it never
   * appears twice.
   */
  private JPanel ieGroupPanel;

  private PDVLabel importExportTitleLabel;

  private PDVButton exportCSVButton;

  private JPanel exportButtonPanel;

  private JTextArea importNewerText;

  private JTextArea importAllText;

  private JTextArea exportUnactionedText;

  private JTextArea exportAllText;

  private PDVButton exportAssistantNormalButton;

  private FocusLabel assistantExportNormalDetailLabel;

  private ButtonGroup assistantExportButtonGroup;

  private JRadioButton assistantExportActioned;

  private JRadioButton assistantExportAll;

  private JTextArea assistantExportActionedText;

  private JTextArea assistantExportAllText;

  private JPanel exportDetailPanelAssistantMode;

  private JRadioButton assistantExportModifiedSinceExport;

  private JTextArea assistantExportModifiedSinceExportText;

  private PDVHelpButton importNewerHelpButton;

  private JPanel importNewerPanel;

  private JPanel importAllPanel;

  private PDVHelpButton importAllHelpButton;

  private JPanel assistantExportModifiedSinceExportPanel;

  private PDVHelpButton assistantExportModifiedSinceExportHelpButton;

  /**
   * "IMEX01" for the top-level view and "IMEX02" for the sub-data view. It is null until the first
   * render.
   */
  private String uniqueScreenId;

  /**
   * Action events on the button group
   *
   * @param e the action event
   */
  public void actionPerformed(final ActionEvent e) {

    // Redisplays this screen without a search query, so updateUserInterface shows the top-level
    // view. The refresh flag asks the parent to rebuild it.
    if (e.getActionCommand().equals(BACK_IMPORT_EXPORT)) {
      // 'back to import/export'
      PAYEScreenData screenData = new PAYEScreenData(PAYEDesktopViewer.Screen.IMPORT_EXPORT);
      screenData.setRefresh(true);
      parent.displaySubScreen(PAYEDesktopViewer.Screen.IMPORT_EXPORT, screenData);
      return;
    }

    // Goes back to whatever screen the parent records as the return screen, passing no data.
    if (e.getActionCommand().equals(BACK_TO)) {
      // 'back to screen x'
      getParent().displaySubScreen(getParent().getReturnScreen(), null);
      return;
    }

    // The CSV path has no return at its end, so control goes on to the IMPORT and EXPORT checks
    // below. Neither matches SAVECSV.
    if (e.getActionCommand().equals(SAVECSV)) {
      // 'save to csv'

      if (searchQuery.getResults() == null) {
        // get notices
        Connection connection = null;

        // Results are fetched only the first time and stored on the query, so a later CSV or XML
        // export of the same list reuses them. The connection is closed in finally on success and
        // on failure. After a database error the method returns without saving.
        try {
          connection = Database.instance().getConnection();
          searchQuery.setResults(
              Notice.search(ProfileManager.getInstance().getCurrentProfileId(), searchQuery.getNoticeSet(), connection, searchQuery
                  .getSearchParameters())
          );
        } catch (SQLException exception) {
          logger.error("error reading notices from database for saving to CSV ", exception);
          Messages.showErrorMessage(ErrorCode.EXPORT_CSV_SQL,
              PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel, "importexport.csvreaddatabaseerror", Messages.errorAgainContactDetails());
          return;
        } finally {
          Database.closeConnection(connection);
        }


      }

      // Results are set at this point, either from before or from the search just run. An empty
      // list only shows the nothing-to-export message.
      if (searchQuery.getResults().size() > 0) {

        // check for ile notices
        if (searchQuery.getNoticeSet().getName().equals(NoticeCategory.NoticeSetName.EMPLOYER.getName())) {
          // Shown only for the employer notice set, before the save dialog opens. The save itself
          // still goes ahead.
          Messages.showInfoMessage(DialogCode.ILE_MISSING_CSV, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel, "results.ilemissing");
        }

        // Copy the selected notices to csv file
        File fileToSave = Messages.showSaveDialog(DialogCode.CSV_EXPORT_DIALOG, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
            "results.savecsv", "results.savecsvfilter");
        // A null file means the dialog was dismissed, so nothing is written.
        if (fileToSave != null) {
          try {

            // check size and give warning if > 5000 records
            this.sizeWarning(searchQuery.getResults().size());

            // The size warning is information only and the export continues afterwards. The count
            // CSVExport returns is reported with the file's absolute path.
            long writtenCount = CSVExport.exportNotices(fileToSave, searchQuery.getResults());
            // success
            Messages.showInfoMessage(DialogCode.CSV_EXPORT_SUCCESS, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
                "importexport.csvexported", (new Long(writtenCount)).toString(), fileToSave.getAbsolutePath());
          } catch (IOException e1) {
            logger.error("error saving notices to CSV ", e1);
            Messages.showErrorMessage(ErrorCode.EXPORT_CSV_IO, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
                "results.savecsvError", Messages.errorAgainContactDetails());
          }
        }
      } else {
        Messages.showInfoMessage(DialogCode.NOTHING_EXPORT, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
            "results.nomessagestoexport");
      }

    }

    // Set by the first import attempt or by the retry after profile handling. The success handling
    // below reads it.
    XMLImport.ImportDetail importDetail = null;

    if ((e.getActionCommand().equals(IMPORT))) {
      // 'import'

      Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfNotices();


      // A null result means the user cancelled the file dialog, so no import is attempted.
      File file = Messages.showImportDialog(DialogCode.IMPORT_DIALOG, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel, "importexport.importdialog",
          "importexport.filter");
      if (file != null) {

        // importNewer is preselected when the panel is built, so the group always has a selection
        // and one of the two branches sets the mode. In assistant mode, including initial import
        // mode, "newer" becomes NEWER_ASSISTANT.
        XMLImport.Mode importMode = null;
        if (importButtonGroup.getSelection().getActionCommand().equals(IMPORT_ALL)) {
          // import all
          importMode = XMLImport.Mode.OVERWRITE;
        } else if (importButtonGroup.getSelection().getActionCommand().equals(IMPORT_NEWER)) {
          // just newer
          importMode = isAssistantMode() ? XMLImport.Mode.NEWER_ASSISTANT : XMLImport.Mode.NEWER;
        }
        // The outer try reports NoticeImportException and SQLException from either attempt. The
        // inner catch handles only the first attempt's NoticeImportException, so it can resolve a
        // profile and retry once.
        try {
          try {
            // Expected purpose is a single mode: FOR_ASSISTANT when this screen is in assistant
            // mode, otherwise FOR_ADMINISTRATOR. A file exported for the other purpose fails with
            // a purpose exception.
            importDetail = XMLImport.importNoticeXML(importMode,
                new XMLExport.Mode[]{isAssistantMode() ? XMLExport.Mode.FOR_ASSISTANT : XMLExport.Mode.FOR_ADMINISTRATOR}, file, false,
                new AgentEmployerParser());
          } catch (NoticeImportException exception) {
            // Without a profile key there is nothing to create or switch to, so the error goes to
            // the outer handler and its messages.
            if (exception.getProfileKey() == null) {
              // don't chance it - rethrow
              throw exception;
            }

            // this is quite possible if importing from a different source
            try {

              // Becomes true only after a profile is created or switched to. If the user declines
              // an option dialog it stays false and the method returns without a second import.
              boolean continueImport = false;
              // The key matches no existing profile, and there are three cases. In blank mode a
              // profile aliased "Import" is created without asking. With multiple profiles the
              // user is asked whether to add one. Otherwise the single profile may become one of
              // several. Each question uses a different message depending on whether the key's
              // user hash already belongs to a profile.
              if (ProfileManager.getInstance().getProfileFromHash(exception.getProfileKey()) == null) {

                if (ProfileManager.getInstance().isBlankMode()) {
                  // going from blank to single
                  ProfileManager.getInstance().addOrRetrieveProfileForDataEntryFromProfileKey(exception.getProfileKey(), "Import",
                      Profile.DataSource.IMPORTED);
                  // In blank mode switchToProfile is not called; the retry below runs straight
                  // after the profile is added.
                  continueImport = true;
                } else if (ProfileManager.getInstance().isMultiProfile()) {
                  // import from multi profile

                  if (
                      ! ProfileManager.getInstance().isUsernameHashInAProfile(exception.getProfileKey().getUserHash()) ?
                         Messages.showOptionMessage(
                          DialogCode.NEW_PROFILE_MULTI,
                          PAYEDesktopViewer.Screen.IMPORT_EXPORT,
                          parentPanel,
                          "importexport.newprofilemulti") :
                      Messages.showOptionMessage( DialogCode.NEW_PROFILE_MULTI_DIFF_EMPLOYER,
                          PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
                          "importexport.newprofilemultiemployer")
                      ) {
                    // user wants to just import as new employer
                    String newProfileAlias = Messages.showNewProfileCreateDialog(
                        DialogCode.CREATE_NEW_PROFILE_MULTI,
                        PAYEDesktopViewer.Screen.IMPORT_EXPORT,
                        parentPanel,
                        null,
                        null,
                        exception.getProfileKey().getEmployerReference(), "newprofilemulti");

                    // The alias comes from the create dialog. Cancelling that dialog throws
                    // DialogCancelledException, which is caught below and ends the import.
                    ProfileManager.getInstance().addOrRetrieveProfileForDataEntryFromProfileKey(exception.getProfileKey(), newProfileAlias,
                        Profile.DataSource.IMPORTED);
                    // Switching redisplays this screen for the new profile before the retry
                    // imports into it.
                    switchToProfile(exception.getProfileKey());

                    continueImport = true;

                  }
                } else if (
                    ! ProfileManager.getInstance().isUsernameHashInAProfile(exception.getProfileKey().getUserHash()) ?
                        Messages.showOptionMessage(DialogCode.SINGLE_TO_MULTI_PROFILE,
                            PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
                            "importexport.singletomulti") :
                        Messages.showOptionMessage(DialogCode.SINGLE_TO_MULTI_PROFILE_DIFF_EMPLOYER,
                            PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
                            "importexport.singletomultiemployer")
                ) {

                  // going from single to multi - user want to do this?
                  String newProfileAlias = Messages.showNewProfileCreateDialog(
                        DialogCode.CREATE_SINGLE_TO_MULTI_PROFILE,
                        PAYEDesktopViewer.Screen.IMPORT_EXPORT,
                        parentPanel,
                        ProfileManager.getInstance().getCurrentProfile(), // current is the one behind the profile import
                        null,
                        exception.getProfileKey().getEmployerReference(), "newprofilefromsingle");

                  // save current
                  Connection connection = null;
                  // The current profile is saved before the new one is added. This try has no
                  // catch, so a SQLException goes to the outer handler and the retry does not run.
                  // The connection is still closed.
                  try {
                    connection = Database.instance().getConnection();
                    ProfileManager.getInstance().getCurrentProfile().save(connection);
                  } finally {
                      Database.closeConnection(connection);
                  }

                  // create new
                  ProfileManager.getInstance().addOrRetrieveProfileForDataEntryFromProfileKey(exception.getProfileKey(), newProfileAlias,
                      Profile.DataSource.IMPORTED);
                  switchToProfile(exception.getProfileKey());

                  continueImport = true;

                }

              } else {

                // ask if user wants to switch
                if (Messages.showOptionMessage(DialogCode.SWITCH_PROFILE,
                    PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
                    "importexport.switchprofileinmulti")) {
                    // The key matches an existing profile, so the only choice is whether to switch
                    // to it before retrying.
                    switchToProfile(exception.getProfileKey());
                    continueImport = true;
                }
              }

              // Reached when the user declined. No import has happened and no message is shown.
              if (!continueImport) {
                return;
              }

              // Same arguments as the first attempt. If this also throws NoticeImportException it
              // goes to the outer catch and is reported; there is no further retry.
              importDetail = XMLImport.importNoticeXML(importMode,
                  new XMLExport.Mode[]{isAssistantMode() ? XMLExport.Mode.FOR_ASSISTANT : XMLExport.Mode.FOR_ADMINISTRATOR}, file, false,
                  new AgentEmployerParser());
            } catch (DialogCancelledException e1) {
              // import cancelled
              return;
            }
          }

          // Reports notices read and notices imported. It is shown even when zero were imported,
          // for example when "newer" finds nothing newer.
          Messages.showInfoMessage(DialogCode.IMPORT_SUCCESS, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
              "importexport.imported", (new Integer(importDetail.noticesRead)).toString(), (new Integer(importDetail.noticesImported))
              .toString());

          // refresh counts
          if (importDetail.noticesImported > 0) {

            // The profile of the last imported notice decides the context. If it is not the
            // current profile, as after creating a profile, that profile's counts are refreshed
            // and it becomes the context. Otherwise the current counts and context are refreshed.
            if (importDetail.lastNoticeImported.getProfileId() != ProfileManager.getInstance().getCurrentProfileId()) {
              // set context to the new employer
              Count.getInstance(importDetail.lastNoticeImported.getProfileId()).refreshCountCache();
              getParent().setApplicationProfileContext(importDetail.lastNoticeImported.getProfileId());
            } else {
              // refresh current
              Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).refreshCountCache();
              getParent().refreshProfileContext(true);
            }

            // Navigation happens only when at least one notice was imported. Employer mode goes to
            // the notice summary and every other mode goes to the employer list.
            if (Mode.getApplicationMode() == ApplicationMode.EMPLOYER) {
              getParent().displaySubScreen(PAYEDesktopViewer.Screen.NOTICE_SUMMARY, null);
            } else {
              getParent().displaySubScreen(PAYEDesktopViewer.Screen.EMPLOYER_LIST, null);
            }
          }

        } catch (NoticeImportException e1) {

          // The cause is cast according to the exception's own flag. Both purposes are turned into
          // text through "xmlexportpurpose." plus the value.
          if (e1.isExportPurposeException()) {
            NoticeXMLNotExportedForCurrentPurposeException purposeException = (NoticeXMLNotExportedForCurrentPurposeException) e1.getCause();

            Messages.showErrorMessage(ErrorCode.WRONG_PURPOSE_IMPORT,
                PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
                "importexport.exportpurposeerror",
                Resources.getString("xmlexportpurpose." + purposeException.getExportedFor()),
                Resources.getString("xmlexportpurpose." + purposeException.getExportedForExpected()));
          } else if (e1.isVersionException()) {

            // The file's version is logged with the error, while the user gets a fixed message.
            NoticeXMLVersionException ex = (NoticeXMLVersionException) e1.getCause();

            logger.error("invalid file version: " + ex.getVersion(), e1);
            Messages.showErrorMessage(ErrorCode.IMPORT_VERSION, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
                "importexport.noticeimportversionerror");
          } else {
            logger.error("error on xml import ", e1);
            Messages.showErrorMessage(ErrorCode.IMPORT_GENERAL, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
                "importexport.noticeimporterror", Messages.errorAgainContactDetails());
          }

        } catch (SQLException e1) {
          // Covers the database errors from either import attempt and from saving the current
          // profile.
          logger.error("error on xml import ", e1);
          Messages.showErrorMessage(ErrorCode.IMPORT_SQL, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
              "importexport.writedatabaseerror", Messages.errorAgainContactDetails());
        }

      }

    } else if ((e.getActionCommand().equals(EXPORT))) {
      // 'export'

      Connection connection = null;
      // The connection is opened only after a file is chosen and is closed in finally on every
      // outcome, including a cancelled dialog where it stays null.
      try {

        File file = Messages.showExportDialog(DialogCode.EXPORT_DIALOG, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
            "importexport.exportdialog", "importexport.filter");
        if (file != null) {


          connection = Database.instance().getConnection();


          // The writer opens the chosen file in UTF-8 before any notices are read, and
          // FileOutputStream truncates an existing file. So if nothing is found to export, the
          // file is left empty.
          BufferedWriter fileWriter = new BufferedWriter(
              new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")));

          List<Notice> notices = null;
          // Sub-data export writes the list's notices, reusing cached results or fetching and
          // caching them. The radio groups only apply to the top-level view.
          if (exportSubDataMode) {
            if (searchQuery.getResults() == null) {
              // get the notices
              notices = Notice.search(ProfileManager.getInstance().getCurrentProfileId(), searchQuery.getNoticeSet(), connection, searchQuery
                  .getSearchParameters());
              searchQuery.setResults(notices);
            } else {
              notices = searchQuery.getResults();
            }
          } else {
            // top level

            if (!isAssistantMode()) {
              // administrator mode

              if (exportButtonGroup.getSelection().getActionCommand().equals(EXPORT_UNACTIONED)) {
                // export unactioned
                notices = Notice.findAllUnactioned(ProfileManager.getInstance().getCurrentProfileId(), connection);
              } else if (exportButtonGroup.getSelection().getActionCommand().equals(EXPORT_ALL)) {
                // get all
                notices = Notice.findAll(ProfileManager.getInstance().getCurrentProfileId(), connection);
              }
            } else {
              // in assistant mode
              if (assistantExportButtonGroup.getSelection().getActionCommand().equals(EXPORT_MODIFIED)) {
                // export modified since last export
                notices = Notice.findAllModifiedSinceMarker(ProfileManager.getInstance().getCurrentProfileId(), connection);

              } else if (assistantExportButtonGroup.getSelection().getActionCommand().equals(EXPORT_ACTIONED)) {
                // export actioned
                notices = Notice.findAllActioned(ProfileManager.getInstance().getCurrentProfileId(), connection);
              } else if (assistantExportButtonGroup.getSelection().getActionCommand().equals(EXPORT_ALL)) {
                // get all
                notices = Notice.findAll(ProfileManager.getInstance().getCurrentProfileId(), connection);
              }
            }
          }


          // notices stays null if no radio command matched. Null or empty both give the
          // nothing-to-export message and no XML is written.
          if (notices != null && notices.size() > 0) {

            // check how many and give warning if > 5000
            this.sizeWarning(notices.size());

            // The mode written here is FOR_ADMINISTRATOR from assistant mode and FOR_ASSISTANT
            // otherwise. This is the opposite of the purpose the same mode expects on import, so a
            // file exported in one mode passes the purpose check of an import in the other mode.
            XMLExport.writeXML(isAssistantMode() ? XMLExport.Mode.FOR_ADMINISTRATOR : XMLExport.Mode.FOR_ASSISTANT, notices, ProfileManager.getInstance().getCurrentProfile(), fileWriter, connection);
            Messages.showInfoMessage(DialogCode.EXPORT_SUCCESS, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel, "importexport.exported",
                (new Integer(notices.size())).toString(), file.getAbsolutePath());
          } else {
            Messages.showInfoMessage(DialogCode.NOTHING_EXPORT, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel,
                "importexport.nonoticesforexport");
          }
          // Closing flushes the buffered XML. The radio labels are then refreshed because the
          // counts shown on them can change after export.
          fileWriter.close();

          // refresh export fields
          refreshCountsInExportFields();

        }

      } catch (IOException exception) {
        logger.error("error on xml export ", exception);
        Messages.showErrorMessage(ErrorCode.EXPORT_IO, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel, "importexport.noticeexporterror",
            Messages.errorAgainContactDetails());
      } catch (SQLException exception) {
        logger.error("error reading notices from database for export ", exception);
        Messages.showErrorMessage(ErrorCode.EXPORT_SQL, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel, "importexport.readdatabaseerror",
            Messages.errorAgainContactDetails());
      } finally {
        Database.closeConnection(connection);
      }

    }
  }

  /**
   * Strictly greater than 5000: a list of 5000 gives no message and 5001 does. The message is
   * information only and never stops the export.
   */
  private void sizeWarning(int size) {
    if (size > 5000) {
      Messages.showInfoMessage(DialogCode.EXPORT_SIZE_WARNING, PAYEDesktopViewer.Screen.IMPORT_EXPORT, parentPanel, "importexport.sizewarning");
    }
  }

  /**
   * Called only after the profile for the key has been added or found, so the lookup is expected
   * to succeed. The screen is redisplayed with refresh so its labels and panels reflect the new
   * profile context.
   */
  private void switchToProfile(Profile.ProfileKey profileKey) {
    // switch to new profile

    Profile switchTo = ProfileManager.getInstance().getProfileFromHash(profileKey);

    // change profile context and reload this
    getParent().setApplicationProfileContext(switchTo.getProfileId());
    PAYEScreenData data = new PAYEScreenData(PAYEDesktopViewer.Screen.IMPORT_EXPORT);
    data.setRefresh(true);
    getParent().displaySubScreen(PAYEDesktopViewer.Screen.IMPORT_EXPORT, data);
  }

  /**
   * Rewrites the export radio labels with current counts for the current profile from Count. In
   * assistant mode that is modified-since-marker, actioned and all; otherwise unactioned and all.
   */
  private void refreshCountsInExportFields() {
    if (isAssistantMode()) {
      // refresh assistant notice modified  status counts
      AccessibilityUtil.getAccessibleComponent(assistantExportModifiedSinceExport, "importexport.assistantexportmodifiedsinceexport",
          (new Long(Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUpdatedSinceLastMarkerNotices())).toString());
      AccessibilityUtil.getAccessibleComponent(assistantExportActioned, "importexport.assistantexportactioned", (new Long(Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
          .getTotalCountOfActionedNotices())).toString());
      AccessibilityUtil.getAccessibleComponent(assistantExportAll, "importexport.exportall", (new Long(Count.getInstance(ProfileManager.getInstance().getCurrentProfileId())
          .getTotalCountOfNotices())).toString());

    } else {
      // refresh admin notice status counts
      AccessibilityUtil.getAccessibleComponent(exportUnactioned, "importexport.exportunactioned",
          (new Long(Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices())).toString());
      AccessibilityUtil.getAccessibleComponent(exportAll, "importexport.exportall",
          (new Long(Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfNotices())).toString());
    }

  }

  /**
   * By De Morgan this is true when the parent is in assistant mode or in initial import mode, and
   * false only when both are false.
   */
  private boolean isAssistantMode() {
    return !(!getParent().isAssistantMode() && !getParent().isInitialImportMode());
  }

  // NOT USED IN THIS SCREEN
  public List<PAYEDesktopViewer.Screen> disableMenuOptions() {
    // Returns null, so no menu options are disabled for this screen.
    return null;
  }

  /**
   * No message panel is supplied.
   */
  public JPanel messagePanel() {
    return null;
  }

  /**
   * Render the import export panel
   * @return the parent JPanel
   */
  public JPanel renderPanel() {

    // The first call builds the components and then lays them out. Later calls only lay out the
    // existing components again, picking up new screen data and mode.
    if (parentPanel == null) {
      return createUserInterface();
    } else {
      updateUserInterface();
      return parentPanel;
    }
  }

  @Override
  public void onClose() {
    // Dropping the query here means cached results from this visit are not reused when the screen
    // opens again.
    this.searchQuery = null;
    super.onClose();
  }

  private void updateUserInterface() {

    // When screen data has no query, exportSubDataMode is false and the top-level view is built.
    // searchQuery is only replaced when a new one is supplied.
    exportSubDataMode = getDataForScreen() != null && (getDataForScreen().getData("searchQuery") != null);

    if (exportSubDataMode) {
      searchQuery = (Query) getDataForScreen().getData("searchQuery");
    }

    // remove any panels
    if (ieGroupPanel != null) {
      // Both optional panels are taken out first so the right one can be added back.
      // Container.remove of a component that is not a child does nothing.
      mainPanel.remove(ieGroupPanel);
    }

    mainPanel.remove(exportDetailPanelSubDataMode);

    if (!exportSubDataMode) {

      // top level view

      String modeFragment = (Mode.getApplicationMode() == ApplicationMode.AGENT ? Resources.getString("importexport.businesstextagent.text") : "");

      // business details
      AccessibilityUtil.getAccessibleComponent(importExportTitleLabel, "importexport.toptitlebulk");

      // Counts are read afresh each time the top-level view is shown, so the radio labels match
      // the database.
      refreshCountsInExportFields();

      // Help bundles, labels and the panel title switch between the administrator and assistant
      // resource keys. The import help buttons get their bundle only here.
      if (!isAssistantMode()) {

        // administrator mode

        // labels
        importNewerHelpButton.setBundle("help.importexport.importnewer");
        importAllHelpButton.setBundle("help.importexport.importall");
        generalHelpButton.setBundle("help.importexport.general");
        AccessibilityUtil.getAccessibleComponent(importLabel, "importexport.import");
        AccessibilityUtil.getAccessibleComponent(importNewerText, "importexport.importnewertext");
        AccessibilityUtil.getAccessibleComponent(importAllText, "importexport.importalltext");
        AccessibilityUtil.getAccessibleComponent(businessText, "importexport.businesstext", modeFragment);

        // import export title
        decoratedPanel.setTitle("importexport.title");

      } else {

        // assistant mode

        importNewerHelpButton.setBundle("help.importexportassistant.importnewer");
        importAllHelpButton.setBundle("help.importexportassistant.importall");
        generalHelpButton.setBundle("help.importexportassistant.general");
        AccessibilityUtil.getAccessibleComponent(importLabel, "importexport.importassistant");
        AccessibilityUtil.getAccessibleComponent(businessText, "importexport.assistantbusinesstext", modeFragment);
        AccessibilityUtil.getAccessibleComponent(importNewerText, "importexport.importnewertextassistant");
        AccessibilityUtil.getAccessibleComponent(importAllText, "importexport.importalltextassistant");

        // import export title
        decoratedPanel.setTitle("importexport.titleassistant");

      }


      // The import panel always takes the left half. The export half is added only when the
      // current profile has notices.
      ieGroupPanel = new JPanel();
      ieGroupPanel.setLayout(new MigLayout("fill"));
      ieGroupPanel.setBackground(ColourScheme.backgroundColour);
      ieGroupPanel.add(importDetailPanel, "width 50%, alignx left, aligny top");

      // only show export if there is something to export
      if (getParent().isProfileContainsNotices()) {

        if (!isAssistantMode()) {
          // administrator mode export
          ieGroupPanel.add(exportDetailPanel, "width 50%, alignx left, aligny top");

        } else {

          // assistant mode

          ieGroupPanel.add(exportDetailPanelAssistantMode, "width 50%, alignx left, aligny top");

        }

      }

      mainPanel.add(ieGroupPanel, "spanx, growx");

      // Sets the identifier before telling the parent to set the title, because the parent uses it
      // for the title.
      uniqueScreenId = "IMEX01";

      getParent().setScreenTitle(uniqueScreenId);

    } else {

      // export from sub data

      AccessibilityUtil.getAccessibleComponent(importExportTitleLabel, "importexport.toptitlelist");

      // number of records in list
      Long count = 0L;
      // Uses the cached results' size when there are any. Otherwise it counts in the database
      // without caching the notices. A database error is rethrown unchecked and stops the screen
      // from rendering.
      if (searchQuery.getResults() != null) {
        count = (long) searchQuery.getResults().size();
      } else {
        Connection connection = null;
        try {
          connection = Database.instance().getConnection();
          count = Notice.count(ProfileManager.getInstance().getCurrentProfileId(), searchQuery.getNoticeSet(), connection, searchQuery.getSearchParameters());
        } catch (SQLException e) {
          throw new RuntimeException(e);
        } finally {
            Database.closeConnection(connection);
        }
      }

      String includes = null;
      // Builds the optional "includes" text. For example, actioned 3 and unactioned 0 gives
      // includesactioned with 3, while 3 and 2 gives includesboth. When both are zero it stays
      // null and nothing is appended.
      if (searchQuery.getActionedSinceQuery() > 0 || searchQuery.getUnactionedSinceQuery() > 0) {

        if (searchQuery.getActionedSinceQuery() > 0 && searchQuery.getUnactionedSinceQuery() > 0) {
          includes = Resources.getString("importexport.includesboth", searchQuery.getActionedSinceQuery(),
              searchQuery.getUnactionedSinceQuery());
        } else {
          if (searchQuery.getActionedSinceQuery() > 0) {
            includes = Resources.getString("importexport.includesactioned", searchQuery.getActionedSinceQuery());
          } else {
            includes = Resources.getString("importexport.includesunactioned", searchQuery.getUnactionedSinceQuery());
          }
        }
      }

      // get the name of the back to screen
      PAYEDesktopViewer.Screen sourceScreen = getDataForScreen().getSourceScreen();
      // By default the back label uses the source screen's name and the notices-list subtitle.
      // From RESULTS, the grandparent screen picks it: NOTICE_SUMMARY gives NOTICES_LIST, and
      // SEARCH_NOTICES gives RESULTS_LIST for both label and subtitle. Any other grandparent keeps
      // "RESULTS".
      String subtitlefragkey = NOTICES_LIST;
      String backtoscreen = sourceScreen.toString();
      if (sourceScreen == PAYEDesktopViewer.Screen.RESULTS) {
        switch ((PAYEDesktopViewer.Screen) getDataForScreen().getData("grandparentscreen")) {
          case NOTICE_SUMMARY:
            backtoscreen = NOTICES_LIST;
            break;

          case SEARCH_NOTICES:
            backtoscreen = RESULTS_LIST;
            subtitlefragkey = RESULTS_LIST;
            break;
        }
      }
      // For example a SEARCH_NOTICES grandparent reads
      // "importexport.titlesubdatadetail.RESULTS_LIST".
      String subtitlefragment = Resources.getString("importexport.titlesubdatadetail." + subtitlefragkey);

      if (!isAssistantMode()) {
        // administrator mode

        // labels
        generalHelpButton.setBundle("help.importexportforadministrator.general");
        AccessibilityUtil.getAccessibleComponent(businessText, "importexport.businesstextforadministrator");

        // import export title
        decoratedPanel.setTitle("importexport.titlesubdata", subtitlefragment);

        AccessibilityUtil.getAccessibleComponent(exportSubDataModeButton, "importexport.exportButtonSubData");

      } else {

        // assistant mode
        generalHelpButton.setBundle("help.importexportforassistant.general");

        // import export title
        AccessibilityUtil.getAccessibleComponent(businessText, "importexport.businesstextforassistant");
        decoratedPanel.setTitle("importexport.titlesubdataassistant", subtitlefragment);

        AccessibilityUtil.getAccessibleComponent(exportSubDataModeButton, "importexport.exportButtonSubDataAssistant");
      }

      // The parameters are the notice set's display name, the query's filter text, the record
      // count, and the includes text with a leading space, or an empty string when there is none.
      AccessibilityUtil.getAccessibleComponent(exportDetailLabel, "importexport.exportdetailhtml", new String[]{Resources.getString("noticeSet." + searchQuery.getNoticeSet().getName()),
              searchQuery.toFilterText(false), count.toString(), (includes != null ? " " + includes : "")});

      // The back button label is "back." plus the screen name chosen above.
      AccessibilityUtil.getAccessibleComponent(backToButton, "importexport.backto", Resources.getString("back." + backtoscreen));

      mainPanel.add(exportDetailPanelSubDataMode, "spanx, alignx center");

      uniqueScreenId = "IMEX02";

      getParent().setScreenTitle(uniqueScreenId);
    }


    // Queued on the event thread so the panel is validated and repainted after all the removals
    // and additions above.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        parentPanel.invalidate();
        parentPanel.validate();
        parentPanel.repaint();
      }
    });
  }


  private JPanel createUserInterface() {

    // Builds the fixed frame: title label, business text and decorated panel around mainPanel. All
    // four detail panels must exist before updateUserInterface runs, because it adds and removes
    // them.
    parentPanel = LayoutUtil.screenParentPanel();

    //business details
    businessText = new JTextArea();
    UIUtil.makeLabelStyle(businessText);
    UIUtil.focusableTextComponent(businessText);

    AccessibilityUtil.getAccessibleComponent(businessText, "importexport.businesstext");

    // screen title
    importExportTitleLabel = UIUtil.makeTitleLabel("importexport.toptitle");

    generalHelpButton = new PDVHelpButton("help.importexport.general");

    decoratedPanel = new PDVDecoratedPanel();

    mainPanel = new JPanel();
    mainPanel.setBackground(ColourScheme.backgroundColour);
    mainPanel.setLayout(new MigLayout("alignx center, fillx"));

    mainPanel.add(UIUtil.getWellBehavedTextArea(businessText), "alignx center, growx,wrap");

    decoratedPanel.setGeneralHelpButton(generalHelpButton);
    decoratedPanel.add(mainPanel, "span, align center, grow");

    parentPanel.add(decoratedPanel, "growx, center");

    // add the labels to the parent
    LayoutUtil.addHeaderLabelToParent(parentPanel, importExportTitleLabel);
    LayoutUtil.addDecoratedPanelToParent(parentPanel, decoratedPanel);

    // Each panel is built once and kept in a field. Later displays only pick which ones to add.
    importDetailPanel = generateImportDetailNormalMode();
    exportDetailPanel = generateExportDetailNormalMode();
    exportDetailPanelAssistantMode = generateExportDetailAssistantNormalMode();
    exportDetailPanelSubDataMode = generateExportDetailForSubDataMode();

    updateUserInterface();

    return parentPanel;
  }


  /**
   * Builds the sub-data panel with the CSV, XML export and back buttons. All three send their
   * commands to actionPerformed.
   */
  private JPanel generateExportDetailForSubDataMode() {

    exportSubDataModeButton = new PDVButton();
    exportSubDataModeButton.addActionListener(this);
    exportSubDataModeButton.setActionCommand(EXPORT);
    // The initial label follows the current mode. updateUserInterface sets it again on every
    // sub-data display, in case the mode has changed.
    if (isAssistantMode()) {
      AccessibilityUtil.getAccessibleComponent(exportSubDataModeButton, "importexport.exportButtonSubDataAssistant");
    } else {
      AccessibilityUtil.getAccessibleComponent(exportSubDataModeButton, "importexport.exportButtonSubData");
    }

    exportCSVButton = new PDVButton();
    exportCSVButton.addActionListener(this);
    exportCSVButton.setActionCommand(SAVECSV);
    AccessibilityUtil.getAccessibleComponent(exportCSVButton, "importexport.exportButtonCSV");

    JPanel exportSubDataModePanel = new JPanel();
    exportSubDataModePanel.setLayout(new MigLayout("fillx"));

    exportButtonPanel = new JPanel();
    exportButtonPanel.setBackground(ColourScheme.backgroundColour);
    exportButtonPanel.setLayout(new MigLayout(""));

    exportDetailLabel = new JTextArea();
    UIUtil.makeLabelStyle(exportDetailLabel);
    UIUtil.focusableTextComponent(exportDetailLabel);

    exportSubDataModePanel.add(UIUtil.getWellBehavedTextArea(exportDetailLabel), "w 400, growx, wrap");
    exportSubDataModePanel.setBackground(ColourScheme.backgroundColour);

    // The label for the back button is set later in updateUserInterface, once the source screen is
    // known.
    backToButton = new PDVButton();
    backToButton.setActionCommand(BACK_TO);
    backToButton.addActionListener(this);

    exportButtonPanel.add(exportCSVButton, "west");
    exportButtonPanel.add(exportSubDataModeButton, "gapleft 5, west");
    exportButtonPanel.add(backToButton, "gapleft 40, east");

    exportSubDataModePanel.add(exportButtonPanel, "gaptop 20, growx, alignx left, wrap");

    backToIMExButton = new PDVButton();
    backToIMExButton.setActionCommand(BACK_IMPORT_EXPORT);
    backToIMExButton.addActionListener(this);
    AccessibilityUtil.getAccessibleComponent(backToIMExButton, "importexport.backtoimportexport");

    return exportSubDataModePanel;

  }

  /**
   * Builds the administrator export panel. exportAll is preselected, so the group always returns a
   * selection in actionPerformed.
   */
  private JPanel generateExportDetailNormalMode() {

    exportNormalButton = new PDVButton();
    exportNormalButton.addActionListener(this);
    exportNormalButton.setActionCommand(EXPORT);
    AccessibilityUtil.getAccessibleComponent(exportNormalButton, "importexport.exportButton");

    JPanel exportPanel = new JPanel();
    exportPanel.setLayout(new MigLayout("fillx"));
    exportNormalDetailLabel = new FocusLabel();
    AccessibilityUtil.getAccessibleComponent(exportNormalDetailLabel, "importexport.exportcomplete");
    exportPanel.add(exportNormalDetailLabel, "wrap");

    exportButtonGroup = new ButtonGroup();
    exportUnactioned = new JRadioButton();
    exportUnactioned.setActionCommand(EXPORT_UNACTIONED);
    exportAll = new JRadioButton();
    exportAll.setActionCommand(EXPORT_ALL);
    exportAll.setSelected(true);

    // The panel label is tied to the first radio button for accessibility.
    exportNormalDetailLabel.setLabelFor(exportUnactioned);

    exportButtonGroup.add(exportUnactioned);
    exportButtonGroup.add(exportAll);

    exportUnactionedText = new JTextArea();
    exportAllText = new JTextArea();
    UIUtil.makeLabelStyle(exportUnactionedText);
    UIUtil.focusableTextComponent(exportUnactionedText);
    UIUtil.makeLabelStyle(exportAllText);
    UIUtil.focusableTextComponent(exportAllText);
    AccessibilityUtil.getAccessibleComponent(exportUnactionedText, "importexport.exportunactionedtext");
    AccessibilityUtil.getAccessibleComponent(exportAllText, "importexport.exportalltext");

    // A text area whose resource text is blank is made non-focusable so keyboard navigation skips
    // it.
    if (exportUnactionedText.getText().trim().isEmpty()) {
      exportUnactionedText.setFocusable(false);
    }

    if (exportAllText.getText().trim().isEmpty()) {
      exportAllText.setFocusable(false);
    }

    exportPanel.add(exportUnactioned, "wrap");
    exportPanel.add(UIUtil.getWellBehavedTextArea(exportUnactionedText), "growx, wrap");
    exportPanel.add(exportAll, "wrap");
    exportPanel.add(UIUtil.getWellBehavedTextArea(exportAllText), "growx, wrap");

    exportAll.setBackground(ColourScheme.backgroundColour);
    exportUnactioned.setBackground(ColourScheme.backgroundColour);
    exportPanel.setBackground(ColourScheme.backgroundColour);

    exportPanel.add(exportNormalButton, "gapleft 20, gaptop 10, alignx left, wrap");

    return exportPanel;

  }

  /**
   * Builds the assistant export panel with three choices. assistantExportAll is preselected so a
   * selection always exists.
   */
  private JPanel generateExportDetailAssistantNormalMode() {

    exportAssistantNormalButton = new PDVButton();
    exportAssistantNormalButton.addActionListener(this);
    exportAssistantNormalButton.setActionCommand(EXPORT);
    AccessibilityUtil.getAccessibleComponent(exportAssistantNormalButton, "importexport.exportButton");

    JPanel assistantExportPanel = new JPanel();
    assistantExportPanel.setLayout(new MigLayout("fillx"));
    assistantExportNormalDetailLabel = new FocusLabel();
    AccessibilityUtil.getAccessibleComponent(assistantExportNormalDetailLabel, "importexport.exportcompleteassistant");
    assistantExportPanel.add(assistantExportNormalDetailLabel, "wrap");

    assistantExportButtonGroup = new ButtonGroup();
    assistantExportModifiedSinceExport = new JRadioButton();
    assistantExportModifiedSinceExport.setActionCommand(EXPORT_MODIFIED);

    assistantExportActioned = new JRadioButton();
    assistantExportActioned.setActionCommand(EXPORT_ACTIONED);
    assistantExportAll = new JRadioButton();
    assistantExportAll.setActionCommand(EXPORT_ALL);
    assistantExportAll.setSelected(true);

    assistantExportNormalDetailLabel.setLabelFor(assistantExportModifiedSinceExport);

    assistantExportButtonGroup.add(assistantExportModifiedSinceExport);
    assistantExportButtonGroup.add(assistantExportActioned);
    assistantExportButtonGroup.add(assistantExportAll);

    assistantExportModifiedSinceExportText = new JTextArea();
    assistantExportActionedText = new JTextArea();
    assistantExportAllText = new JTextArea();
    UIUtil.makeLabelStyle(assistantExportActionedText);
    UIUtil.makeLabelStyle(assistantExportAllText);
    UIUtil.makeLabelStyle(assistantExportModifiedSinceExportText);
    AccessibilityUtil.getAccessibleComponent(assistantExportModifiedSinceExportText, "importexport.assistantexportmodifiedsinceexporttext");
    AccessibilityUtil.getAccessibleComponent(assistantExportActionedText, "importexport.assistantexportactionedtext");
    AccessibilityUtil.getAccessibleComponent(assistantExportAllText, "importexport.assistantexportalltext");

    // Here only an empty string makes the text area non-focusable; text made only of whitespace
    // stays focusable.
    if (assistantExportModifiedSinceExportText.getText().isEmpty()) {
      assistantExportModifiedSinceExportText.setFocusable(false);
    }

    if (assistantExportActionedText.getText().isEmpty()) {
      assistantExportActionedText.setFocusable(false);
    }

    if (assistantExportAllText.getText().isEmpty()) {
      assistantExportAllText.setFocusable(false);
    }

    assistantExportModifiedSinceExportPanel = new JPanel();
    assistantExportModifiedSinceExportPanel.setBackground(ColourScheme.backgroundColour);

    // Zero insets keep the radio button and its help button on one compact row inside the panel.
    assistantExportModifiedSinceExportPanel.setLayout(new MigLayout("insets 0 0 0 0"));

    assistantExportModifiedSinceExportPanel.add(assistantExportModifiedSinceExport);
    assistantExportModifiedSinceExportHelpButton = new PDVHelpButton("help.importexportassistant.exportmodified");
    assistantExportModifiedSinceExportPanel.add(assistantExportModifiedSinceExport);
    assistantExportModifiedSinceExportPanel.add(assistantExportModifiedSinceExportHelpButton, "alignx left");

    assistantExportPanel.add(assistantExportModifiedSinceExportPanel, "wrap");
    assistantExportPanel.add(UIUtil.getWellBehavedTextArea(assistantExportModifiedSinceExportText), "growx, wrap");
    assistantExportPanel.add(assistantExportActioned, "wrap");
    assistantExportPanel.add(UIUtil.getWellBehavedTextArea(assistantExportActionedText), "growx, wrap");
    assistantExportPanel.add(assistantExportAll, "wrap");
    assistantExportPanel.add(UIUtil.getWellBehavedTextArea(assistantExportAllText), "growx, wrap");

    assistantExportModifiedSinceExport.setBackground(ColourScheme.backgroundColour);
    assistantExportAll.setBackground(ColourScheme.backgroundColour);
    assistantExportActioned.setBackground(ColourScheme.backgroundColour);
    assistantExportPanel.setBackground(ColourScheme.backgroundColour);

    assistantExportPanel.add(exportAssistantNormalButton, "gapleft 20, gaptop 10, alignx left, wrap");

    return assistantExportPanel;

  }

  /**
   * Builds the import panel shared by both modes. importNewer is preselected. The help buttons are
   * created without a bundle; updateUserInterface sets it per mode.
   */
  private JPanel generateImportDetailNormalMode() {

    //import
    JPanel importPanel = new JPanel();

    importButton = new PDVButton();
    importButton.addActionListener(this);
    importButton.setActionCommand(IMPORT);
    AccessibilityUtil.getAccessibleComponent(importButton, "importexport.importButton");

    importPanel.setLayout(new MigLayout("fillx"));

    importButtonGroup = new ButtonGroup();
    importAll = new JRadioButton();
    importAll.setActionCommand(IMPORT_ALL);
    importNewer = new JRadioButton();
    importNewer.setActionCommand(IMPORT_NEWER);
    importNewer.setSelected(true);
    importNewerHelpButton = new PDVHelpButton();
    importNewerText = new JTextArea();
    importAllHelpButton = new PDVHelpButton();
    importAllText = new JTextArea();

    UIUtil.makeLabelStyle(importNewerText);
    UIUtil.focusableTextComponent(importNewerText);
    UIUtil.makeLabelStyle(importAllText);
    UIUtil.focusableTextComponent(importAllText);
    AccessibilityUtil.getAccessibleComponent(importNewer, "importexport.importnewer");
    AccessibilityUtil.getAccessibleComponent(importAll, "importexport.importall");

    importLabel = new FocusLabel();
    AccessibilityUtil.getAccessibleComponent(importLabel, "importexport.import");
    // The import label is tied to the preselected "newer" radio button.
    importLabel.setLabelFor(importNewer);

    importButtonGroup.add(importNewer);
    importButtonGroup.add(importAll);

    importPanel.add(importLabel, "spanx, wrap");

    importNewerPanel = new JPanel();
    importNewerPanel.setLayout(new MigLayout("insets 0 0 0 0"));
    importNewerPanel.add(importNewer);
    importNewerPanel.add(importNewerHelpButton, "alignx left");

    importPanel.add(importNewerPanel, "alignx left, wrap");
    importPanel.add(UIUtil.getWellBehavedTextArea(importNewerText), "spanx, growx, wrap");

    importAllPanel = new JPanel();
    importAllPanel.setLayout(new MigLayout("insets 0 0 0 0"));
    importAllPanel.add(importAll);
    importAllPanel.add(importAllHelpButton, "alignx left");

    importPanel.add(importAllPanel, "alignx left, wrap");

    importPanel.add(UIUtil.getWellBehavedTextArea(importAllText), "spanx, growx, wrap");

    importPanel.add(importButton, "gapleft 20, gaptop 10, alignx left, wrap");
    // inherit parent bg
    importAllPanel.setBackground(ColourScheme.backgroundColour);
    importNewerPanel.setBackground(ColourScheme.backgroundColour);

    importAll.setBackground(ColourScheme.backgroundColour);
    importNewer.setBackground(ColourScheme.backgroundColour);
    importPanel.setBackground(ColourScheme.backgroundColour);
    return importPanel;
  }

  @Override
  public String uniqueScreenId() {
    // Returns the identifier set by the most recent updateUserInterface, which is null before the
    // first render.
    return uniqueScreenId;
  }

  @Override
  public void menuClicked(ActionEvent ae) {
    // do nothing
  }


  @Override
  public void setInitialFocus() {
    // Focus starts on the title label; it is created in createUserInterface, so this assumes the
    // panel has been rendered.
    this.importExportTitleLabel.requestFocus();
  }

}
