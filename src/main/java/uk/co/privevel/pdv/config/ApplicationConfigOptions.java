/*
 * Groups option names into enums for application settings, interface colours and sizes, and menu
 * entries. Only the App names are returned as configuration keys, turned into strings by EnumUtil.
 */
package uk.co.privevel.pdv.config;

import uk.co.privevel.util.EnumUtil;

public class ApplicationConfigOptions implements Configurable {

	public enum App {
	    unit_key,
	    notice_category_tree,
	    max_comment_length,
	    xml_export_format_version,
	    gateway_username_maxlength,
	    gateway_config_maxlength,
	    gateway_password_maxlength,
	    gateway_employerreference_maxlength,
	    gateway_username_columns,
	    gateway_password_columns,
	    gateway_employerreference_columns,
	    detail_next_previous;
	}

	public enum Gui {
		background,
		foreground,
		hmrccolourlight,
		hmrccolourdark,
		hmrctableheader,
		default_font_size,
		businesslinkpurple,
		businesslinkdark,
		businesslinklight,
		mouseovercolour,
		tableHighlightColour,
		pdvButtonSelected,
		pdvButtonDisabled,
	    max_notice_field_length;
	}

	public enum Menu {
		menuItems;
	}
	
	@Override
	public String[] configKeys() {
		// Gui and Menu constants are left out of the returned keys, though ConfigOption.get
		// accepts any enum constant.
		return EnumUtil.toStringArray(App.class);
	}
}
