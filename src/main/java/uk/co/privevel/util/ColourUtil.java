package uk.co.privevel.util;

import java.awt.Color;
import java.util.Enumeration;

import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;

import uk.co.privevel.pdv.ui.ColourScheme;

public class ColourUtil
{
	/**
	 * Set up the colours JSwing uses. This uses the ColourScheme object
	 * to determine the background and foreground colours
	 */
	public static void setupColor()
	{
		//for all UIDefaults
		/*
		 * TODO this isn't great way to do this, it would be better to merge or override the custom colours
		 * as the colour scheme could be changed in runtime.
		 */
		for(Enumeration keys = UIManager.getDefaults().keys(); keys.hasMoreElements();)
		{
			// Reads through UIManager.get rather than the defaults table, so installed
			// look-and-feel values are seen.
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if (value instanceof ColorUIResource)
			{
				// Order matters: a key with ".foreground" is never tested for ".background" or
				// ".highlight".
				if (key.toString().contains(".foreground") || key.toString().contains(".caretForeground"))
				{
					//for button text and other labels
					setKey(key,(Color)value,ColourScheme.foregroundColour);
				}
				else if (key.toString().contains(".background"))
				{
					//for button background and table row alternative background
					setKey(key,(Color)value,ColourScheme.backgroundColour);
				}
				else if (!key.toString().contains(".disabledBackground") && key.toString().contains(".highlight"))
				{
					//for the table row highlight background
					setKey(key,(Color)value,ColourScheme.tableHighlightColour);
				}
			}
		}
	}

	private static void setKey(Object key, Color exisiting, Color color)
	{
		// A scheme colour left null keeps the look-and-feel value.
		if (color == null) return;
		color.equals(exisiting);
		// Wrapping in ColorUIResource lets later look-and-feel installs still replace the value.
		UIManager.put(key, new ColorUIResource(color));
	}

}
