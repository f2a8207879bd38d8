/*
 * Writes a component-tree report as an HTML page, one callback at a time, to the PrintWriter each
 * method is given. begin opens the page and a four-column table (Level, Index, Object, Comments),
 * and end closes it, so begin must come first and end last. Property tables are built by
 * reflection: a property name is turned into a getter name, AccessibleUtils resolves and invokes
 * that getter, and the result is styled by whether it is null. The only state kept between calls
 * is _currentMember, which identifyGroupMember sets and endGroup clears; identifyObject prints it
 * in the Index column.
 */
package com.ibm.wac;

import java.awt.Component;
import java.awt.Container;
import java.io.PrintWriter;
import java.lang.reflect.Method;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRelation;
import javax.accessibility.AccessibleRelationSet;
import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.text.JTextComponent;

public class HtmlOutputter extends BaseOutputter {
	/**
	 * -1 means no group member is current, so identifyObject prints a blank Index cell.
	 */
	protected int _currentMember = -1;
	/**
	 * Printed as-is right after the opening html tag; left null by the no-argument constructor, in
	 * which case no head is written.
	 */
	protected String _headSection;

	public HtmlOutputter(String headSection) {
		_headSection = headSection;
	}

	public HtmlOutputter() {

	}

	/**
	 * The CSS classes ok, warning, error and execution match the span classes that addGetterWorker
	 * emits. The title is inserted without escaping.
	 */
	static public String defaultHeader(String title) {
		String styleOk = "span.ok        {color: #0000FF; font: bold; }";
		String styleWarning = "span.warning   {color: #DDCC00; font: bold; }";
		String styleError = "span.error     {color: #FF0000; font: bold italic; }";
		String styleExec = "span.execution {color: #FF00FF; font: bold italic; }";

		String styleBody = styleOk + '\n' + styleWarning + '\n' + styleError
				+ '\n' + styleExec + '\n';

		String sectStyle = "<style type=\"text/css\">\n" + styleBody
				+ "</style>\n";
		String sectTitle = "<title>" + title + "</title>\n";
		return "<head>\n" + sectTitle + sectStyle + "</head>\n";
	}

	/**
	 * The level is ignored; every call emits the same line break.
	 */
	public void recommendEol(int level, PrintWriter pw) {
		String indenter = "";
		pw.println(indenter + "<br/>");
	}

	/**
	 * Rows written by the later callbacks are meant to fill the four columns declared in this
	 * header row.
	 */
	public void begin(PrintWriter pw) {
		pw.println("<html>");
		if (_headSection != null)
			pw.println(_headSection);
		pw.println("<body bgcolor=\"#DDDDDD\">");
		pw.println("<p>");
		pw.println("<b>Note:</b>  Format of the object descriptor: {*}class:id-name<br>");
		pw.println("<sl>");
		pw.println("<li><q>*</q> indicates the object implements the <i>javax.accessibility.Accessible</i> interface.</li>");
		pw.println("<li><i>class</i> is the class name of the object.</li>");
		pw.println("<li><i>id</i> is a numeric id for the class (i.e., the hash code).</li>");
		pw
				.println("<li><i>name</i> is the assigned name of the object (if any).</li>");
		pw.println("</sl>");
		pw.println("</p>");
		pw.println("<table border=\"3\" width=\"100%\">");
		pw.println("<caption align=\"top\">Component Tree</caption>");
		pw
				.println("<tr><th>Level</th><th>Index</th><th>Object</th><th>Comments</th></tr>");
	}

	/**
	 * Flushes so that the whole page reaches the writer.
	 */
	public void end(PrintWriter pw) {
		pw.println("</table>");
		pw.println("</body>");
		pw.println("</html>");
		pw.flush();
	}

	/**
	 * Opens a table row; the level appears only in an HTML comment, which makes nesting traceable
	 * in the source.
	 */
	public void beginLevel(int level, PrintWriter pw) {
		String indenter = "";
		pw.println(indenter + "<tr><!-- beginLevel " + level + "-->");
	}

