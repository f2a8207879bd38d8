package uk.co.privevel.accessibility;

import com.ibm.wac.AccessibleUtils;

import java.awt.event.KeyEvent;

import javax.accessibility.Accessible;
import javax.swing.JComponent;
import javax.swing.JLabel;

import uk.co.privevel.resources.Resources;

/**
 * <p/>
 * Utility class for setting accessibility values such as textual representation
 * of a components image.
 * <p/>
 * Title: AccessibilityUtil
 *
 */
public class AccessibilityUtil
{
    public static final String NAME_KEY = "name";
    public static final String TEXT_KEY = "text";
    public static final String SHORT_DESCRIPTION_KEY =
        "shortDescription";
    public static final String LONG_DESCRIPTION_KEY =
        "longDescription";
    public static final String TOOLTIP_KEY = "toolTip";
    public static final String MNEMONIC_KEY = "mnemonic";
    public static final String BORDER_TEXT_KEY = "bordertext";

    static final String baseRenderComponentName = "RenderComponent";

    public final static int TABLE_CELL_RENDERER = 0;
    public final static int HEADER_CELL_RENDERER = 1;

    /**
     * Set the accessible values for the JComponent. The values are retrieved from resource (properties) files.
     *
     * @param component   the JComponent whose accessiblity values to set
     * @param stringKey   the base key used to retrieved the resources for the
     *                    accessibility values e.g. "exit"
     * @param addToToolTip flag to indicate if the tooltip text needs appending to
     * @param addToToolTipText resource key of the text appended to the tooltip text
     * @param   args key arguments
     * @return the component and given some accessibility values
     */
    public static JComponent getAccessibleComponent(JComponent component,
                                                    String stringKey,
                                                    boolean addToToolTip,
                                                    String addToToolTipText,
                                                    String ...args)
    {
        String name = null;
        String text = null;
        String shortDescription = null;
        String longDescription = null;
        String toolTip = null;
        String toolTipAdd = null;
        String bordertext = null;
        String mnemonic_char = null;
        // -1 means no mnemonic and stays unless the resource gives a character that getKeyConstant
        // maps.
        Integer mnemonic = new Integer(-1);

        //make sure that if we have a label we can force focus
        if(component instanceof JLabel)
        {
            ((JLabel)component).setFocusable(true);
        }

        name = stringKey;

        text = getResourceString(stringKey + "." + TEXT_KEY, args);

        /**
         * use the text as a default value
         * for other properties that are left undefined
         */
        shortDescription = getResourceString(stringKey + "."
                + SHORT_DESCRIPTION_KEY, args);
        // Falls back to text, which may itself be null, so an undefined text leaves every
        // description null too.
        shortDescription = ( shortDescription != null) ?  shortDescription : text;

        longDescription = getResourceString(stringKey + "."
                + LONG_DESCRIPTION_KEY, args);
        // Chains on the already defaulted short description, so an undefined long description ends
        // up as the short one or the text.
        longDescription =
        ( longDescription != null) ?    longDescription : shortDescription;


        // Tooltip text is only added to when a tooltip exists for the key and addToToolTip is set.
        toolTip = getResourceString(stringKey + "." + TOOLTIP_KEY, args);
        if(toolTip != null && addToToolTip)
        {
            //only look for the resource if we need it
            toolTipAdd = getResourceString(addToToolTipText);
            if(toolTipAdd != null)
            {
                toolTip = toolTip + toolTipAdd;
            }
        }

        // The mnemonic and border text are looked up without args, unlike the other keys.
        mnemonic_char = getResourceString(stringKey + "." + MNEMONIC_KEY);
        // An empty resource value is skipped here because charAt(0) would throw.
        if(mnemonic_char != null && mnemonic_char.length() > 0)
        {
            //characters without a key constant keep the default -1
            Integer keyConstant = getKeyConstant(mnemonic_char);
            if(keyConstant != null)
            {
                mnemonic = keyConstant;
            }
        }

        bordertext = getResourceString(stringKey + "." + BORDER_TEXT_KEY);

        AccessibleUtils.AccessibleValues accessibleValues =
            new AccessibleUtils.AccessibleValues(name,
                                                 text,
                                                 shortDescription,
                                                 longDescription,
                                                 (toolTip == null || toolTip.length() <= 0) ? null: toolTip,
                                                 mnemonic.intValue(),
                                                 bordertext);

        // Throws ClassCastException if the component does not implement Accessible.
        AccessibleUtils.setAccessibleValues(null,
                                            (Accessible) component,
                                            accessibleValues);

        return component;
    }

    public static JComponent getAccessibleComponent(JComponent component,
                                                    String stringKey ,
                                                    String ... args)
    {
        // Same as the full form with no tooltip addition, so addToToolTipText is never looked up.
        return getAccessibleComponent(component, stringKey, false, null, args);
    }

