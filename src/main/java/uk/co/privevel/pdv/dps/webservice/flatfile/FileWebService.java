/*
 * Serves notices from flat files, one RandomAccessFile per notice type, where each notice's XML
 * lines are followed by one separator line carrying its sequence number. authenticate scans every
 * file once and builds maps from sequence number to the file offset just after that separator
 * line. countNotices and getNotices look up the offset for a high-water mark, seek there and scan
 * forward. A mark of 0 always means the start of the file. Each file's pointer is moved by every
 * call, so that position is state shared by all methods.
 */
package uk.co.privevel.pdv.dps.webservice.flatfile;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Logger;

import uk.co.privevel.pdv.dps.webservice.NoticeResponseWrapper;
import uk.co.privevel.pdv.dps.webservice.NoticeWebService;
import uk.co.privevel.pdv.dps.webservice.WebServiceException;
import uk.co.privevel.util.XMLUtil;

public class FileWebService implements NoticeWebService {
	private static Logger logger = Logger.getLogger(FileWebService.class);
	private HashMap<String, RandomAccessFile> readers;
	private String seperator;
	/**
	 * Sequence number to the offset just past its separator line, across all files; a number seen
	 * in more than one file keeps the offset read last.
	 */
	private HashMap<Long, Long> endLineOfMarkLocationMap = new HashMap<Long, Long>();
	/**
	 * Sorted keys of the map above, kept sorted so binary search works on them.
	 */
	private Long[] indexSearchArray;
	/**
	 * Per notice type, the same number-to-offset map built from that type's file alone.
	 */
	private HashMap<String, HashMap<Long, Long>> typeMarkLocationMaps = new HashMap<String, HashMap<Long, Long>>();
	private HashMap<String, Long[]> typeIndexSearchArrays = new HashMap<String, Long[]>();
	private String username;

	public static final String NOTICE_SEPERATOR = "##NOTICE-SEP##";

	public FileWebService(
			HashMap<String, RandomAccessFile> readers,
			String seperator) {
		this.readers = readers;
		this.seperator = seperator;
	}

	/**
	 * This reads the whole of input files and indexes the place that the
	 * highwater marks are to allow easy retreival
	 * 
	 * @throws IOException
	 */
	private void indexFiles() throws IOException {
		for (Map.Entry<String, RandomAccessFile> entry : readers.entrySet()) {
			RandomAccessFile fileReader = entry.getValue();
			HashMap<Long, Long> typeMap = new HashMap<Long, Long>();
			// Rewinds so indexing always starts from the top, whatever earlier reads left the
			// pointer at.
			fileReader.seek(0);
			String line = fileReader.readLine();
			while (line != null) {
				if (line != null && line.startsWith(seperator)) {
					// Removing the separator text leaves the number, e.g. with separator "SEP" the
					// line "SEP42" gives 42; any other leftover text throws NumberFormatException.
					long sequenceNo = Long.parseLong(line.replace(seperator, ""));
					Long offs;
					if ((offs = endLineOfMarkLocationMap.get(sequenceNo)) != null) {
						logger.info("Duplicate seqNo " + sequenceNo + " -> "
								+ fileReader.getFilePointer() + " was " + offs);
					}
					// After readLine the pointer is at the start of the next line, so a seek to
					// this offset lands on the first line of the following notice.
					endLineOfMarkLocationMap.put(sequenceNo, fileReader.getFilePointer());
					typeMap.put(sequenceNo, fileReader.getFilePointer());
					line = fileReader.readLine();
				}
				line = fileReader.readLine();
			}
			Long[] typeKeys = typeMap.keySet().toArray(new Long[0]);
			Arrays.sort(typeKeys);
			typeMarkLocationMaps.put(entry.getKey(), typeMap);
			typeIndexSearchArrays.put(entry.getKey(), typeKeys);
		}
		indexSearchArray = endLineOfMarkLocationMap.keySet().toArray(new Long[0]);
		Arrays.sort(indexSearchArray);
	}

	/**
	 * Given a highwater mark it finds the closest this or lower highwater mark
	 * in the file and returns the position in the file just after it
	 */
	public long convertHighWaterMarkToIndex(long highWaterMark) {
		if (highWaterMark == 0) {
			return 0L;
		} else {
			// A miss returns -(insertion point)-1; with keys [10, 20, 30] and mark 25 that is -3,
			// and -(-3)-2 = 1 selects 20, the closest lower mark. A mark of 5 gives -1, then -1,
			// so the start of the file.
			int index = Arrays.binarySearch(indexSearchArray, highWaterMark);
			if (index < 0) {
				// not indexed: fall back to the closest lower mark
				index = -index - 2;
				if (index < 0) {
					return 0L;
				}
			}
			return endLineOfMarkLocationMap.get(indexSearchArray[index]);
		}
	}