	/**
	 * Flushing at each level end lets partial output be seen while a long tree is still being
	 * written.
	 */
	public void endLevel(int level, PrintWriter pw) {
		String indenter = "";
		pw.println(indenter + "</tr><!-- endLevel " + level + "-->");
		pw.flush();
	}

	/**
	 * Fills the Level cell, leaves the Index cell blank, writes the class name and any parent,
	 * then opens a Comments cell that later output writes into.
	 */
	public void outputObject(int level, Object o, PrintWriter pw) {
		String indenter = "";
		pw.println(indenter
				+ "<td align=\"right\" valign=\"top\">"
				+ level
				+ "</td><td align=\"right\" valign=\"top\">&nbsp;</td>");
		pw.println(indenter + "<td align=\"center\"><b><i>"
				+ o.getClass().getName() + "</i></b>");
		if (o instanceof Component) {
			Container parent = ((Component) o).getParent();
			if (parent != null) {
				pw.println(indenter + "in&nbsp;<b><i>"
						+ AccessibleUtils.formatClassToken(parent)
						+ "</i></b>");
				pw.println(indenter + "<br/>");
			}
		}
		pw.println(indenter + "<br/>");
		pw.println(indenter + "<td>");
	}

	/**
	 * The Index cell shows _currentMember; after identifyGroupMember(level, 2) it shows 2. A
	 * leading asterisk marks objects that implement Accessible. The Object cell is left open for
	 * the following output.
	 */
	public void identifyObject(int level, Object o, PrintWriter pw) {
		String indenter = "";

		pw.println(indenter + "<td align=\"right\" valign=\"top\">" + level
				+ "</td><td align=\"right\" valign=\"top\">"
				+ (_currentMember != -1 ? Integer.toString(_currentMember)
						: "&nbsp;") + "</td><td>");

		pw.println(indenter + "<b><i>" + (o instanceof Accessible ? "*" : "")
				+ AccessibleUtils.formatClassToken(o) + "</i></b>");
		pw.println(indenter + "<br/>");
		if (o instanceof Component) {
			Container parent = ((Component) o).getParent();
			if (parent != null) {
				pw.println(indenter + "in&nbsp;<b><i>"
						+ AccessibleUtils.formatClassToken(parent)
						+ "</i></b>");
				pw.println(indenter + "<br/>");
			}
		}
	}

	/**
	 * Chooses the style for the text property: for these types a null text is flagged as a
	 * warning, while for other components it counts as ok.
	 */
	protected boolean supportsText(Component c) {
		if (c instanceof AbstractButton || c instanceof JLabel
				|| c instanceof JTextComponent)
			return true;
		return false;
	}

	/**
	 * Shows a mnemonic key code beside its character; for example, Integer 65 becomes
	 * "65&nbsp;=&nbsp;'A'". Any value that is not an Integer gets "?".
	 */
	protected Mapper _mnemonicMapper = new Mapper() {
		public String map(Object o) {
			return fixObject(o).toString()
					+ "&nbsp;=&nbsp;"
					+ (o instanceof Integer ? "'"
							+ ((char) ((Integer) o).intValue()) + "'" : "?");
		}
	};

	/**
	 * name, text, toolTipText and value are queried on every component; mnemonic is queried only
	 * for buttons and displayedMnemonic only for labels. The displayedMnemonic style is warning
	 * only when the label has a labelFor target.
	 */
	public void outputComponent(int level, Component c, PrintWriter pw) {
		String indenter = "";
		StringBuffer sb = new StringBuffer();
		{
			sb.append("<table border=\"1\" width=\"100%\"><tr><th>Name</th><th>Value</th><tr>\n");
			sb.append("</caption align=\"top\">Component Fields</caption>\n");

			addGetter(sb, c, "name", "warning");
			addGetter(sb, c, "text", supportsText(c) ? "warning" : "ok");
			addGetter(sb, c, "toolTipText", "warning");
			addGetter(sb, c, "value", "ok");

			if (c instanceof AbstractButton)
				addGetter(sb, c, "mnemonic", "warning", _mnemonicMapper);

			if (c instanceof JLabel)
				addGetter(sb, c, "displayedMnemonic",
						((JLabel) c).getLabelFor() != null ? "warning" : "ok",
						_mnemonicMapper);

			sb.append("</table>\n");
		}

		pw.println(indenter + sb.toString());
	}

