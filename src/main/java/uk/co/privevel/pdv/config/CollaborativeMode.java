/*
 * Two states that ConfigOption.getForEnum can match case-insensitively from a stored value.
 */
package uk.co.privevel.pdv.config;

public enum CollaborativeMode {

	ON, OFF;
}
