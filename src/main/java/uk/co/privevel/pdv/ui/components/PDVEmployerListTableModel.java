/*
 * Table model listing employers from EmployerList.get(), with columns for name, reference and
 * unactioned, actioned and total notice counts. Activating a row sets the parent screen's employer
 * reference context from that row and opens the notice summary screen. updateModel re-reads the
 * list.
 */
package uk.co.privevel.pdv.ui.components;

import java.util.List;

import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.controller.EmployerList;
import uk.co.privevel.pdv.controller.Search;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.ui.screens.PAYEScreen;

public class PDVEmployerListTableModel extends PDVTableModel {

	/**
	 * Replaced on each load; getRowCount and getValueAt need it to be non-null.
	 */
	private List<AgentEmployer.EmployerDetail> employerDetails;

	public PDVEmployerListTableModel(Search.NoticeResultDisplayHelper displayHelper, PAYEScreen payeScreen) {
		super(displayHelper, payeScreen);
		// Runs after super() returns, so the field initialisers below are already set.
		loadEmployerList();
	}

	private String[] columnName = { "employerlist.header.employername",
									"employerlist.header.reference",
									"employerlist.header.unactioned",
									"employerlist.header.actioned",
									"employerlist.header.total"};

	/**
	 * Column classes are indexed in the same order as columnName; getColumnCount returns
	 * columnName's length.
	 */
	private Class<?>[] columnClasses = {String.class, String.class, Integer.class, Integer.class, Integer.class};

	private void loadEmployerList() {
		employerDetails = EmployerList.get();
	}

	@Override
	public Class<?> getColumnClass(int column) {
		return columnClasses[column];
	}

	@Override
	public String getColumnName(int column) {
		return columnName[column];
	}

	@Override
	public int getColumnCount() {
		return columnName.length;
	}

	@Override
	public int getRowCount() {
		return employerDetails.size();
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		// Any column index other than 0 to 4 gives null.
		switch (columnIndex) {
			case 0:
				return employerDetails.get(rowIndex).getEmployerName();
			case 1:
				return employerDetails.get(rowIndex).getEmployerReference();
			case 2:
				return new Long(employerDetails.get(rowIndex).getUnactionedNoticeCount());
			case 3:
				return new Long(employerDetails.get(rowIndex).getActionedNoticeCount());
			case 4:
				return new Long(employerDetails.get(rowIndex).getTotalNoticeCount());
		}
		return null;
	}

	@Override
	public void performActionFor(int row, int col, PDVTable table) {
		// row and column 1 are converted to view indexes because JTable.getValueAt takes view
		// coordinates; the reference text becomes the context. col is not used.
		payeScreen.getParent().setEmployerReferenceContext(
				table.getValueAt(table.convertRowIndexToView(row), table.convertColumnIndexToView(1)).toString());
		payeScreen.getParent().displaySubScreen(PAYEDesktopViewer.Screen.NOTICE_SUMMARY, null);
	}

	@Override
	public void updateModel() {
		loadEmployerList();
	}
}
