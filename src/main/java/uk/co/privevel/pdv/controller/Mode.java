package uk.co.privevel.pdv.controller;

import java.util.List;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ApplicationMode;
import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigSaveException;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.EmployerReferenceMode;
import uk.co.privevel.pdv.config.UserConfigOptions;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.ProfileManager;

/**
 *
 	Controller class dealing with getting and setting the mode of several properties including application mode, 
 	logged in status and employer refernce mode. 
 */

public class Mode {
	private static Logger logger = Logger.getLogger(Mode.class);
	/**
	 * This is held in memory only. It starts as SINGLE, and the setter only assigns this field, so
	 * nothing is written to config.
	 */
	private static EmployerReferenceMode employerReferenceMode = EmployerReferenceMode.SINGLE;
	
	/**
	 * Attempts to get the application mode from the employer list, if none is present
	 * assume employer mode
	 * 
	 * @return the current application mode, <code>ApplicationMode.EMPLOYER</code> or
	 *         <code>ApplicationMode.AGENT</code>
	 */
	public static ApplicationMode getApplicationMode() {
		ApplicationMode mode = getApplicationModeInternal();
		// When the current profile has no employers, this returns EMPLOYER, while
		// isApplicationModeSet reports false.
		if(mode == null) {
			// Default to Employer mode
			mode = ApplicationMode.EMPLOYER;
		}
		
		return mode;
	}
	
	/**
	 * @return the application mode from the multiple Employer_PAYE_refs, return null if none present
	 */
	private static ApplicationMode getApplicationModeInternal() {
		// The mode comes from the count of employer details. For example, 0 gives null, 1 gives
		// EMPLOYER, and 2 or more gives AGENT.
		List<AgentEmployer.EmployerDetail> emDetailList = AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getEmployerDetailList();
		
		// Set to number of unique employer/agent pairs
		return (emDetailList.size() > 0)?
				(emDetailList.size() == 1) ? ApplicationMode.EMPLOYER : ApplicationMode.AGENT
			: null;
	}
	
	/**
	 * Returns the employer reference mode
	 * @return the employer reference mode
	 */
	public static EmployerReferenceMode getEmployerReferenceMode(){
		return employerReferenceMode;
	}
	
	/**
	 * Sets the Employer reference mode, which is used to determine if an employer reference 
	 * can be changed for filtering the notice data 
	 * @param mode the employer reference mode
	 */
	public static void setEmployerReferenceMode(EmployerReferenceMode mode){
		employerReferenceMode = mode;
	}

	/**
	 * If an application has been set
	 * @return <code>true</code> if application mode has been set,
	 *         <code>false</code> if it hasnt previously been set.
	 */
	public static boolean isApplicationModeSet() {
		
		// Check for any employers for the current profile
		if (getApplicationModeInternal() != null) {
			return true;
		}
		
		return false;

	}

	/**
	 * Sets the overall AgentEmployer mode for the application. Application mode
	 * is saved to the user configuration.
	 * 
	 * @param mode - APPLICATION MODE
	 * @throws ConfigSaveException 
	 */
	public static void setApplicationMode(ApplicationMode mode) throws ConfigSaveException {
		try {
			// A null mode throws NullPointerException here before anything is set.
			// getApplicationMode never reads this saved option.
			ConfigOption.set(ConfigurationLoader.ConfigType.USER_CONFIGURATION, UserConfigOptions.User.application_mode, mode.toString() );
			// Saved straight away, so the user configuration file holds the new mode even if the
			// caller fails later.
			ConfigOption.save(ConfigurationLoader.ConfigType.USER_CONFIGURATION);
		} catch (ConfigSaveException e) {
			logger.error("error in set", e);
			throw e;
		}
	}
	
	/**
	 * Whether the user has logged into the application
	 * 
	 * @return <code>true</code> if logged in
	 */
	public static boolean isLoggedIn(){
		return ApplicationLogin.isLoggedIn();
	}

}
