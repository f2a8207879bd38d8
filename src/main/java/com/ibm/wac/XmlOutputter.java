package com.ibm.wac;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.Stack;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

/**
 * This class describes an outputer that transforms the AccessibilityDump into
 * an XML description of the dialog.
 *
 */
public class XmlOutputter extends BaseOutputter {

	/** Index of current group member */
	protected int     _currentMember = -1;
	/** Head section */
    protected String  _headSection;
	
	/**
	 * Construct a default XmlOutputter with no header.
	 */
	public XmlOutputter() {
	}

    /**
     * Construct an XmlOutputter with the given XML header
     * @param headSection the XML header
     */
    public XmlOutputter(String headSection) {
        _headSection = headSection;
    }

    /** Generate a default header, with the given title */
    public static String defaultHeader(String title) {
        String xml     = "<?xml version=\"1.0\" standalone=\"no\"?>";
        String comment = "<!-- "+title+" -->";
        String doctype = "<!DOCTYPE gui PUBLIC \"-//www.ibm.com//DTD " +
            "Accessible_GUI//EN//\" \"./com/ibm/wac/gui.dtd\">";

        // The comment follows the DOCTYPE. The title is inserted verbatim, so it must not contain
        // "--".
        return xml + '\n' + doctype + '\n' + comment;
    }

    /** Generate a default header, using the contents of the file */
    public static String defaultHeader(File file) throws IOException {
        // The stream opened here is read by defaultHeader(Reader) but not closed.
        return defaultHeader(new BufferedInputStream(new FileInputStream(file)));
    }

    /** Generate a default header, using the contents of the input stream */
    public static String defaultHeader(InputStream is) throws IOException {
        // Uses the platform default charset to decode the header.
        return defaultHeader(new InputStreamReader(is));
    }

    /** Generate a default header, using the contents of the reader */
    public static String defaultHeader(Reader reader) throws IOException {
        StringBuffer sb = new StringBuffer();
        int ch;
        // Reads the whole source into memory until end of stream; an empty source gives an empty
        // header.
        while ((ch = reader.read()) != -1) {
            sb.append((char)ch);
        }

        return sb.toString();
    }

	/* Recommendation to end-of-line */
	/** 
	 * This outputter does not use any end-of-line markers.
 	 * @param level the structure level
 	 * @param pw PrintWriter stream for the output.
 	 */
	public void recommendEol(int level, PrintWriter pw) {
	}

	/** 
	 * Create the header (XML version, DTD inclusion, and top-level element).
 	 * @param pw PrintWriter stream for the output.
 	 */
	public void begin(PrintWriter pw) {
        // With no header, output starts directly at the root element, with no XML declaration.
        if (_headSection  != null) {
            pw.println(_headSection);
        }
		pw.println("<gui xmlns=\"http://www.ibm.com/2002/wac/accessibility/guiML\">");    
	}

	/** 
	 * Write the final part of the XML tree.
 	 * @param pw PrintWriter stream for the output.
 	 */
	public void end(PrintWriter pw) {
		pw.println("</gui>");
		pw.flush();
	}

	/* -----------------------------------------------------------------------
	 * General structure 
	 * ----------------------------------------------------------------------- */

	/** 
	 * Outputs the beginning of structure (container or group).  This 
	 * outputter writes nothing here.
 	 * @param level the structure level
 	 * @param pw PrintWriter stream for the output.
 	 */
	public void beginLevel(int level, PrintWriter pw) {
	}

	/** 
	 * Outputs the end of structure (container or group).  This outputter 
	 * only flushes the stream.
 	 * @param level the structure level
 	 * @param pw PrintWriter stream for the output.
 	 */
	public void endLevel(int level, PrintWriter pw) {
		pw.flush();
	}

    /** 
     * Outputs a description of the component (usually simply the name
     * of the class and any formatting surrounding the string).
 	 * @param level the structure level
     * @param o the object to output
     * @param pw the PrintWriter for the output
     */
    public void outputObject(int level, Object o, PrintWriter pw) 
    {
        pw.println("<!-- Object "+AccessibleUtils.formatClassToken(o) + " -->");
    }