	/**
	 * Renders a relation set as "key => {target, target}; key2 => {...}", with each target
	 * formatted by AccessibleUtils. Null stays null, and an empty set gets a placeholder text.
	 */
	protected Mapper _relationSetMapper = new Mapper() {
		public String map(Object o) {
			if (o == null)
				return (String) o;

			StringBuffer sb = new StringBuffer();
			AccessibleRelationSet arSet = (AccessibleRelationSet) o;
			AccessibleRelation[] ars = arSet.toArray();

			if (ars.length > 0)
				for (int i = 0; i < ars.length; ++i) {
					AccessibleRelation ar = ars[i];
					Object[] targets = ar.getTarget();

					if (i > 0)
						sb.append("; ");
					sb.append(ar.getKey());
					sb.append(" => {");

					if (targets != null)
						for (int j = 0; j < targets.length; ++j) {
							Object target = targets[j];

							if (j > 0)
								sb.append(", ");
							sb.append(AccessibleUtils.formatClassToken(target));
						}
					sb.append("}");
				}
			else
				sb.append("-- empty AccessibleRelationSet --");

			return sb.toString();
		}
	};

	/**
	 * Prints nothing when the object has no AccessibleContext. The getters resolve to names such
	 * as getAccessibleName; a missing name or role is styled as an error.
	 */
	public void outputAccessible(int level, Accessible a, PrintWriter pw) {
		String indenter = "";
		AccessibleContext ac = a.getAccessibleContext();
		if (ac != null) {
			StringBuffer sb = new StringBuffer();
			{
				sb
						.append("<table border=\"1\" width=\"100%\"><tr><th>Name</th><th>Value</th><tr>\n");
				sb.append("</caption align=\"top\">AccessibleContext Fields</caption>\n");

				addAccessibleGetter(sb, ac, "name", "error");
				addAccessibleGetter(sb, ac, "role", "error");
				addAccessibleGetter(sb, ac, "stateSet", "warning");
				addAccessibleGetter(sb, ac, "indexInParent", "ok");
				addAccessibleGetter(sb, ac, "description", "warning");
				addAccessibleGetter(sb, ac, "action", "warning");
				addAccessibleGetter(sb, ac, "value", "warning");
				addAccessibleGetter(sb, ac, "text", "warning");
				addAccessibleGetter(sb, ac, "editableText", "warning");
				addAccessibleGetter(sb, ac, "table", "warning");
				addAccessibleGetter(sb, ac, "icon", "warning");
				addAccessibleGetter(sb, ac, "relationSet", "warning",
						_relationSetMapper);
				addAccessibleGetter(sb, ac, "childrenCount", "warning");

				sb.append("</table>\n");
			}

			pw.println(indenter + sb.toString());
		}
	}

	/**
	 * Turns a getter's normalized result into display text. When no mapper is given, fixObject is
	 * used instead.
	 */
	public interface Mapper {
		public String map(Object o);
	}

	protected static void addGetter(StringBuffer sb, Component c, String name,
			String style) {
		addGetter(sb, c, name, style, null);
	}

	protected static void addGetter(StringBuffer sb, Component c, String name,
			String style, Mapper mapper) {
		addGetterWorker(buildGetterName("get", name), sb, c, name, style,
				mapper);
	}

	protected static void addAccessibleGetter(StringBuffer sb,
			AccessibleContext ac, String name, String style) {
		addAccessibleGetter(sb, ac, name, style, null);
	}

	protected static void addAccessibleGetter(StringBuffer sb,
			AccessibleContext ac, String name, String style, Mapper mapper) {
		addGetterWorker(buildGetterName("getAccessible", name), sb, ac, name,
				style, mapper);
	}

	/**
	 * The first letter is upper-cased; for example, ("getAccessible", "indexInParent") gives
	 * "getAccessibleIndexInParent". An empty name makes substring throw.
	 */
	protected static String buildGetterName(String prefix, String name) {
		return prefix + name.substring(0, 1).toUpperCase() + name.substring(1);
	}

