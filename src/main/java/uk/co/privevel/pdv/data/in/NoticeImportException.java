/*
 * Wraps each failure of a notice import in one checked exception, either by carrying the
 * underlying cause or, when a profile can't be imported into, by carrying that profile's key
 * instead. Each overloaded cause constructor passes its argument straight to the superclass cause.
 * Callers then classify the failure with isExportPurposeException and isVersionException, which
 * test the type of that cause.
 */
package uk.co.privevel.pdv.data.in;

import java.io.FileNotFoundException;
import java.text.ParseException;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMException;

import uk.co.privevel.pdv.data.parser.ImportParseException;
import uk.co.privevel.pdv.model.Profile;

public class NoticeImportException extends Exception {

    /**
     * Set only by the key constructor or the setter; instances built from a cause leave it null.
     */
    private Profile.ProfileKey profileKey = null;

    /**
     * Used when the file's profile can't be matched to a usable profile; no cause is set, so both
     * type checks below return false.
     */
    public NoticeImportException(Profile.ProfileKey profileKey) {
        this.profileKey = profileKey;
    }

    public NoticeImportException(FileNotFoundException cause) {
        super(cause);
    }

    public NoticeImportException(XMLStreamException cause) {
        super(cause);
    }

    public NoticeImportException(FactoryConfigurationError cause) {
        super(cause);
    }

    public NoticeImportException(OMException cause) {
        super(cause);
    }

    public NoticeImportException() {
        super();
    }

    public NoticeImportException(ImportParseException cause) {
        super(cause);
    }

    public NoticeImportException(NoticeXMLVersionException cause) {
        super(cause);
    }

    public NoticeImportException(
            NoticeXMLNotExportedForCurrentPurposeException cause) {
        super(cause);
    }

    public NoticeImportException(Throwable cause) {
        super(cause);
    }

    public NoticeImportException(ParseException cause) {
        super(cause);
    }

    /**
     * @return Returns the profileKey.
     */
    public Profile.ProfileKey getProfileKey() {
        return profileKey;
    }

    /**
     * @param profileKey The profileKey to set.
     */
    public void setProfileKey(Profile.ProfileKey profileKey) {
        this.profileKey = profileKey;
    }

    /**
     * Looks only at the direct cause, so an export-purpose exception wrapped inside another
     * exception is not detected.
     */
    public boolean isExportPurposeException() {
        if (this.getCause() != null &&
                this.getCause() instanceof NoticeXMLNotExportedForCurrentPurposeException) {
            return true;
            }

        return false;
    }
    
    /**
     * True only when the direct cause is a version exception, which XMLImport raises when the
     * file's version is newer than the supported format.
     */
    public boolean isVersionException() {
        if (this.getCause() != null &&
                this.getCause() instanceof NoticeXMLVersionException) {
            return true;
            }

        return false;       
    }
}
