/*
 * Contract for parsing an exported notice's XML element for a user id, failing with
 * ImportParseException.
 */
package uk.co.privevel.pdv.data.parser;

import java.sql.Connection;

import org.apache.axiom.om.OMElement;

import uk.co.privevel.pdv.model.Notice;

public interface NoticeImportParser {
	public void parse(long userId, Notice exportedNotice, OMElement rootElement, 
			Connection con)
		throws ImportParseException;
}
