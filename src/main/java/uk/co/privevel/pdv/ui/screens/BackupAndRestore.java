/*
 * Provides the backup-and-restore screen. It can write every profile's notices to a UTF-8 XML
 * file, read such a file back, archive notices from before a chosen tax year to a file and then
 * remove them, restore an archive, and delete the current profile. All buttons and the tax-year
 * combo share one listener, actionPerformed, which branches on the action command string. A full
 * restore first validates the file in checkRestoreFile, takes a temporary database backup, deletes
 * all notices and profiles, and then imports; if the import fails after data was removed, it rolls
 * back to the temporary backup. The panel is built once by createUserInterface, and later
 * renderPanel calls only refresh the parts that depend on whether there is one profile or several.
 */
package uk.co.privevel.pdv.ui.screens;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.xml.namespace.QName;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import net.miginfocom.swing.MigLayout;

import org.apache.axiom.om.OMDocument;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.OMNode;
import org.apache.log4j.Logger;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.codes.DialogCode;
import uk.co.privevel.pdv.codes.ErrorCode;
import uk.co.privevel.pdv.config.ApplicationMode;
import uk.co.privevel.pdv.config.DatabaseConfig;
import uk.co.privevel.pdv.controller.Deleting;
import uk.co.privevel.pdv.controller.Mode;
import uk.co.privevel.pdv.data.in.NoticeImportException;
import uk.co.privevel.pdv.data.in.NoticeXMLNotExportedForCurrentPurposeException;
import uk.co.privevel.pdv.data.in.NoticeXMLVersionException;
import uk.co.privevel.pdv.data.in.XMLImport;
import uk.co.privevel.pdv.data.out.XMLExport;
import uk.co.privevel.pdv.db.Database;
import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.Profile;
import uk.co.privevel.pdv.model.helper.AgentEmployerParser;
import uk.co.privevel.pdv.model.helper.Count;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.model.helper.SearchFieldList;
import uk.co.privevel.pdv.model.helper.TaxYearValueList;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.LayoutUtil;
import uk.co.privevel.pdv.ui.Messages;
import uk.co.privevel.pdv.ui.components.FocusLabel;
import uk.co.privevel.pdv.ui.components.PDVButton;
import uk.co.privevel.pdv.ui.components.PDVDecoratedPanel;
import uk.co.privevel.pdv.ui.components.PDVHelpButton;
import uk.co.privevel.pdv.ui.components.PDVLabel;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.resources.Resources;
import uk.co.privevel.util.XMLUtil;

/**
 * Screen whose components are created lazily on the first renderPanel call, so most fields stay
 * null until then; actionPerformed and updateUserInterface both assume the interface has already
 * been built.
 */
public class BackupAndRestore extends AbstractPAYEScreen implements ActionListener {
	
	/**
	 * Action command strings: each button and the combo sets one of these, and actionPerformed
	 * compares against them to pick a branch. TAX_YEAR_SELECTED comes from the tax-year combo
	 * rather than from a button.
	 */
	private final static String TAX_YEAR_SELECTED = "TaxYearSelected";
	private final static String RESTORE = "RESTORE";
	private final static String BACKUP = "BACKUP";
	private final static String DELETE = "DELETE";
	private final static String ARCHIVE = "ARCHIVE";
	private final static String ARCHIVE_RESTORE = "ARCHIVE_RESTORE";

	protected static Logger logger = Logger.getLogger(BackupAndRestore.class);
	
	/**
	 * Root panel returned by renderPanel and used as the owner of every dialog; it is non-null
	 * once createUserInterface has run, which is how renderPanel decides between building and
	 * updating.
	 */
	protected JPanel parentPanel;

	protected PDVDecoratedPanel decoratedPanel;
	protected PDVLabel backupAndRestoreTitleLabel;
	
	protected JPanel contentPanel;
	
	protected JPanel databaseLocationPanel;
	protected FocusLabel databaseLocationTitleLabel;
	protected JTextArea businessText;
	
	protected FocusLabel databaseLocationLabel;
	protected JTextField databaseLocationField;
	protected PDVButton browseForDatabaseLocationButton;
	protected JToggleButton allowDatabaseLocationChange;
	protected PDVButton commitDatabasePathChangeButton;
	
	protected FocusLabel manualDatabaseBackupLocationTitleLabel;
	protected FocusLabel manualDatabaseBackupLocationLabel;
	protected JTextField manualDatabaseBackupLocationField;
	protected PDVButton manualBrowseForBackupLocationButton;
	
	protected FocusLabel lastManualBackupLabel;
	protected FocusLabel lastManualBackupLocationLabel;
	protected FocusLabel lastManualBackupLocationValue;
	protected FocusLabel lastManualBackupTimeLabel;
	protected FocusLabel lastManualBackupTimeValue;
	protected PDVButton backupDataNowButton;
	
