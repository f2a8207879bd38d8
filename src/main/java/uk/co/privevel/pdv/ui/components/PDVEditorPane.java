/*
 * A JEditorPane subclass adding nothing beyond a default constructor.
 */
package uk.co.privevel.pdv.ui.components;

import javax.swing.JEditorPane;

public class PDVEditorPane extends JEditorPane {

	public PDVEditorPane() {
		super();
	}

}