	/**
	 * Same search limited to one type's file; any non-zero mark needs the index built by
	 * authenticate first.
	 */
	private long convertHighWaterMarkToIndex(String noticeType, long highWaterMark) {
		if (highWaterMark == 0) {
			return 0L;
		}
		Long[] keys = typeIndexSearchArrays.get(noticeType);
		int index = Arrays.binarySearch(keys, highWaterMark);
		if (index < 0) {
			index = -index - 2;
			if (index < 0) {
				return 0L;
			}
		}
		return typeMarkLocationMaps.get(noticeType).get(keys[index]);
	}

	@SuppressWarnings("unused")
	public void authenticate() throws WebServiceException {
		try {
			// Indexing happens here, so this must run before counts or fetches that pass a
			// non-zero mark.
			indexFiles();
		} catch (IOException e) {
			throw new WebServiceException(e);
		}
	}

	@SuppressWarnings("unused")
	public synchronized long countNotices(String noticeType, long highWaterMark,
			String entityRef) throws WebServiceException {

		long count = 0;
		try {
			RandomAccessFile fileReader = readers.get(noticeType);
			// Counts separator lines after the given mark, i.e. the notices not yet fetched; a
			// mark of 0 counts the whole file.
			fileReader.seek(convertHighWaterMarkToIndex(noticeType, highWaterMark));

			String line = fileReader.readLine();
			while (line != null) {
				if (line != null && line.startsWith(seperator)) {
					count++;
				}
				line = fileReader.readLine();
			}
		} catch (IOException e) {
			throw new WebServiceException(e);
		}

		return count;
	}

	@SuppressWarnings("unused")
	public NoticeResponseWrapper getNotices(
			String noticeType,
			long highWaterMark,
			int noOfItems,
			String entityRef) throws WebServiceException,
			IllegalArgumentException {
		long count = 0;
		long currentHighWaterMark = highWaterMark;
		boolean moreData = false;
		try {
			List<OMElement> notices = new ArrayList<OMElement>();

			// 0 items means the default batch of 20.
			if (noOfItems == 0) {
				noOfItems = 20;
			}

			RandomAccessFile fileReader = readers.get(noticeType);
			fileReader.seek(convertHighWaterMarkToIndex(noticeType, highWaterMark));

			String line = fileReader.readLine();
			StringBuffer currentNotice = new StringBuffer();

			// Lines gather into currentNotice with no line breaks between them until a separator
			// line closes the notice, which is parsed and whose number becomes the new high-water
			// mark.
			while (line != null && count < noOfItems) {

				if (line != null && line.startsWith(seperator)) {
					currentHighWaterMark = Long.parseLong(line.replace(seperator,
							""));
					count++;
					notices.add(XMLUtil.createDocumentFromString(
							currentNotice.toString()).getOMDocumentElement());

					currentNotice = new StringBuffer();
				} else {
					currentNotice.append(line);
				}

				line = fileReader.readLine();
			}

			// line now holds the line after the last notice read; moreData is set only when the
			// batch filled and at least two more lines follow.
			if (line != null && fileReader.readLine() != null) {

				if (count == noOfItems) {
					moreData = true;
				}
			}
			// Every call pauses 300 ms before returning.
			Thread.sleep(300);

			// The last sequence number read is returned as the mark a later call resumes from,
			// since the index points just past it.
			return new NoticeResponseWrapper(noticeType, entityRef, highWaterMark,
					moreData, count, currentHighWaterMark, notices);
		} catch (IOException e) {
			throw new WebServiceException(e);
		} catch (XMLStreamException e) {
			throw new WebServiceException(e);
		} catch (FactoryConfigurationError e) {
			throw new WebServiceException(e);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only the username is stored; the password is not kept.
	 */
	public void setAuthenticationDetails(String username, String password) {
		this.username = username;
	}

	@SuppressWarnings("unused")
	public long convertDateToHighWaterMark(
			Date date,
			String noticeType,
			String entityRef) throws WebServiceException {
		// Always 0, which the lookup methods treat as the start of the file.
		return 0;
	}

	public String getUsername() {
		return username;
	}
}