	/**
	 * Appends one table row that ends in one of three ways: the value, an execution-styled message
	 * with the exception when the lookup, invocation or mapping throws, or "not available" when no
	 * such getter exists.
	 */
	protected static void addGetterWorker(String getterName, StringBuffer sb,
			Object o, String name, String style, Mapper mapper) {
		sb.append("<tr><td width=\"25%\">" + name + "</td><td width=\"*\">");

		Method m = AccessibleUtils.resolveMethod(o, getterName);
		if (m != null)
			try {
				Object ro = AccessibleUtils.normalize(AccessibleUtils
						.invokeMethod(o, m));
				Object ao = mapper != null ? mapper.map(ro) : fixObject(ro);

				// The span class depends on the raw result, not the mapped one: any non-null value
				// shows as "ok" and only a null value gets the caller's style. An empty string is
				// non-null, so it is styled "ok" and printed as &nbsp;.
				sb.append("<span class=\"" + (ro != null ? "ok" : style)
						+ "\">");
				sb.append(ao);
				sb.append("</span>");
			} catch (Exception e) {
				sb.append("<span class=\"execution\">-- cannot access value: "
						+ e + " --</span>");
			}
		else
			sb.append("<span class=\"ok\">-- not available --</span>");

		sb.append("</td></tr>\n");
	}

	/**
	 * Calls an indexed getter for each index from 0 to count - 1 and appends comma-separated
	 * name[i]=value pairs; a count of 0 appends nothing. The return skips the error marks. If a
	 * call throws, "??" follows whatever pairs were already written, and a missing getter appends
	 * "?".
	 */
	protected void addAccessibleGetter(StringBuffer sb, AccessibleContext ac,
			String name, String style, int count) {
		String getterName = "getAccessible"
				+ name.substring(0, 1).toUpperCase() + name.substring(1);

		Method m = AccessibleUtils.resolveMethod(ac, getterName);
		if (m != null)
			try {
				for (int i = 0; i < count; ++i) {
					if (i > 0)
						sb.append(',');
					sb.append(name + "[" + i + "]="
							+ AccessibleUtils.invokeMethod(ac, m, new Object[] {
									new Integer(i) }));
				}
				return;
			} catch (Exception e) {
				sb.append("??");
			}
		else
			sb.append("?");
	}

	/**
	 * Closes the cell and row that were left open by the object output before the group's rows
	 * begin.
	 */
	public void beginGroup(int level, PrintWriter pw) {
		/*
		 * terminate the previous accessible output
		 */
		String indenter = "";
		pw.println(indenter + "</td>");
		pw.println(indenter + "</tr>");
	}

	/**
	 * Index 0 only opens a row; each later index first closes the previous member's row.
	 */
	public void separateGroupMembers(int level, int index, PrintWriter pw) {
		String indenter = "";

		if (index > 0) {
			pw.println(indenter + "</tr>");
			pw.println(indenter + "<!-- separateGroupMembers " + level + "-->");
		}

		pw.println(indenter + "<tr>");
	}

	/**
	 * Only records the index; identifyObject prints it in the next row.
	 */
	public void identifyGroupMember(int level, int index, PrintWriter pw) {
		_currentMember = index;
	}

	/**
	 * Resetting to -1 keeps later rows outside this group from showing a stale index.
	 */
	public void endGroup(int level, PrintWriter pw) {
		_currentMember = -1;
	}

	/**
	 * Fills a single cell in the current row in place of the member rows.
	 */
	public void emptyGroup(int level, PrintWriter pw) {
		String indenter = "";
		pw
				.println(indenter
						+ "<td align=\"left\"  valign=\"top\"><b>No sub components.</b></td>\n");
	}

	/**
	 * Only strings change; null and other objects pass through unchanged.
	 */
	protected static Object fixObject(Object o) {
		if (o != null && o instanceof String) {
			String s = (String) o;
			// An empty string becomes &nbsp; so the HTML cell keeps its height.
			o = s.length() > 0 ? s : "&nbsp;";
		}
		return o;
	}
}
