package uk.co.privevel.pdv;

/**
 * Holds the build identity and developer credit shown by the application; both strings are
 * compile-time constants.
 */
public class Version {
	
	/**
	 * The version string.
	 */
	public final static String versionString = "2.6.0.0 2022-10-14 5589";

    /**
     * Information on the developers of the application.
     */
	public final static String infoString = "Developed for Example Revenue Office by Example Software ltd 2008-2012 and Sample Systems ltd 2013-2022";
	    

}