	protected DatabaseConfig databaseConfig;
	
	protected FocusLabel databaseRestoreTitleLabel;
	
	protected PDVDecoratedPanel mainPanel;
		
	/** If there is a fatal error when displaying this screen then set this to true to prevent use of any menu options */
	private boolean disableAllMenuItems = false;

    private JPanel backupPanel;
	private JPanel restorePanel;
    private PDVButton backupButton;
	private PDVButton restoreButton;
	
	// archive and archive restore components
	private JPanel archivePanel;
	private JPanel archiveRestorePanel;
	private PDVButton archiveButton;
	private PDVButton archiveRestoreButton;
	/**
	 * Index 0 holds a prompt entry rather than a tax year, so the tax years start at index 1.
	 */
	private JComboBox archiveSelectCombo;
	/**
	 * Tax years in the same order as the combo entries after the prompt, so combo index i maps to
	 * element i - 1; used to turn the selection into the year passed to the archive query.
	 */
	private List<SearchFieldList.SearchFieldValueItem> taxYearValueList;
	private FocusLabel backupLabel;
	private JTextArea backupBusiness;
	private FocusLabel restoreLabel;
	private JTextArea restoreBusiness;
	private FocusLabel archiveLabel;
	private JTextArea archiveBusiness;
	private FocusLabel archiveRestoreLabel;
	private JTextArea archiveRestoreBusiness;
	private FocusLabel taxYearLabel;
	private JPanel archiveTaxPanel;

	// help content differs for single and multi profile
	private PDVHelpButton generalHelpButton;

	// delete all data components
	private JPanel deletePanel;
	private FocusLabel deleteLabel;
	private JTextArea deleteBusiness;
	private PDVButton deleteButton;
	
	
	/**
	 * Delete help text loaded in createUserInterface and given to the help button only while there
	 * is a single profile; multi-profile help gets empty strings instead.
	 */
	private String deleteDataHelp;
	private String deleteDataMnemonicHelp;
	
