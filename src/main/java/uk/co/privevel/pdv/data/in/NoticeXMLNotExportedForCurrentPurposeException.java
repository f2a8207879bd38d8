/*
 * Signals that an export file was produced for a purpose the importer does not accept, holding the
 * mode the file declares and one expected mode for reporting.
 */
package uk.co.privevel.pdv.data.in;

import uk.co.privevel.pdv.data.out.XMLExport;

public class NoticeXMLNotExportedForCurrentPurposeException extends Exception {
    private XMLExport.Mode exportedFor;
    /**
     * XMLImport stores only the first accepted mode here, even when several modes are accepted.
     */
    private XMLExport.Mode exportedForExpected;

    public NoticeXMLNotExportedForCurrentPurposeException(XMLExport.Mode exportedFor, XMLExport.Mode exportedForExpected) {
        this.exportedFor = exportedFor;
        this.exportedForExpected = exportedForExpected;
    }

    public XMLExport.Mode getExportedFor() {
        return exportedFor;
    }
    /**
     * @return Returns the exportedForExpected.
     */
    public XMLExport.Mode getExportedForExpected() {
        return exportedForExpected;
    }
}
