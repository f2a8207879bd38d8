/*
 * Carries the format version read from an export file when that version is newer than the importer
 * supports.
 */
package uk.co.privevel.pdv.data.in;

public class NoticeXMLVersionException extends Exception {
    private Double version;
    
    public NoticeXMLVersionException(Double version) {
        this.version = version;
    }
    
    public Double getVersion() {
        return version;
    }
}