	/**
	 * Restore and archive restore share one path, differing in the confirmation, the permitted
	 * export purposes and whether existing data is wiped first. Backup and archive share another
	 * path, differing in which notices are selected and whether they are deleted after writing.
	 */
	public void actionPerformed(ActionEvent actionEvent) {

		if (actionEvent.getActionCommand().equals(RESTORE) || actionEvent.getActionCommand().equals(ARCHIVE_RESTORE)) {
			boolean archive = actionEvent.getActionCommand().equals(ARCHIVE_RESTORE);
			// if not an archive restore then confirm before overwriting notices
			boolean dataDeleted = false;
			// Set by every caught failure below; together with dataDeleted it decides whether the
			// temporary backup is rolled back or just discarded.
			boolean importError = false;
			if (archive 	// the archive restore does not result in overwritten notices so database backup and confirmation not required
			 || Messages.showOptionMessage(DialogCode.RESTORE_DELETE_WARNING, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.deletewarning", 0, 2, new String[]{})) {
				// A null file means the dialog was cancelled, and nothing further happens.
				File file = Messages.showRestoreDialog(DialogCode.RESTORE_DIALOG, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.restoredialog", "backupandrestore.filter");
				if (file != null) {
					try {
						// Validation runs before any deletion, so a file with the wrong purpose, a
						// newer format version or unreadable XML leaves the database untouched.
						checkRestoreFile(file, archive);
						// if not an archive restore then delete all notices before restoring them
						// this is only after the file has been checked
						if (!archive) {
							// create a temporary backup of the existing database before deleting any data
							// this is saved to a temporary location and can be used as a recovery if something goes wrong mid-import
							try {
								logger.info("Creating temporary backup of the database prior to restore process");
								// A failed temporary backup stops the restore before any data is
								// deleted.
								Database.createTemporaryBackup();
							} catch (IOException e) {
								logger.error("Unable to create temporary backup of the database prior to restore process", e);
								throw new NoticeImportException(e);
							}
							
							Connection connection = null;
							try {
								// Notices are removed first, then the profile manager deletes the
								// profiles on the same connection and reloads its in-memory
								// profiles.
								connection = Database.instance().getConnection();
								
								// delete notices and profiles
								Notice.deleteAllNotices(connection);
								
								ProfileManager.getInstance().deleteAllAndReload(connection);
								// Set only after both deletions have returned; from here on, a
								// failure is recovered from the temporary backup.
								dataDeleted = true;
							} finally {
								// Closed on every path, including when a deletion throws.
								Database.closeConnection(connection);
							}
						}
						XMLImport.ImportDetail importDetail = null;
				    	try {
				    		// OVERWRITE import that accepts only the export purposes
				    		// checkRestoreFile also allowed: the archive mode for an archive
				    		// restore, either backup mode otherwise. Any Throwable, including
				    		// runtime errors, is wrapped so it takes the same error-dialog and
				    		// recovery path as a validation failure.
				    		importDetail = XMLImport.importNoticeXML(XMLImport.Mode.OVERWRITE, (archive ? new XMLExport.Mode[]{XMLExport.Mode.FOR_ARCHIVE} : new XMLExport.Mode[]{XMLExport.Mode.FOR_BACKUP_ADMINISTRATOR, XMLExport.Mode.FOR_BACKUP_ASSISTANT}), file, true, new AgentEmployerParser());
		    			} catch (Throwable e) {
		    				throw new NoticeImportException(e);
				    	}
						// Shown before any navigation, with the notices-read and notices-imported
						// counts passed as the two message arguments.
						Messages.showInfoMessage(DialogCode.RESTORE_SUCCESS, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.restored", new Integer(importDetail.noticesRead).toString(), new Integer(importDetail.noticesImported).toString());
						// When nothing was imported the screen stays as it is; otherwise the count
						// cache, the profile context and the visible screen are refreshed.
						if (importDetail.noticesImported > 0) {
							// resets the count cache to all zeros to reflect the new notices to be counted 
							Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).refreshCountCache();
							// refreshes the profile context
							getParent().refreshProfileContext(true);
							// Next screen: a full restore with several profiles goes to the
							// profile screen; otherwise employer mode shows the notice summary and
							// any other mode the employer list.
							if (!archive && ProfileManager.getInstance().isMultiProfile()) {
								getParent().displaySubScreen(PAYEDesktopViewer.Screen.PROFILE, null);
							} else if (Mode.getApplicationMode() == ApplicationMode.EMPLOYER) {
								getParent().displaySubScreen(PAYEDesktopViewer.Screen.NOTICE_SUMMARY, null);
							} else {
								getParent().displaySubScreen(PAYEDesktopViewer.Screen.EMPLOYER_LIST, null);
							}
						}
					} catch (NoticeImportException e1) {
						importError = true;
						// The cause is cast to match these checks. For example, a file exported
						// FOR_ARCHIVE and chosen with Restore fails the purpose check against
						// FOR_BACKUP_ADMINISTRATOR, the first allowed mode, and the message names
						// both through xmlexportpurpose.* resource keys.
						if (e1.isExportPurposeException()) {
							// Notices not exported for the purpose chosen
							NoticeXMLNotExportedForCurrentPurposeException purposeException = (NoticeXMLNotExportedForCurrentPurposeException)e1.getCause();
							Messages.showErrorMessage(ErrorCode.WRONG_PURPOSE_IMPORT, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.backuppurposeerror", Resources.getString("xmlexportpurpose." + purposeException.getExportedFor()), Resources.getString("xmlexportpurpose." + purposeException.getExportedForExpected()));
						} else if (e1.isVersionException()) {
							logger.error("invalid file format version: " + ((NoticeXMLVersionException)e1.getCause()).getVersion(), e1);
							Messages.showErrorMessage(ErrorCode.RESTORE_VERSION, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.noticerestoreversionerror");
						} else {
							// invalid file format
							logger.error("error on xml restore ", e1);
							Messages.showErrorMessage(ErrorCode.RESTORE_GENERAL, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.noticerestoreerror", Messages.errorAgainContactDetails());
						}
					} catch (SQLException e1) {
						importError = true;
						logger.error("error on xml restore ", e1);
						Messages.showErrorMessage(ErrorCode.RESTORE_SQL, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.writedatabaseerror", Messages.errorAgainContactDetails());
					} 
					// if there was an error mid-restore then the database may be in a corrupt state
					// a prior backup of the database will have been made - attempt to restore from this
					if (importError && dataDeleted) { 					
						try {
							logger.info("A problem occurred during the database restore operation, attempting to recover using temporary backup");
							// Order matters: restore the database, then drop the temporary copy,
							// then reload profiles so the in-memory profile list reflects the
							// recovered data. A failure here is only logged, since the user has
							// already seen the import error dialog.
							Database.restoreFromTemporaryBackup();
							Database.deleteTemporaryBackup();
							ProfileManager.getInstance().reload();
						} catch (SQLException e) {
							logger.error("There was a problem with restoring the database from a temporary backup", e);
						} catch (IOException e) {
							logger.error("There was a problem with restoring the database from a temporary backup", e);
						}		
					} else if (dataDeleted) {
						// After a successful full restore the temporary backup is no longer
						// needed. Archive restores never set dataDeleted, so neither branch runs
						// for them.
						Database.deleteTemporaryBackup();
					}
				}
			}
		} else if (actionEvent.getActionCommand().equals(BACKUP) || actionEvent.getActionCommand().equals(ARCHIVE)) {
			boolean archive = actionEvent.getActionCommand().equals(ARCHIVE);
			// Backup asks for no confirmation; archive does, because archived notices are removed
			// from the database once written.
			if (!archive || Messages.showOptionMessage(DialogCode.ARCHIVE_DELETE_WARNING, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.archivedeletewarning", 0, 2, new String[]{})) {
				// tax year before which notices are archived; -1 if no tax year is selected
				int archiveTaxYear = -1;
				if (archive) {
					// Example: with the prompt followed by three years and index 2 selected,
					// taxYearValueList.get(1) supplies the year, parsed from its search value.
					// Index 0 leaves -1, and the archive button is disabled while the prompt is
					// selected.
					int archiveSelectedIndex = archiveSelectCombo.getSelectedIndex();
					if (archiveSelectedIndex > 0) {
						archiveTaxYear = (new Integer(taxYearValueList.get(archiveSelectedIndex - 1).getValueForSearch())).intValue();
					}
				}
				Connection connection = null;
				try {
					// Both dialogs use the same file filter key. A null result from cancelling
					// skips the export, but the archive refresh after this block still runs.
					File file = archive ? Messages.showArchiveDialog(DialogCode.ARCHIVE_DIALOG, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.archivedialog", "backupandrestore.filter") : Messages.showBackupDialog(DialogCode.BACKUP_DIALOG, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.backupdialog", "backupandrestore.filter");
					if (file != null) {
						connection = Database.instance().getConnection();
					    List<XMLExport.ProfileNotice> profileNotices = new ArrayList<XMLExport.ProfileNotice>();
						int noticeCount = 0;
						// Every profile is exported, not just the current one, and each profile's
						// notices are grouped with it so the file records which profile they
						// belong to.
						for (Profile profile : ProfileManager.getInstance().getProfiles()) {
                            List<Notice> notices = (archive ? Notice.findAllBeforeTaxYear(profile.getProfileId().longValue(), archiveTaxYear, connection) : Notice.findAll(profile.getProfileId().longValue(), connection));
							profileNotices.add(new XMLExport.ProfileNotice(profile, notices));
							noticeCount += notices.size();
						}
					    BufferedWriter fileWriter = null;
						// With zero notices, no file is opened or written and only an information
						// message is shown.
						if (noticeCount > 0) {
					    	// warn user about large number of notices that may take a while to backup
					    	sizeWarning(noticeCount);
			            	// The encoding is fixed to UTF-8 rather than left to the platform
			            	// default, so the file is written the same way on every machine.
			            	fileWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), Charset.forName("UTF-8")));
							// The export purpose written into the file is the archive mode, or
							// else a backup mode marking whether the application is in assistant
							// or administrator mode. checkRestoreFile later compares this purpose
							// with the operation being performed.
							XMLExport.writeXML((archive ? XMLExport.Mode.FOR_ARCHIVE : (getParent().isAssistantMode() ? XMLExport.Mode.FOR_BACKUP_ASSISTANT : XMLExport.Mode.FOR_BACKUP_ADMINISTRATOR)), profileNotices, fileWriter, false, connection);
							if (archive) {
								// only delete the notices after writing the data - in the case of a disk full error then no data would be
								// lost.
								for (XMLExport.ProfileNotice profileNotice : profileNotices) {
									for (Notice notice : profileNotice.getNotices()) {
										Notice.deleteNotice(notice.getProfileId(), notice.getSequenceNumber(), notice.getNoticeType(), connection);
									}
								}
							}
							// The count shown is the number of notices written, which for an
							// archive is also the number deleted.
							Messages.showInfoMessage((archive ? DialogCode.ARCHIVE_SUCCESS : DialogCode.BACKUP_SUCCESS), PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, (archive ? "backupandrestore.archived": "backupandrestore.backedup"), new Integer(noticeCount).toString(), file.getAbsolutePath());
					    } else {
					    	Messages.showInfoMessage((archive ? DialogCode.NOTHING_ARCHIVE : DialogCode.NOTHING_BACKUP), PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, (archive ? "backupandrestore.nonoticesforarchive" : "backupandrestore.nonoticesforbackup"));
					    }
						if (fileWriter != null) {
							fileWriter.close();
						}
					}
				} catch (IOException e1) {
					logger.error("error on xml backup ", e1);
					Messages.showErrorMessage((archive ? ErrorCode.ARCHIVE_IO : ErrorCode.BACKUP_IO), PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, (archive ? "backupandrestore.noticearchiveerror": "backupandrestore.noticebackuperror"), Messages.errorAgainContactDetails()); 
				} catch (SQLException e1) {
					logger.error("error reading notices from database for backup ", e1);
					Messages.showErrorMessage((archive ? ErrorCode.ARCHIVE_SQL : ErrorCode.BACKUP_SQL), PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, (archive ? "backupandrestore.archivereaddatabaseerror" : "backupandrestore.readdatabaseerror"), Messages.errorAgainContactDetails()); 
				} finally {
					// One connection serves the reads, the export and the archive deletions, and
					// it is closed on every path.
					Database.closeConnection(connection);
				}
				// after an archive reset the screen so that the archive is unselected and the notices no longer available
				if (archive) {
				    // resets the count cache to all zeros to reflect the new notices to be counted 
				    Count.getInstance(ProfileManager.getInstance().getCurrentProfileId()).refreshCountCache();
			    	// need a refresh to pick up the changes in the select combo
			    	PAYEScreenData data = new PAYEScreenData(PAYEDesktopViewer.Screen.BACKUP_RESTORE);
			    	// This refresh runs whenever the archive was confirmed, including when the
			    	// file dialog was cancelled or an error was reported.
			    	data.setRefresh(true);
					getParent().displaySubScreen(PAYEDesktopViewer.Screen.BACKUP_RESTORE, data);
				}
			}						
		} else if (actionEvent.getActionCommand().equals(DELETE)) {
			// Deletes only the current profile after confirmation, then refreshes the profile
			// context and returns to the start screen.
			if (Messages.showOptionMessage(DialogCode.DELETE_PROFILE, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.option.delete")) {
				Deleting.deleteProfile(ProfileManager.getInstance().getCurrentProfileId());
				getParent().refreshProfileContext(true);
				getParent().displayStartScreen(false);
			}
		} else if (actionEvent.getActionCommand().equals(TAX_YEAR_SELECTED)) {
			// Archiving needs a real tax year, so the button is enabled only when an entry past
			// the prompt at index 0 is chosen.
			archiveButton.setEnabled(archiveSelectCombo.getSelectedIndex() != 0);
		}
	}


	/**
	 * Attribute and element names in the notice XML that checkRestoreFile reads.
	 */
	private final static String FOR = "for";
	private final static String EMPLOYER_REFERENCE = "employerReference";
	private final static String PROFILE_KEY = "profileKey";
	private final static String NOTICE_PROFILE = "NoticeProfile";
	private final static String EMPLOYER = "Employer";
	private final static String NAME = "name";
	private final static String REFERENCE = "reference";
	private final static String FIRST_SEEN = "firstSeen";
	private final static String ALIAS = "alias";

	
	/**
	 * Parses the whole file and rejects it, wrapped in NoticeImportException, if its export
	 * purpose doesn't match the operation or its format version is newer than
	 * Notice.xmlExportImportFormatVersion. The database is neither read nor changed here.
	 */
	private void checkRestoreFile(File file, boolean archive) throws NoticeImportException {
		try {
			OMDocument document = XMLUtil.createDocumentFromFile(file);
			Double version = Double.valueOf(document.getOMDocumentElement().getAttributeValue(new QName("version")));
			String exportedForString = document.getOMDocumentElement().getAttributeValue(new QName(FOR));
			// if there is an ExportedFor present then check that this file was written for the purpose of this application
			// if there is not ExportedFor then assume that it is ok (this may be a file written before ExportedFor was introduced)
			
			// check for either FOR_BACKUP_ADMINISTRATOR or FOR_BACKUP_ASSISTANT when restoring
			
			XMLExport.Mode[] exportedForExpected = null;
			if (archive) {
				exportedForExpected = new XMLExport.Mode[]{XMLExport.Mode.FOR_ARCHIVE};
			} else {
				exportedForExpected = new XMLExport.Mode[]{XMLExport.Mode.FOR_BACKUP_ADMINISTRATOR, XMLExport.Mode.FOR_BACKUP_ASSISTANT};
			}
			
			// A file without a 'for' attribute skips the purpose check and is accepted; a file
			// with one must name a mode in exportedForExpected. On a mismatch, the expected mode
			// reported is the first entry, FOR_BACKUP_ADMINISTRATOR for a restore.
			if (exportedForString != null) {
					XMLExport.Mode exportedFor = XMLExport.Mode.valueOf(exportedForString);
					boolean matched = false;
					for (XMLExport.Mode exportedForExpectedMode : exportedForExpected) {
						if (exportedFor == exportedForExpectedMode) {
							matched = true;
							break;
						}
					}
					if (!matched) {
						throw new NoticeXMLNotExportedForCurrentPurposeException(exportedFor, exportedForExpected[0]);
					}
				}
	
			// Older and equal versions pass; only a newer format is refused. For instance, if the
			// supported version were 1.3, a file marked 1.4 would be rejected and one marked 1.2
			// accepted.
			if (version > Notice.xmlExportImportFormatVersion) {
				throw new NoticeXMLVersionException(version);
			}
			// the NoticeProfiles may not match the current config
			Iterator<OMElement> i = document.getOMDocumentElement().getChildren();
			while (i.hasNext()) {
				OMNode nodeToParse = i.next();
				if (nodeToParse instanceof OMElement && ((OMElement)nodeToParse).getLocalName().equals(NOTICE_PROFILE)) {
					OMElement elementToParse = (OMElement)nodeToParse;
					elementToParse.getAttributeValue(new QName(PROFILE_KEY));
					elementToParse.getAttributeValue(new QName(EMPLOYER_REFERENCE));
					elementToParse.getAttributeValue(new QName(ALIAS));
					Iterator<OMNode> n = elementToParse.getChildren();
					while (n.hasNext()) {
						OMNode node = n.next();
						if (node instanceof OMElement) {
							OMElement dataElementToParse = (OMElement)node;
							if (dataElementToParse.getLocalName().equals(EMPLOYER)) {
								dataElementToParse.getAttributeValue(new QName(NAME));
								dataElementToParse.getAttributeValue(new QName(REFERENCE));
								// The firstSeen attribute is only looked at for format 1.3 and
								// later.
								if (version >= 1.3) {
									dataElementToParse.getAttributeValue(new QName(FIRST_SEEN));
								}
							}
						}
					}
				}
			}
			
			
			
		} catch (FileNotFoundException e) {
			// Each of these failures, including XML parse and factory errors, is wrapped, so
			// actionPerformed can tell purpose and version problems apart from general format
			// errors by the cause.
			throw new NoticeImportException(e);
		} catch (XMLStreamException e) {
			throw new NoticeImportException(e);
		} catch (FactoryConfigurationError e) {
			throw new NoticeImportException(e);
		} catch (NoticeXMLVersionException e) {
			throw new NoticeImportException(e);
		} catch (NoticeXMLNotExportedForCurrentPurposeException e) {
			throw new NoticeImportException(e);
		} catch (OMException e) {
			throw new NoticeImportException(e);
		}
	}

	/**
	 * Informational only: the export continues after the dialog is dismissed. Exactly 5000 notices
	 * shows nothing, while 5001 shows the warning.
	 */
	private void sizeWarning(int size) {
		
		if (size > 5000) {
			Messages.showInfoMessage(DialogCode.EXPORT_SIZE_WARNING, PAYEDesktopViewer.Screen.BACKUP_RESTORE, parentPanel, "backupandrestore.sizewarning");
		}
	}
	
	/**
	 * Returns the list from disableListAllBut when disableAllMenuItems is set, otherwise null.
	 */
	public List<PAYEDesktopViewer.Screen> disableMenuOptions() {
		if (disableAllMenuItems) {
			return PAYEDesktopViewer.Screen.disableListAllBut();
		} else {
			return null;
		}
	}	
	
	public JPanel messagePanel() {
		return null;
	}

	/**
	 * The first call builds the interface; later calls reuse the same components and only re-apply
	 * profile-dependent settings, so the combo selection and fields are kept between visits.
	 */
	public JPanel renderPanel() {
		if (parentPanel != null) {
			updateUserInterface();
			return parentPanel;
		} else {
			return createUserInterface();
		}
	}
			
	/**
	 * Re-applies what depends on the profile count, which may change between visits: the delete
	 * panel and its help text appear only for a single profile. It also re-syncs the archive
	 * button with the combo, and it needs the components createUserInterface creates.
	 */
	private void updateUserInterface() {
		if (ProfileManager.getInstance().isSingleProfile()) {
			generalHelpButton.setBundle("help.backupandrestore.general",null, deleteDataHelp, deleteDataMnemonicHelp);
			deletePanel.setVisible(true);
		} else {
			generalHelpButton.setBundle("help.backupandrestore.general",null,"","");
			deletePanel.setVisible(false);
		}
		archiveButton.setEnabled(archiveSelectCombo.getSelectedIndex() != 0);
	}

	/**
	 * Builds all components once, wires every button and the combo to this listener, and lays them
	 * out. updateUserInterface is called last because it uses the help button, delete panel,
	 * archive button and combo created here.
	 */
	private JPanel createUserInterface() {
		databaseConfig = DatabaseConfig.getInstance();
		
		parentPanel = LayoutUtil.screenParentPanel();
		
		backupAndRestoreTitleLabel = UIUtil.makeTitleLabel("backup.toptitle");
		LayoutUtil.addHeaderLabelToParent(parentPanel, backupAndRestoreTitleLabel);
			
		decoratedPanel = new PDVDecoratedPanel();
		decoratedPanel.setTitle("backupandrestore.title");
		
		// Loaded once so that updateUserInterface can switch the help content without reading the
		// resources again.
		deleteDataHelp = Resources.getString("help.backupandrestore.delete.html");
		deleteDataMnemonicHelp = Resources.getString("help.backupandrestore.deletemnemonic.html");

		if (ProfileManager.getInstance().isSingleProfile()) {
			generalHelpButton = new PDVHelpButton("help.backupandrestore.general",null, deleteDataHelp, deleteDataMnemonicHelp);
		} else {
			generalHelpButton = new PDVHelpButton("help.backupandrestore.general",null, "","");
		}
		
		decoratedPanel.setGeneralHelpButton(generalHelpButton);
		LayoutUtil.addDecoratedPanelToParent(parentPanel, decoratedPanel);
		
		contentPanel = new JPanel();
		contentPanel.setLayout(new MigLayout("insets 0 0 0 0, gap 0, fillx"));
		contentPanel.setBackground(ColourScheme.backgroundColour);
		decoratedPanel.add(contentPanel, "align center, grow");
					
		backupPanel = new JPanel();
		backupPanel.setLayout(new MigLayout("fillx"));
		backupPanel.setBackground(ColourScheme.backgroundColour);

		deletePanel = new JPanel();
		deletePanel.setLayout(new MigLayout("fillx"));
		deletePanel.setBackground(ColourScheme.backgroundColour);
		
		
		restorePanel = new JPanel();
		restorePanel.setLayout(new MigLayout("fillx"));
		restorePanel.setBackground(ColourScheme.backgroundColour);
		
		archivePanel = new JPanel();
		archivePanel.setLayout(new MigLayout("fillx"));
		archivePanel.setBackground(ColourScheme.backgroundColour);
		
		archiveRestorePanel = new JPanel();
		archiveRestorePanel.setLayout(new MigLayout("fillx"));
		archiveRestorePanel.setBackground(ColourScheme.backgroundColour);
		
		// Two half-width columns: backup beside restore, archive beside archive restore, and
		// delete alone on the last row.
		contentPanel.add(backupPanel, "width 50%, alignx left, aligny top");
		contentPanel.add(restorePanel, "width 50%, alignx left, aligny top, wrap");
		contentPanel.add(archivePanel, "width 50%, alignx left, aligny top");
		contentPanel.add(archiveRestorePanel, "width 50%, alignx left, aligny top, wrap");
		contentPanel.add(deletePanel, "width 50%, alignx left, aligny top");

        backupButton = new PDVButton();
        AccessibilityUtil.getAccessibleComponent(backupButton,"backupandrestore.backupbutton");
        backupButton.setActionCommand(BACKUP);
        backupButton.addActionListener(this);
        
        deleteButton = new PDVButton();
        AccessibilityUtil.getAccessibleComponent(deleteButton,"backupandrestore.deletebutton");
        deleteButton.setActionCommand(DELETE);
        deleteButton.addActionListener(this);
        
		restoreButton = new PDVButton();
        AccessibilityUtil.getAccessibleComponent(restoreButton,"backupandrestore.restorebutton");
        restoreButton.setActionCommand(RESTORE);
        restoreButton.addActionListener(this);

		// archive related objects
        archiveButton = new PDVButton();
        AccessibilityUtil.getAccessibleComponent(archiveButton,"backupandrestore.archivebutton");
        archiveButton.setActionCommand(ARCHIVE);
        archiveButton.addActionListener(this);
        
        archiveSelectCombo = new JComboBox();
        AccessibilityUtil.getAccessibleComponent(archiveSelectCombo,"backupandrestore.archiveselectcombo");
        // The prompt is added first, so each tax year's combo index is one more than its index in
        // taxYearValueList.
        archiveSelectCombo.addItem(Resources.getString("backupandrestore.taxyear.select"));
        taxYearValueList = new TaxYearValueList().getValueList(null);
        for (SearchFieldList.SearchFieldValueItem toDisplay : taxYearValueList) {
        	archiveSelectCombo.addItem(toDisplay.getValueToDisplay());
        }
        // The selection is set before this listener is added, so no TAX_YEAR_SELECTED event fires
        // during construction; updateUserInterface sets the archive button's state instead.
        archiveSelectCombo.setSelectedIndex(0);
        archiveSelectCombo.setActionCommand(TAX_YEAR_SELECTED);
        archiveSelectCombo.addActionListener(this);

        archiveRestoreButton = new PDVButton();
        AccessibilityUtil.getAccessibleComponent(archiveRestoreButton,"backupandrestore.archiverestorebutton");
        archiveRestoreButton.setActionCommand(ARCHIVE_RESTORE);
        archiveRestoreButton.addActionListener(this);
        
		// Backup business components
        backupLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(backupLabel,"backupandrestore.backuplabel");
		backupBusiness = new JTextArea();
        AccessibilityUtil.getAccessibleComponent(backupBusiness,"backupandrestore.backupbusiness");
		UIUtil.makeLabelStyle(backupBusiness);
		UIUtil.focusableTextComponent(backupBusiness);
		
		backupPanel.add(backupLabel,"alignx left, wrap");
		backupPanel.add(UIUtil.getWellBehavedTextArea(backupBusiness),"alignx left, growx, wrap");
		backupPanel.add(backupButton,"alignx center");

		// DELETE business components
        deleteLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(deleteLabel,"backupandrestore.deletelabel");
		deleteBusiness = new JTextArea();
        AccessibilityUtil.getAccessibleComponent(deleteBusiness,"backupandrestore.deletebusiness");
		UIUtil.makeLabelStyle(deleteBusiness);
		UIUtil.focusableTextComponent(deleteBusiness);
		
		deletePanel.add(deleteLabel,"alignx left, wrap");
		deletePanel.add(UIUtil.getWellBehavedTextArea(deleteBusiness),"alignx left, growx, wrap");
		deletePanel.add(deleteButton,"alignx center");

		
		// Restore business components
		restoreLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(restoreLabel,"backupandrestore.restorelabel");
		restoreBusiness = new JTextArea();
        AccessibilityUtil.getAccessibleComponent(restoreBusiness,"backupandrestore.restorebusiness");
		UIUtil.makeLabelStyle(restoreBusiness);
		UIUtil.focusableTextComponent(restoreBusiness);
		
		restorePanel.add(restoreLabel,"alignx left, wrap");
		restorePanel.add(UIUtil.getWellBehavedTextArea(restoreBusiness),"alignx left, growx, wrap");
		restorePanel.add(restoreButton,"alignx center");

		// archive business components
        archiveLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(archiveLabel,"backupandrestore.archivelabel");
        taxYearLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(taxYearLabel,"backupandrestore.taxyearlabel");
        // Ties the tax-year label to the combo it describes.
        taxYearLabel.setLabelFor(archiveSelectCombo);
		archiveBusiness = new JTextArea();
        AccessibilityUtil.getAccessibleComponent(archiveBusiness,"backupandrestore.archivebusiness");
		UIUtil.makeLabelStyle(archiveBusiness);
		UIUtil.focusableTextComponent(archiveBusiness);
		
		archivePanel.add(archiveLabel,"alignx left, wrap");
		archivePanel.add(UIUtil.getWellBehavedTextArea(archiveBusiness),"alignx left, growx, wrap");
		archiveTaxPanel = new JPanel();
		archiveTaxPanel.setLayout(new MigLayout());
		archiveTaxPanel.setBackground(ColourScheme.backgroundColour);
		archiveTaxPanel.add(taxYearLabel);
		archiveTaxPanel.add(archiveSelectCombo, "gapleft 5, alignx left");
		archivePanel.add(archiveTaxPanel,"alignx center, wrap");
		archivePanel.add(archiveButton,"alignx center, wrap");
		
		// archive restore business components
        archiveRestoreLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(archiveRestoreLabel,"backupandrestore.archiverestorelabel");
		archiveRestoreBusiness = new JTextArea();
        AccessibilityUtil.getAccessibleComponent(archiveRestoreBusiness,"backupandrestore.archiverestorebusiness");
		UIUtil.makeLabelStyle(archiveRestoreBusiness);
		UIUtil.focusableTextComponent(archiveRestoreBusiness);
		
		archiveRestorePanel.add(archiveRestoreLabel,"alignx left, wrap");
		archiveRestorePanel.add(UIUtil.getWellBehavedTextArea(archiveRestoreBusiness),"alignx left, growx, wrap");
		archiveRestorePanel.add(archiveRestoreButton,"alignx center");
		// Applies the profile-dependent visibility and help, and disables the archive button while
		// the prompt is selected.
		updateUserInterface();
		
		return parentPanel;
	}

	
	public void setInitialFocus() {
		// The title label exists only after createUserInterface has run, so this relies on
		// renderPanel having been called first.
		backupAndRestoreTitleLabel.requestFocus();
	}
	
	public String uniqueScreenId() {
		return "BRS01";
	}

}
