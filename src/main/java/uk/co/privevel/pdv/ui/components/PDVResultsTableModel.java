/*
 * Table model for search results whose row action opens the notice detail screen. It packs the
 * chosen notice, the full result list in the table's current display order, and the screen to
 * return to into screen data. It then asks the parent to show that data as a sub-screen.
 */
package uk.co.privevel.pdv.ui.components;

import uk.co.privevel.pdv.PAYEDesktopViewer;
import uk.co.privevel.pdv.controller.Search;
import uk.co.privevel.pdv.ui.screens.PAYEScreen;
import uk.co.privevel.pdv.ui.screens.PAYEScreenData;

public class PDVResultsTableModel extends PDVTableModel {

  public PDVResultsTableModel(final Search.NoticeResultDisplayHelper displayHelper, 
  		final PAYEScreen payeScreen) {
    super(displayHelper, payeScreen);
  }

  private void displayNoticeDetailScreenForRow(final int row, final PDVTable table) {
    final PAYEScreenData data = new PAYEScreenData(PAYEDesktopViewer.Screen.RESULTS);
    // The row value is used directly as an index into displayHelper.getResults().
    data.addData("notice", displayHelper.getResults().get(row));
    data.addData("noticelist", displayHelper.getListOfResultsInTableOrder(table));
    // The source screen of the current results screen is passed on so that the detail screen knows
    // where the results came from.
    data.addData("grandparentscreen", payeScreen.getDataForScreen().getSourceScreen());
    payeScreen.getParent().displaySubScreen(PAYEDesktopViewer.Screen.NOTICE_DETAIL, data);
  }

  public void performActionFor(final int row, final int col, final PDVTable table) {
    displayNoticeDetailScreenForRow(row, table);
  }

	public void updateModel() {
		// Nothing
  }
}
