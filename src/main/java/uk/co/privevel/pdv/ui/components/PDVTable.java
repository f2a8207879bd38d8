package uk.co.privevel.pdv.ui.components;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.RowSorter;
import javax.swing.SortOrder;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.controller.Search;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.screens.PAYEScreen;
import uk.co.privevel.util.Util;

/**
 * Table over a {@link PDVTableModel}, sortable by any column (click a header). A double click or
 * Enter on a row asks the model to act on it, with the model's row and column indexes.
 */
public class PDVTable extends JTable {

	private static final String OPEN_ROW_ACTION = "openRow";

	private PAYEScreen payeScreen;

	public PDVTable(PAYEScreen payeScreen) {
		super();
		this.payeScreen = payeScreen;
		// Each new model gets a newly created sorter.
		setAutoCreateRowSorter(true);
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setFillsViewportHeight(true);
		setBackground(ColourScheme.backgroundColour);
		setForeground(ColourScheme.foregroundColour);
		setSelectionBackground(ColourScheme.tableHighlightColour);
		getTableHeader().setBackground(ColourScheme.hmrcTableHeader);

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Left double click only. rowAtPoint gives -1 below the last row, which
				// performActionFor ignores.
				if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
					performActionFor(rowAtPoint(e.getPoint()), columnAtPoint(e.getPoint()));
				}
			}
		});

		// Enter opens the selected row instead of moving to the next one.
		getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				OPEN_ROW_ACTION);
		getActionMap().put(OPEN_ROW_ACTION, new AbstractAction() {
			public void actionPerformed(ActionEvent e) {
				int column = getSelectedColumn();
				// With no selected column, column 0 stands in, so Enter still acts on the row.
				performActionFor(getSelectedRow(), column < 0 ? 0 : column);
			}
		});

		// The look and feel's renderer is kept and wrapped, so headers keep their look and sort
		// icon and only gain accessible text.
		final TableCellRenderer headerRenderer = getTableHeader().getDefaultRenderer();
		getTableHeader().setDefaultRenderer(new TableCellRenderer() {
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column) {
				Component component = headerRenderer.getTableCellRendererComponent(table, value, isSelected,
						hasFocus, row, column);
				if (component instanceof JComponent) {
					AccessibilityUtil.getAccessibleRendererComponent((JComponent) component, value,
							AccessibilityUtil.HEADER_CELL_RENDERER, row, column);
				}
				return component;
			}
		});
	}

	/**
	 * Shows the results held by the helper.
	 */
	public void setDisplayHelper(Search.NoticeResultDisplayHelper displayHelper) {
		// setModel creates a new sorter and columns; the columns are built by
		// createDefaultColumnsFromModel and sized by tableChanged.
		setModel(new PDVResultsTableModel(displayHelper, payeScreen));
	}

	/**
	 * Sorts the rows ascending on the given model column.
	 */
	public void setInitialSortedColumn(int column) {
		RowSorter<? extends TableModel> sorter = getRowSorter();
		if (sorter != null) {
			// Replaces any existing sort keys with this one column.
			sorter.setSortKeys(Collections.singletonList(new RowSorter.SortKey(column, SortOrder.ASCENDING)));
		}
	}

	/**
	 * Header values are the model's display strings; its column names are bundle keys.
	 */
	@Override
	public void createDefaultColumnsFromModel() {
		super.createDefaultColumnsFromModel();
		if (getModel() instanceof PDVTableModel) {
			PDVTableModel model = (PDVTableModel) getModel();
			for (int i = 0; i < getColumnModel().getColumnCount(); i++) {
				TableColumn column = getColumnModel().getColumn(i);
				// Looked up by model index, so each header stays right after columns are moved.
				column.setHeaderValue(model.getHeaderStringToDisplay(column.getModelIndex()));
			}
		}
	}

	/**
	 * Sizes the columns to their headers and cells whenever the model or its data change.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		super.tableChanged(e);
		// Sized after the super call, once the columns for a new structure exist.
		Util.calcColumnWidths(this);
	}

	/**
	 * The sorted column's header shows the sort icon, so the widths follow the sort keys. A sorter
	 * still on the old model is being replaced by setModel, which sizes the columns itself.
	 */
	@Override
	public void sorterChanged(RowSorterEvent e) {
		super.sorterChanged(e);
		// Other sorter events, such as re-sorting after data changes, leave the widths alone.
		if (e.getType() == RowSorterEvent.Type.SORT_ORDER_CHANGED && getRowSorter().getModel() == getModel()) {
			Util.calcColumnWidths(this);
		}
	}

	/**
	 * Fills the view while the columns fit in it; wider columns scroll sideways.
	 */
	@Override
	public boolean getScrollableTracksViewportWidth() {
		// getParent is not checked for null, so the table must be in a container, normally a
		// scroll pane viewport.
		return getPreferredSize().width < getParent().getWidth();
	}

	@Override
	public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
		Component component = super.prepareRenderer(renderer, row, column);
		if (component instanceof JComponent) {
			// The value of the same view cell the renderer shows.
			AccessibilityUtil.getAccessibleRendererComponent((JComponent) component, getValueAt(row, column),
					AccessibilityUtil.TABLE_CELL_RENDERER, row, column);
		}
		return component;
	}

	/**
	 * Passes the view row and column on to the model as model indexes.
	 */
	private void performActionFor(int viewRow, int viewColumn) {
		// -1 from rowAtPoint, no selection, or a model that is not a PDVTableModel all do nothing.
		if (viewRow < 0 || viewColumn < 0 || !(getModel() instanceof PDVTableModel)) {
			return;
		}
		((PDVTableModel) getModel()).performActionFor(convertRowIndexToModel(viewRow),
				convertColumnIndexToModel(viewColumn), this);
	}
}
