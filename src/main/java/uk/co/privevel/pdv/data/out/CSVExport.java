package uk.co.privevel.pdv.data.out;

import au.com.bytecode.opencsv.CSVWriter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import uk.co.privevel.pdv.model.Notice;
import uk.co.privevel.pdv.model.helper.NoticeCategory;
import uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeField;
import uk.co.privevel.pdv.model.helper.NoticeCategory.NoticeForm;
import uk.co.privevel.pdv.util.Converter;
import uk.co.privevel.resources.Resources;

public class CSVExport {

	/**
	 * Take a notice and spits out a string array of the properties to be
	 * exported to CSV
	 */
	public static String[] convertNoticeToCSVExportFormat(final Notice notice) {
		final NoticeForm noticeForm = NoticeCategory.getInstance()
				.getNoticeForm(notice.getFormType());
		// One cell per CSV export field of the notice's form, in the form's field order, so each
		// row lines up with the header built for the same form.
		final String[] exportArray = new String[noticeForm.getCsvExportFields()
				.size()];
		int i = 0;
		for (final NoticeField field : noticeForm.getCsvExportFields()) {

			Object value = notice.getPropertyValue(field.getName());

			exportArray[i++] = Converter.convertObjectToString(value,
					Converter.Mode.CSV);
		}
		return exportArray;
	}

	/**
	 * Builds the header row for a form from resource keys "csvexport." plus each export field
	 * name, in the same order as the data rows.
	 */
	public static String[] convertNoticeFormToCSVHeaderExportFormat(
			final NoticeForm noticeForm) {
		final String[] exportArray = new String[noticeForm.getCsvExportFields()
				.size()];
		int i = 0;
		for (final NoticeField field : noticeForm.getCsvExportFields()) {
			exportArray[i++] = Resources.getString("csvexport."
					+ field.getName());
		}
		return exportArray;
	}

	/**
	 * Does the actual export of the notice data into a CSV file.
	 * 
	 * @param fileToSave
	 *            the file to save the export as
	 * @param listOfResultsInTableOrder
	 *            the list of notices in the right order
	 * @return the number of notices written
	 * @throws IOException
	 *             thrown if there is an I/O problem writing the file.
	 */
	public static long exportNotices(final File fileToSave,
			final List<Notice> listOfResultsInTableOrder) throws IOException {
		long writtenCount = 0;
		final HashMap<String, List<Notice>> noticeListMap = new HashMap<String, List<Notice>>();

		// group the notices by form type, skipping forms without export fields
		for (Notice notice : listOfResultsInTableOrder) {
			final NoticeForm iForm = NoticeCategory.getInstance().getNoticeForm(
					notice.getFormType());
			// Notices whose form has no export fields are left out of the file and of the returned
			// count.
			if (iForm.getCsvExportFields().size() > 0) {
				List<Notice> noticeList = noticeListMap.get(notice
						.getFormType());
				if (noticeList == null) {
					noticeList = new ArrayList<Notice>();
					noticeListMap.put(notice.getFormType(), noticeList);
				}
				noticeList.add(notice);
			}
		}

		// get the set of in-use forms sorted alphabetically
		final String[] sortedFormName = noticeListMap.keySet().toArray(
				new String[0]);
		// Sorting the form type names makes the section order stable regardless of HashMap
		// iteration order; within a section, notices keep the order of the input list.
		Arrays.sort(sortedFormName);

		// OK, now we can write the file out with separators
		final CSVWriter writer = new CSVWriter(new FileWriter(fileToSave));
		for (String formName : sortedFormName) {
			// An empty row before each header separates one form's section from the next,
			// including before the first section.
			writer.writeNext(new String[] {});
			writer.writeNext(convertNoticeFormToCSVHeaderExportFormat(NoticeCategory
					.getInstance().getNoticeForm(formName)));
			writer.flush();
			for (Notice ir : noticeListMap.get(formName)) {
				// Counts only notices actually written, so skipped forms do not inflate the
				// result.
				writtenCount++;
				writer.writeNext(convertNoticeToCSVExportFormat(ir));
				writer.flush();

				// clear cache for memory save
				ir.clearXMLPropertyHashMap();
			}
		}
		// On an exception before this line the writer is not closed.
		writer.close();
		return writtenCount;
	}

}