	/* -----------------------------------------------------------------------
	 * Container 
	 * ----------------------------------------------------------------------- */

    protected Stack _typeStack = new Stack();

    /** 
     * Called to output the beginning description of the container.  For
     * objects that are not components, this calls
     * {@link #outputObject(int,Object,PrintWriter)}.
 	 * @param level the structure level
     * @param o the object to output
     * @param pw the PrintWriter for the output
     */
    public void beginObject(int level, Object o, PrintWriter pw) 
    {
        if (o instanceof Component) {
            String type = (o instanceof Container) ? "container" : "component";
            // The element name is remembered so that endObject closes with the same tag even
            // though it only receives the object again.
            _typeStack.push(type);
            
            String cname = AccessibleUtils.formatClassToken(o);
            Container parent = ((Component)o).getParent();
            String pname = parent != null ? AccessibleUtils.formatClassToken(parent) : null;
            pw.println("<" + type + " level=\"" + level + "\" desc=\"" + cname + "\"" + 
                       (pname != null ? (" pdesc=\"" + pname +"\"") : "") + ">");
            // The "<fields>" opened here is closed by either beginGroup or emptyGroup. If neither
            // is called before endObject, the XML is left unbalanced.
            pw.println("<fields>");
        }
        else {
            outputObject(level, o, pw);
        }
    }

    /** 
     * Called to output the description of the component describing the 
     * container.  This takes the place of "internal" components. 
     * @param level the structure level
     * @param o the object to output
     * @param pw the PrintWriter for the output
     * @see #beginObject
     */
    public void identifyObject(int level, Object o, PrintWriter pw) 
    {
    }

    /** 
     * Outputs the end of the object.
     * @param level the structure level
     * @param o the object to output
     * @param pw the PrintWriter for the output
     */
	public void endObject(int level, Object o, PrintWriter pw) 
    {
        if (o instanceof Component) {
            // Pops the tag pushed by beginObject, so every beginObject on a Component must be
            // matched by exactly one endObject on a Component. If they are unbalanced, the wrong
            // closing tag is written or the pop throws on an empty stack.
            String type = (String)_typeStack.pop();
            pw.println("</" + type + ">");
        }
	}

    /** 
     * Indicates if the component supports an interface that includes a text
     * property, or contains a text field.
     * <p>The default implementation returns a boolean that is the OR of
     * whether the component is an AbstractButton, JLabel or JTextComponent.
     * @param component the component to check.
     * @return a boolean indicating support for text.
     */
    protected boolean supportsText(Component component)
    {
        if ((component instanceof AbstractButton) ||
            (component instanceof JLabel) ||
            (component instanceof JTextComponent)) {
            return true;
        }
        
        return false;
    }

	/* -----------------------------------------------------------------------
	 * Primitives
	 * ----------------------------------------------------------------------- */

    /**
     * Outputs the contents of the primitive component.
 	 * @param level the structure level
     * @param component the component to output
     * @param pw the PrintWriter for the output
     */
	public void outputComponent(int level, Component component, PrintWriter pw) 
    {
        StringBuffer sb = new StringBuffer();
        
        // Add component getters
        addGetter(sb, component, "name", "warning");
        // A missing text on a button, label or text component is a warning; on other components a
        // null text is normal.
        addGetter(sb, component, "text", supportsText(component) ? "warning" : "ok");
        addGetter(sb, component, "toolTipText", "warning");
        addGetter(sb, component, "value", "ok");
        if (component instanceof AbstractButton) {
            addGetter(sb, component, "mnemonic", "warning");
        }
        if (component instanceof JLabel) {
            // A missing displayed mnemonic is only a warning when the label is attached to another
            // component through getLabelFor.
            addGetter(sb, component, "displayedMnemonic", 
                      (((JLabel)component).getLabelFor() != null ? "warning" : "ok"));
        }
        
        pw.print(sb.toString());
    }

