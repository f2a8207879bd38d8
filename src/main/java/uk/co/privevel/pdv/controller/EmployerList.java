package uk.co.privevel.pdv.controller;

import java.util.List;

import org.apache.log4j.Logger;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.model.helper.AgentEmployer;
import uk.co.privevel.pdv.model.helper.ProfileManager;

/**
 * 
 * Controller to return a list of employers for an application.
 */
public class EmployerList {
	private static Logger logger = Logger.getLogger(ConfigOption.class); 
	
	
	/**
	 * Gets a list of employers under this application
	 * @return list of employers
	 */
	public static List<AgentEmployer.EmployerDetail> get(){
		logger.debug("EmployerList.get() called");
		
		// Returns the employers of the current profile. Mode derives the application mode from
		// this same list.
		return AgentEmployer.getInstance(ProfileManager.getInstance().getCurrentProfileId()).getEmployerDetailList();
	}

}
