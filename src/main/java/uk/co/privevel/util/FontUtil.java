package uk.co.privevel.util;

import java.awt.Font;
import java.util.Enumeration;

import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import uk.co.privevel.pdv.controller.Settings;

/**
 * Various static methods used for manipulating fonts.
 */
public class FontUtil
{
	private static Font plainLabelFont;

	/**
	 * Used to clear the current font cache. Used to refresh the current font
	 * selection.
	 */
	public static void clearFontCache()
	{
		plainLabelFont = null;
	}

	/**
	 * Returns the standard font to use with JLabels. This font will be consistent with the results from a <code>new JLabel().getFont()</code>.
	 * 
	 * @return the plain label font.
	 */
	public static Font getPlainLabelFont()
	{
		// Cached until clearFontCache, so font changes after the first call are not seen until
		// then.
		if (plainLabelFont == null)
		{
			/*
			 * Load the font once, to ensure we get a useable font. (Sometimes
			 * UIManager instance Label.font doesn't give us what we want!)
			 */
			Font font = (Font) UIManager.getDefaults().get("Label.font");
			if (font == null)
			{
				// Label.font can be missing from the defaults; a fresh JLabel supplies the
				// look-and-feel font.
				font = new JLabel().getFont();
			}

			plainLabelFont = font.deriveFont(Font.PLAIN);
		}
		return plainLabelFont;
	}

	public static Font defaultFontForResize;

	public static void setupDefaultFonts()
	{
		// Captured before the loop rewrites Label.font, so it keeps the unscaled size.
		defaultFontForResize = (Font) UIManager.getDefaults().get("Label.font");
		Settings.SettingsData data = Settings.get();
		if (!data.isDefaultFont())
		{

			//for all UIDefaults
			for(Enumeration keys = UIManager.getDefaults().keys(); keys.hasMoreElements();)
			{
				Object key = keys.nextElement();
				Object value = UIManager.get(key);
				if (value instanceof FontUIResource)
				{
					// The size grows by getAddToDefault from the current size, so calling this
					// twice enlarges fonts twice.
					UIManager.put(key, new FontUIResource((FontUIResource)value).deriveFont(((FontUIResource)value).getSize() + data.getFontSize().getAddToDefault()));
				}

			}
		}
	}

}
