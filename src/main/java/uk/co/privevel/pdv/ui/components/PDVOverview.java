/*
 * Shows a summary of the current working context in a titled panel: the application mode, the role
 * being viewed as, the profile alias, the employer filter and the notice totals.
 * setContextAndFilter works out whether there is data and whether a clear button applies, and
 * fills the value components. buildContextPanel then rebuilds the inner panel's rows and places
 * that panel at the south of the outer panel when there is no data, or at the centre when there
 * is. Every rebuild re-registers the panel as a count listener on the Count instance for the
 * current profile id, and countUpdated refreshes both notice totals. The clear button forwards to
 * the parent screen's clearContextRequestFromMenu.
 */
package uk.co.privevel.pdv.ui.components;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;
import javax.swing.JTextArea;

import net.miginfocom.swing.MigLayout;

import uk.co.privevel.accessibility.AccessibilityUtil;
import uk.co.privevel.pdv.config.ApplicationMode;
import uk.co.privevel.pdv.model.helper.Count;
import uk.co.privevel.pdv.model.helper.CountEvent;
import uk.co.privevel.pdv.model.helper.ProfileManager;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.ui.screens.PAYEBaseScreen;
import uk.co.privevel.pdv.util.UIUtil;
import uk.co.privevel.util.FontUtil;

/**
 * A panel with a title bar and ability to show various items of information in vertical
 * format.
 *
 */