	/* -----------------------------------------------------------------------
	 * Accessible
	 * ----------------------------------------------------------------------- */

    /**
     * Outputs the contents of the accessible component.
 	 * @param level the structure level
     * @param accessible the accessible component to get information from
     * @param pw the PrintWriter for the output
     */
	public void outputAccessible(int level, Accessible accessible, PrintWriter pw) 
    {
        AccessibleContext context = accessible.getAccessibleContext();
        // A null context writes no accessible fields at all, not fields marked as errors.
        if (context != null) {
            StringBuffer sb = new StringBuffer();
            
            // Add javax.accessibility.AccessibleContext getters
            addAccessibleGetter(sb, context, "name",        "error");
            addAccessibleGetter(sb, context, "role",        "error");
            addAccessibleGetter(sb, context, "description", "warning");
            addAccessibleGetter(sb, context, "action",      "warning");
            addAccessibleGetter(sb, context, "value",       "warning");
            addAccessibleGetter(sb, context, "text",        "warning");
            addAccessibleGetter(sb, context, "table",       "warning");
            addAccessibleGetter(sb, context, "relationSet", "warning");

            pw.print(sb.toString());
        }
    }

    /** 
     * Fix the string value (return "null" if null, handle reserved 
     * characters). 
 	 * @param value the value to convert
     */
    protected static String fixValue(Object value) {
        // A null value becomes the four characters "null", so the output cannot tell a null result
        // from a string that reads "null".
        if (value == null) {
            return "null";
        }

        String v = value.toString();
        StringBuffer sb = new StringBuffer();
        
        for(int i=0; i<v.length(); i++) {
            char ch = v.charAt(i);
            // Only '<', '>' and '&' are escaped, which suits element content. Quotes pass through
            // unchanged, so the result must not be placed inside an attribute value. For example
            // "a<b & c" becomes "a&lt;b &amp; c".
            switch(ch) {
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '&':
                sb.append("&amp;");
                break;
            default:
                sb.append(ch);
            }
        }
        
        return sb.toString();
    }

    /** Add a property field to the current component (uses "ok" as the
        default status) */
    protected static void addField(StringBuffer sb, String name, Object value, String type) {
        addField(sb, name, value, type, "ok");
    }

    /** Add a property field to the current component */
    protected static void addField(StringBuffer sb, String name, Object value, String type, String status) {
        // Only the value text goes through fixValue; name, type, status and the class name are
        // written as given, so callers must pass strings without '<', '&' or '"'. A null value
        // omits the type attribute and prints the literal text "null".
        sb.append("<field context=\"" + type + "\"" + (value != null ? " type=\"" + value.getClass().getName() + "\"" : "") + ">\n");
        sb.append("<name>" + name + "</name>\n");
        sb.append("<value status=\""+status+"\">" + fixValue(value) + "</value>\n");
        sb.append("</field>\n");
    }

    /** Add the result of the getter to the current component */
    protected static void addGetter(StringBuffer sb, Component component, String name, String style) {
        // Derives the bean getter from the property name, for example "toolTipText" gives
        // "getToolTipText". An empty name would make substring(0,1) throw.
        String getterName = "get" + name.substring(0,1).toUpperCase() + name.substring(1);
        Method method = AccessibleUtils.resolveMethod(component, getterName);
        if (method != null) {
            try {
                Object result = AccessibleUtils.normalize(AccessibleUtils.invokeMethod(component, method));
                // The style is the status used only when the getter returns null after normalize;
                // a non-null result is always "ok".
                addField(sb, name, result, "self", (result != null ? "ok" : style));
            }
            catch(Exception e) {
                // A failing getter is recorded as value "?" with status "error", while a getter
                // that is missing gives "??" with "warning". This keeps the two cases apart in the
                // output.
                addField(sb, name, "?", "self", "error");
            }
        }
        else {
            addField(sb, name, "??", "self", "warning");
        }
    }

