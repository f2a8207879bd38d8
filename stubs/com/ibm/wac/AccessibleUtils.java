/*
 * Small stand-in for the accessibility-toolkit class com.ibm.wac.AccessibleUtils, which no package
 * registry serves. Written from its callers (uk.co.privevel.accessibility.AccessibilityUtil, the
 * screens that call setLabelRelationship, and HtmlOutputter / XmlOutputter); only the members they
 * use are here.
 */
package com.ibm.wac;

import java.awt.Component;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRelation;
import javax.accessibility.AccessibleRelationSet;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.text.JTextComponent;

public class AccessibleUtils {

    /**
     * The values put on one component. Any of the strings may be null and a mnemonic of -1 means
     * none; those values are left as the component has them.
     */
    public static class AccessibleValues {
        public final String name;
        public final String text;
        public final String shortDescription;
        public final String longDescription;
        public final String toolTip;
        public final int mnemonic;
        public final String borderText;

        public AccessibleValues(String name, String text, String shortDescription, String longDescription,
                String toolTip, int mnemonic, String borderText) {
            this.name = name;
            this.text = text;
            this.shortDescription = shortDescription;
            this.longDescription = longDescription;
            this.toolTip = toolTip;
            this.mnemonic = mnemonic;
            this.borderText = borderText;
        }
    }

    /**
     * Puts the values on the component: the name as component name, the text on labels, buttons
     * and text components, the tool tip, the mnemonic (buttons, or the displayed mnemonic of
     * labels), the border text as a titled border, and the short and long descriptions as
     * accessible name and description. Null values (and a mnemonic of -1) are skipped.
     *
     * @param parent not used here (callers pass null)
     */
    public static void setAccessibleValues(Object parent, Accessible accessible, AccessibleValues values) {
        if (accessible == null || values == null) {
            return;
        }
        if (values.name != null && accessible instanceof Component) {
            ((Component) accessible).setName(values.name);
        }
        if (values.text != null) {
            if (accessible instanceof JLabel) {
                ((JLabel) accessible).setText(values.text);
            } else if (accessible instanceof AbstractButton) {
                ((AbstractButton) accessible).setText(values.text);
            } else if (accessible instanceof JTextComponent) {
                ((JTextComponent) accessible).setText(values.text);
            }
        }
        if (values.mnemonic != -1) {
            if (accessible instanceof AbstractButton) {
                ((AbstractButton) accessible).setMnemonic(values.mnemonic);
            } else if (accessible instanceof JLabel) {
                ((JLabel) accessible).setDisplayedMnemonic(values.mnemonic);
            }
        }
        if (accessible instanceof JComponent) {
            JComponent component = (JComponent) accessible;
            if (values.toolTip != null) {
                component.setToolTipText(values.toolTip);
            }
            if (values.borderText != null) {
                Border border = component.getBorder();
                if (border instanceof TitledBorder) {
                    ((TitledBorder) border).setTitle(values.borderText);
                    component.repaint();
                } else if (border != null) {
                    component.setBorder(BorderFactory.createTitledBorder(border, values.borderText));
                } else {
                    component.setBorder(BorderFactory.createTitledBorder(values.borderText));
                }
            }
        }
        AccessibleContext context = accessible.getAccessibleContext();
        if (context != null) {
            if (values.shortDescription != null) {
                context.setAccessibleName(values.shortDescription);
            }
            if (values.longDescription != null) {
                context.setAccessibleDescription(values.longDescription);
            }
        }
    }

    /**
     * Makes label the label of target (labelFor / labelledBy); a null target clears the relation.
     */
    public static void setLabelRelationship(Accessible label, Accessible target) {
        if (label == null) {
            return;
        }
        if (label instanceof JLabel && (target == null || target instanceof Component)) {
            // JLabel reports LABEL_FOR and the target's LABELED_BY from this itself
            ((JLabel) label).setLabelFor((Component) target);
            return;
        }
        AccessibleContext labelContext = label.getAccessibleContext();
        if (labelContext == null) {
            return;
        }
        AccessibleRelationSet labelRelations = labelContext.getAccessibleRelationSet();
        AccessibleRelation old = labelRelations.get(AccessibleRelation.LABEL_FOR);
        if (old != null) {
            for (Object oldTarget : old.getTarget()) {
                if (oldTarget instanceof Accessible && ((Accessible) oldTarget).getAccessibleContext() != null) {
                    AccessibleRelationSet set = ((Accessible) oldTarget).getAccessibleContext().getAccessibleRelationSet();
                    AccessibleRelation labelledBy = set.get(AccessibleRelation.LABELED_BY);
                    if (labelledBy != null) {
                        set.remove(labelledBy);
                    }
                }
            }
            labelRelations.remove(old);
        }
        if (target != null) {
            labelRelations.add(new AccessibleRelation(AccessibleRelation.LABEL_FOR, target));
            if (target.getAccessibleContext() != null) {
                target.getAccessibleContext().getAccessibleRelationSet()
                        .add(new AccessibleRelation(AccessibleRelation.LABELED_BY, label));
            }
        }
    }

    /**
     * Describes an object as class:id-name, where id is its hash code and name (with its dash) is
     * given only for a component that has one.
     */
    public static String formatClassToken(Object o) {
        if (o == null) {
            return "null";
        }
        StringBuffer sb = new StringBuffer(o.getClass().getName());
        sb.append(':').append(o.hashCode());
        if (o instanceof Component && ((Component) o).getName() != null) {
            sb.append('-').append(((Component) o).getName());
        }
        return sb.toString();
    }

    /**
     * Finds a public method of the given name on the object, looked up on its nearest public class
     * so it can be invoked; a method without parameters is preferred. Null when there is none.
     */
    public static Method resolveMethod(Object o, String methodName) {
        if (o == null) {
            return null;
        }
        Class<?> c = o.getClass();
        while (c != null && !Modifier.isPublic(c.getModifiers())) {
            c = c.getSuperclass();
        }
        if (c == null) {
            return null;
        }
        Method found = null;
        for (Method m : c.getMethods()) {
            if (m.getName().equals(methodName)) {
                if (m.getParameterTypes().length == 0) {
                    return m;
                }
                if (found == null) {
                    found = m;
                }
            }
        }
        return found;
    }

    public static Object invokeMethod(Object o, Method m) throws IllegalAccessException, InvocationTargetException {
        return invokeMethod(o, m, new Object[0]);
    }

    public static Object invokeMethod(Object o, Method m, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        return m.invoke(o, args);
    }

    /**
     * Makes a getter result printable: an array becomes "[a, b, ...]", anything else is returned
     * as it is (null stays null).
     */
    public static Object normalize(Object o) {
        if (o == null || !o.getClass().isArray()) {
            return o;
        }
        StringBuffer sb = new StringBuffer("[");
        for (int i = 0; i < Array.getLength(o); i++) {
            if (i > 0) {
                sb.append(", ");
            }
            Object element = Array.get(o, i);
            sb.append(normalize(element));
        }
        sb.append(']');
        return sb.toString();
    }
}