public class PDVOverview
    extends PDVDecoratedPanel
    implements CountEvent.CountUpdatedListener
{
    /**
     * Screen that owns this panel; it is reached only through the final copy captured by the clear
     * button's listener.
     */
    private PAYEBaseScreen parent;

    private JPanel contextPanel;
    private FocusLabel assistantModeValueLabel;

    private FocusLabel noticeValueLabel;
    private FocusLabel noticeLabel;
    private FocusLabel unactionedLabel;
    private FocusLabel unactionedValueLabel;

    private FocusLabel profileLabel;
    private JTextArea profileValueLabel;

    private SeparatorLabel employerContextLabel;
    private JTextArea employerContextValueLabel;

    private FocusLabel modeLabel;
    private FocusLabel modeValueLabel;

    private FocusLabel subContextLabel;
    private FocusLabel subContextValueLabel;

    private PDVButton contextClearButton;

    private FocusLabel blankLabel;

    private FocusLabel applicationUninitialized;
    private FocusLabel selectProfile;
    /**
     * Count instance this panel is currently registered with, kept so that it can be unregistered
     * before registering with the current profile's instance.
     */
    private uk.co.privevel.pdv.model.helper.Count currentCountForListener;

    protected static final String CLEAR = "CLEAR";

    /**
     * Creates the overview panel for the given screen.
     * @param parentScreen screen that handles the clear context request
     */
    public PDVOverview(PAYEBaseScreen parentScreen) {
        super(5);
        parent = parentScreen;

        super.setTitle("overview.title");
        contextPanel = new JPanel();
        contextPanel.setBackground(ColourScheme.backgroundColour);
        contextPanel.setLayout(new MigLayout("fillx"));

        // The anonymous ActionListener below can only capture a final local, so the parent screen
        // is copied into one.
        final PAYEBaseScreen baseScreenForAction = parent;

        // Context panel
        modeLabel = new FocusLabel();
        // The same label is passed to AccessibilityUtil again with the key "overview.context"
        // after the other components are set up.
        AccessibilityUtil.getAccessibleComponent(modeLabel, "overview.contextnodata");

        subContextLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(subContextLabel, "overview.viewingas");

        modeValueLabel = new FocusLabel();
        subContextValueLabel = new FocusLabel();

        contextClearButton = new PDVButton();
        AccessibilityUtil.getAccessibleComponent(contextClearButton, "overview.clearcontext");
        // Stays hidden until setContextAndFilter finds agent mode with a specific employer
        // context.
        contextClearButton.setVisible(false);
        contextClearButton.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                  baseScreenForAction.clearContextRequestFromMenu();
                }
            });
        assistantModeValueLabel = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(
                assistantModeValueLabel, "overview.assistantmode");
        // Notices
        noticeLabel = new FocusLabel();
        noticeValueLabel = new FocusLabel();
        unactionedLabel = new FocusLabel();
        unactionedValueLabel = new FocusLabel();

        // Profile
        profileLabel = new FocusLabel();
        profileValueLabel = new JTextArea();

        // Employer
        employerContextLabel = new SeparatorLabel(0);
        employerContextValueLabel = new JTextArea();
        selectProfile = new FocusLabel();
        selectProfile.setForeground(ColourScheme.hmrcColourDark);

        blankLabel = new FocusLabel();

        // Set values
        // Notices
        AccessibilityUtil.getAccessibleComponent(noticeLabel, "overview.notices");
        noticeValueLabel.setFont(FontUtil.getPlainLabelFont());
        AccessibilityUtil.getAccessibleComponent(
                unactionedLabel, "overview.unactionednotices");
        unactionedValueLabel.setFont(FontUtil.getPlainLabelFont());

        // Profile
        AccessibilityUtil.getAccessibleComponent(profileLabel, "overview.profilecontext");
        profileValueLabel.setFont(FontUtil.getPlainLabelFont());
        UIUtil.makeLabelStyle(profileValueLabel);
        UIUtil.focusableTextComponent(profileValueLabel);

        AccessibilityUtil.getAccessibleComponent(selectProfile, "overview.selectprofile");

        // Employer
        AccessibilityUtil.getAccessibleComponent(employerContextLabel, "overview.filter");

        employerContextValueLabel.setForeground(ColourScheme.hmrcColourDark);
        UIUtil.makeLabelStyle(employerContextValueLabel);
        UIUtil.focusableTextComponent(employerContextValueLabel);
        // Derives the bold font from the text area's current font, so its family and size are kept
        // and only the weight changes.
        employerContextValueLabel.setFont(employerContextValueLabel.getFont().deriveFont(Font.BOLD));

        AccessibilityUtil.getAccessibleComponent(modeLabel, "overview.context");
        modeValueLabel.setFont(FontUtil.getPlainLabelFont());
        subContextValueLabel.setFont(FontUtil.getPlainLabelFont());

        applicationUninitialized = new FocusLabel();
        AccessibilityUtil.getAccessibleComponent(
                applicationUninitialized, "overview.uninitialized");
        applicationUninitialized.setForeground(ColourScheme.hmrcColourDark);

        // Default no data
        buildContextPanel(false, false, false, false);

        // buildContextPanel has already added the panel with this constraint; Swing removes a
        // component from its current parent before adding it again, so the panel appears only
        // once.
        add(contextPanel, "align center, south");
    }

    /**
     * Rebuilds the inner panel from scratch. With no data it holds a single prompt: the
     * select-profile label if profile is true, otherwise the uninitialised label. With data it
     * holds label and value pairs, each row ended by "wrap", followed by an optional profile row,
     * the employer filter, both notice counts and an optional clear button.
     */
    private void buildContextPanel(boolean data, boolean clearContext, boolean profile,
                boolean assistant) {

        // Emptying the panel first stops repeated calls from stacking duplicate rows.
        contextPanel.removeAll();

        if (!data) {
            // Removing and re-adding the panel is how its docking constraint in the outer panel is
            // changed between south and centre.
            remove(contextPanel);
            add(contextPanel, "align center, south");

            if (profile) {
                contextPanel.add(selectProfile, "align center, gaptop 8, gapbottom 8, wrap");
            } else {
                contextPanel.add(applicationUninitialized, "align center, gaptop 8, gapbottom 8, wrap");
            }
        }

        if (data) {
            remove(contextPanel);
            add(contextPanel, "align center, center");

            contextPanel.add(modeLabel, "alignx left");
            contextPanel.add(modeValueLabel, "wrap");

            contextPanel.add(subContextLabel, "alignx left");
            // Only the key given to the value label differs between assistant and administrator
            // mode; the row itself is always added.
            if (assistant) {
                AccessibilityUtil.getAccessibleComponent(
                        subContextValueLabel, "overview.assistantmode");
            } else {
                AccessibilityUtil.getAccessibleComponent(
                        subContextValueLabel, "overview.administratormode");
            }
            contextPanel.add(subContextValueLabel, "wrap");

            if (profile) {
                contextPanel.add(profileLabel, "alignx left");
                contextPanel.add(UIUtil.getWellBehavedTextArea(profileValueLabel), "alignx left, wrap");
            }
        }

        if(data) {
            // spanx and growx make the separator and the employer text span the full width instead
            // of sitting in a single column cell.
            contextPanel.add(employerContextLabel, "alignx center, spanx, growx, gaptop 4, wrap");
            contextPanel.add(UIUtil.getWellBehavedTextArea(employerContextValueLabel), "alignx left, spanx, growx, wrap");

            contextPanel.add(noticeLabel, "alignx left, gaptop 6");
            contextPanel.add(noticeValueLabel, "wrap");
            contextPanel.add(unactionedLabel, "alignx left, gaptop 3");
            contextPanel.add(unactionedValueLabel, "wrap");

            // The button is added only when a specific agent context can be cleared. In the
            // no-data branch it is neither added nor hidden here; setContextAndFilter hides it in
            // that case.
            if (clearContext) {
                contextPanel.add(contextClearButton, "alignx right, gaptop 6, spanx, wrap");
            } else {
                contextClearButton.setVisible(false);
            }
        }

        // Runs after every rebuild so that the listener follows whichever profile is now current.
        reloadCountListener();
    }

    /**
     * Unregisters from the previously held Count, then registers with the instance for the current
     * profile id, so updates come from the profile that is now current.
     */
    private void reloadCountListener() {
        if (currentCountForListener != null) {
            currentCountForListener.removeCountUpdatedEventListener(this, null);
        }
        currentCountForListener = Count.getInstance(
                        ProfileManager.getInstance().getCurrentProfileId());
        currentCountForListener.addCountUpdatedEventListener(this, null);
    }

    /**
     * The event's contents are ignored; both totals are read again from Count.
     */
    public void countUpdated(final CountEvent.CountUpdatedEvent event) {
        reloadCounts();
    }

    /**
     * Looks up Count for the current profile id rather than using the stored listener instance,
     * and turns each long total into a string before passing it under the "value" key.
     */
    private void reloadCounts() {
        // Set the accessible component name to hold the value (JLabel)
        AccessibilityUtil.getAccessibleComponent(
            unactionedValueLabel,
            "value",
            new Long(Count.getInstance(
                    ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfUnActionedNotices()
                    ).toString());

        AccessibilityUtil.getAccessibleComponent(
            noticeValueLabel,
            "value",
            new Long(Count.getInstance(
                    ProfileManager.getInstance().getCurrentProfileId()).getTotalCountOfNotices()
                    ).toString());
    }

    public void setContextVisible(boolean visible) {
        contextPanel.setVisible(visible);
    }

    /**
     * Set context and filters from the given mode and employer context.
     * @param profile whether the current profile is shown
     * @param mode application mode, or null when there is no data
     * @param context employer context, or null for all
     * @param assistant whether the user is in assistant mode
     */
    public void setContextAndFilter(final boolean profile, final ApplicationMode mode, final String context, final boolean assistant) {
        // data stays true unless mode is null; clearContext becomes true only in agent mode with a
        // non-null context.
        boolean clearContext = false;
        boolean data = true;

        // Ensure present
        setContextVisible(true);

        // A null mode means there is no data, so only the prompt is shown and the clear button is
        // hidden.
        if (mode == null) {
            AccessibilityUtil.getAccessibleComponent(modeValueLabel, "overview.contextnodata");
            contextClearButton.setVisible(false);
            data = false;
        } else {
            if (mode == ApplicationMode.EMPLOYER) {
                AccessibilityUtil.getAccessibleComponent(modeValueLabel, "overview.contextemployer");
                // In employer mode the context is passed as given, even if it is null.
                AccessibilityUtil.getAccessibleComponent(employerContextValueLabel, "value", context);
                contextClearButton.setVisible(false);
            } else if (mode == ApplicationMode.AGENT) {
                AccessibilityUtil.getAccessibleComponent(modeValueLabel, "overview.contextagent");
                // In agent mode a null context is shown as "All" with no clear button; a context
                // such as "ACME" is shown as is, and the clear button is enabled.
                AccessibilityUtil.getAccessibleComponent(employerContextValueLabel, "value", (context != null) ? context : "All");
                if (context != null) {
                    contextClearButton.setVisible(true);
                    clearContext = true;
                }
            }
        }

        // Profile
        if (profile) {
            // Reads the alias from the current profile in ProfileManager; when profile is false,
            // the value is left as set by any earlier call.
            AccessibilityUtil.getAccessibleComponent(
                    profileValueLabel, "value",
                    ProfileManager.getInstance().getCurrentProfile().getAlias());
        }

        // Rebuilt after the values are set. For a mode other than EMPLOYER or AGENT, data is still
        // true, and the mode and employer values keep whatever an earlier call set.
        buildContextPanel(data, clearContext, profile, assistant);

        // Refreshes the totals straight away, because the rebuild may have switched to a different
        // profile's Count and no update event has arrived yet.
        reloadCounts();
    }
}