    /** Add the result of the getter to the current component */
    protected static void addAccessibleGetter(StringBuffer sb, AccessibleContext context, String name, String style) 
    {
        // The prefix "getAccessible" maps, for example, "relationSet" to
        // "getAccessibleRelationSet".
        String getterName = "getAccessible" + name.substring(0,1).toUpperCase() + name.substring(1);
        Method method = AccessibleUtils.resolveMethod(context, getterName);
        if (method != null) {
            try {
                Object result = AccessibleUtils.normalize(AccessibleUtils.invokeMethod(context, method));
                addField(sb, name, result, "accessible", (result != null ? "ok" : style));
            }
            catch(Exception e) {
                // In contrast to addGetter, the failure markers go into the field name here and
                // the value is null, so the output shows name "?" (or "??") with value "null".
                addField(sb, "?", null, "accessible", "error");
            }
        }
        else {
            addField(sb, "??", null, "accessible", "warning");
        }
    }

    /** Add the result of the indexed getter to the current component */
    protected void addAccessibleGetter(StringBuffer sb, AccessibleContext context, String name, String style, int count) 
    {
        // Indexed variant. It writes plain "name[i]=result" text joined by commas directly into
        // the buffer, not field elements, and the results are neither escaped nor normalized.
        String getterName = "getAccessible" + name.substring(0,1).toUpperCase() + name.substring(1);
        Method method = AccessibleUtils.resolveMethod(context, getterName);
        if (method != null) {
            try {
                for(int i=0; i<count; i++) {
                    if (i > 0) {
                        sb.append(',');
                    }
                    // With count 2 and name "child" this gives "child[0]=...,child[1]=...". A
                    // count of zero or less appends nothing.
                    sb.append(name + "[" + i + "]=" + AccessibleUtils.invokeMethod(context, method, new Object[] {new Integer(i)}));
                }
            }
            catch(Exception e) {
                // An exception part-way through leaves the entries already written and then
                // appends "??".
                sb.append("??");
            }
        }
        else {
            sb.append("?");
        }
    }

	/* -----------------------------------------------------------------------
	 * Group
	 * ----------------------------------------------------------------------- */

    /** 
     * Called before the start of a group.
 	 * @param level the structure level
     * @param pw the PrintWriter for the output
     */
	public void beginGroup(int level, PrintWriter pw) 
    {
        // Closes the "<fields>" element opened in beginObject before the children start, so field
        // output must already be finished when a group begins.
        pw.println("</fields>");
        pw.println("<children>");
    }

	/** 
	 * Called between group members.  Outputs a separator comment before 
     * every member but the first.
 	 * @param level the structure level
     * @param index the number of the index item separated (0 means before first item)
     * @param pw the PrintWriter for the output
     */
	public void separateGroupMembers(int level, int index, PrintWriter pw) 
    {
        // Index 0 is the slot before the first member, so no separator is written there.
        if (index > 0) {
            pw.println("<!-- separateGroupMembers level=" + level + " -->");
        }
    }

	/** 
	 * Called immediately before the item in the group.
 	 * @param level the structure level
     * @param index the number of the index item starting
     * @param pw the PrintWriter for the output
     */
	public void identifyGroupMember(int level, int index, PrintWriter pw) 
    {
        _currentMember = index;
    }

	/** 
	 * Called after the end of the series of items.
 	 * @param level the structure level
     * @param pw the PrintWriter for the output
     */
	public void endGroup(int level, PrintWriter pw) 
    {
        // Resets to -1, the value used when not inside a group.
        _currentMember = -1;
        pw.println("</children>");
    }

	/** 
     * Called for an empty group.
 	 * @param level the structure level
     * @param pw the PrintWriter for the output
     */
	public void emptyGroup(int level, PrintWriter pw) 
    {
        // An empty group must still close "<fields>", since beginGroup, which would otherwise
        // close it, is not called for it.
        pw.println("</fields>");
        pw.println("<!-- empty container -->");
    }
}
