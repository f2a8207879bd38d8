/*
 * Lists the two application modes, agent and employer.
 */
package uk.co.privevel.pdv.config;

public enum ApplicationMode {
	AGENT,
	EMPLOYER
}