    public static JComponent getAccessibleRendererComponent(JComponent component, Object o, int which,
                                                            int row, int col)
    {
        // Name is the renderer kind, then row, a dash and column; for example a table cell at row
        // 3, column 7 is named "tableCell3-7".
        StringBuffer idComponent = new StringBuffer();
        if(which == TABLE_CELL_RENDERER)
        {
            idComponent.append("tableCell");
        }
        else
        {
            // Any value other than the two renderer constants is named "unknown".
            if(which == HEADER_CELL_RENDERER)
            {
                idComponent.append("tableHeader");
            }
            else
                idComponent.append("unknown");
        }
        idComponent.append(row);
        idComponent.append("-");
        idComponent.append(col);

        String name = idComponent.toString();

        String text = null;
        String shortDescription = null;

        if(o != null)
        {
            text = o.toString();
            shortDescription = text;
        }
        else
        {
            text = "";
            // A null cell value gets empty text but the description "blank", so there is still
            // something to announce.
            shortDescription = "blank";
        }

        String longDescription = text;
        String toolTip = null;
        int mnemonic = -1;
        String bordertext = null;

        AccessibleUtils.AccessibleValues accessibleValues =
            new AccessibleUtils.AccessibleValues(name,
                                                 text,
                                                 shortDescription,
                                                 longDescription,
                                                 toolTip,
                                                 mnemonic,
                                                 bordertext);

        AccessibleUtils.setAccessibleValues(null,
                                            (Accessible) component,
                                            accessibleValues);

        return component;
    }

    /**
     * Set the labelFor relationship between the two accessible objects
     * null is acceptable as a valid target to clear the label relationship
     *
     * @param label   the label
     * @param target  the target component related to the label
     */
    public static void setLabelFor(Accessible label, Accessible target)
    {
        AccessibleUtils.setLabelRelationship(label, target);
    }

    /**
     * Gets the string for the key from resource file Note that the value
     * is only the first char of a string in the resources.
     *
     * @param key the key into the resource file
     *
     * @return the first character of the String if any.
     */
    private static int getResourceChar(String key)
    {
        // -1 is returned when the key has no value.
        int value = -1;

        String resourceline = Resources.getString(key);

        if(resourceline != null)
        {
            // Throws StringIndexOutOfBoundsException when the resource value is empty.
            value = Resources.getString(key).charAt(0);
        }

        return value;
    }

    private static String getResourceString(String key, String ... args)
    {
        String value =  Resources.getString(key, args);
        return value;
    }

    /**
     * Returns null for any first character other than an ASCII letter or digit, so the caller
     * keeps its default.
     */
    private static Integer getKeyConstant(String mnemonic_char)
    {

        //get the first char and convert it to lower case
        char mnemonic = mnemonic_char.toLowerCase().charAt(0);
        Integer toReturn = null;


        switch (mnemonic)
        {
        case '0':
            toReturn = KeyEvent.VK_0;
            break;

        case '1':
            toReturn = KeyEvent.VK_1;
            break;

        case '2':
            toReturn = KeyEvent.VK_2;
            break;

        case '3':
            toReturn = KeyEvent.VK_3;
            break;

        case '4':
            toReturn = KeyEvent.VK_4;
            break;

        case '5':
            toReturn = KeyEvent.VK_5;
            break;

        case '6':
            toReturn = KeyEvent.VK_6;
            break;

        case '7':
            toReturn = KeyEvent.VK_7;
            break;

        case '8':
            toReturn = KeyEvent.VK_8;
            break;

        case '9':
            toReturn = KeyEvent.VK_9;
            break;
        case 'a':
            toReturn = KeyEvent.VK_A;
            break;
        case 'b':
            toReturn = KeyEvent.VK_B;
            break;
        case 'c':
            toReturn = KeyEvent.VK_C;
            break;
        case 'd':
            toReturn = KeyEvent.VK_D;
            break;
        case 'e':
            toReturn = KeyEvent.VK_E;
            break;
        case 'f':
            toReturn = KeyEvent.VK_F;
            break;
        case 'g':
            toReturn = KeyEvent.VK_G;
            break;
        case 'h':
            toReturn = KeyEvent.VK_H;
            break;
        case 'i':
            toReturn = KeyEvent.VK_I;
            break;
        case 'j':
            toReturn = KeyEvent.VK_J;
            break;
        case 'k':
            toReturn = KeyEvent.VK_K;
            break;
        case 'l':
            toReturn = KeyEvent.VK_L;
            break;
        case 'm':
            toReturn = KeyEvent.VK_M;
            break;
        case 'n':
            toReturn = KeyEvent.VK_N;
            break;
        case 'o':
            toReturn = KeyEvent.VK_O;
            break;
        case 'p':
            toReturn = KeyEvent.VK_P;
            break;
        case 'q':
            toReturn = KeyEvent.VK_Q;
            break;
        case 'r':
            toReturn = KeyEvent.VK_R;
            break;
        case 's':
            toReturn = KeyEvent.VK_S;
            break;
        case 't':
            toReturn = KeyEvent.VK_T;
            break;
        case 'u':
            toReturn = KeyEvent.VK_U;
            break;
        case 'v':
            toReturn = KeyEvent.VK_V;
            break;
        case 'w':
            toReturn = KeyEvent.VK_W;
            break;
        case 'x':
            toReturn = KeyEvent.VK_X;
            break;
        case 'y':
            toReturn = KeyEvent.VK_Y;
            break;
        case 'z':
            // Last case, so there is no fall-through without a break.
            toReturn = KeyEvent.VK_Z;

        }

        return toReturn;
    }

}
