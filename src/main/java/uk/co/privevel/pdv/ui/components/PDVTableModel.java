package uk.co.privevel.pdv.ui.components;

import javax.swing.table.AbstractTableModel;

import uk.co.privevel.pdv.controller.Search;
import uk.co.privevel.pdv.ui.screens.PAYEScreen;
import uk.co.privevel.resources.Resources;

/**
 * Base model of the tables shown by {@link PDVTable}. By default the rows, columns and headers
 * come from the display helper; a subclass with no helper (the employer list) supplies its own.
 * Column names are bundle keys: the table shows {@link #getHeaderStringToDisplay(int)}.
 */
public abstract class PDVTableModel extends AbstractTableModel {

	/**
	 * Prefix that turns a column name into its bundle key, e.g. a column named "name" gives the
	 * key "tableheader.name".
	 */
	private static final String HEADER_KEY_PREFIX = "tableheader.";

	/**
	 * Null for a model that supplies its own rows, columns and headers. The methods below that
	 * read it without a null check must then be overridden.
	 */
	protected Search.NoticeResultDisplayHelper displayHelper;
	protected PAYEScreen payeScreen;

	/**
	 * Either argument may be null here; nothing is checked until the table asks for data.
	 */
	public PDVTableModel(Search.NoticeResultDisplayHelper displayHelper, PAYEScreen payeScreen) {
		this.displayHelper = displayHelper;
		this.payeScreen = payeScreen;
	}

	/**
	 * Opens the row; row and col are model indexes.
	 */
	public abstract void performActionFor(int row, int col, PDVTable table);

	/**
	 * Reloads the data the model shows.
	 */
	public abstract void updateModel();

	public int getRowCount() {
		return displayHelper.getTotalRows();
	}

	public int getColumnCount() {
		return displayHelper.getTotalColumns();
	}

	/**
	 * The helper takes the column first and the row second, the reverse of the Swing order.
	 */
	public Object getValueAt(int rowIndex, int columnIndex) {
		return displayHelper.getCellDataToDisplay(columnIndex, rowIndex);
	}

	@Override
	public Class<?> getColumnClass(int columnIndex) {
		return displayHelper.getColumnClass(columnIndex);
	}

	@Override
	public String getColumnName(int column) {
		// Returns the bundle key, not display text; the table shows getHeaderStringToDisplay
		// instead.
		return HEADER_KEY_PREFIX + displayHelper.getColumnDataList().get(column).getColumnName();
	}

	/**
	 * The header text: the helper's, or the bundle text of the column name when there is no helper.
	 */
	public String getHeaderStringToDisplay(int column) {
		if (displayHelper != null) {
			return displayHelper.getHeaderStringToDisplay(column);
		}
		return Resources.getStringNoNull(getColumnName(column));
	}
}
