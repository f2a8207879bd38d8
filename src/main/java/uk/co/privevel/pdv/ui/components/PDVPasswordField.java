package uk.co.privevel.pdv.ui.components;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JPasswordField;

import uk.co.privevel.pdv.config.ConfigOption;
import uk.co.privevel.pdv.config.ConfigurationLoader;
import uk.co.privevel.pdv.config.UserConfigOptions;
import uk.co.privevel.pdv.ui.ColourScheme;
import uk.co.privevel.pdv.util.ConfigUtil;

/**
 * Password field that shows a placeholder mask while a password is set.
 * The mask is cleared on focus and restored when focus is lost with no input;
 * getPassword() returns an empty array while the mask is shown.
 */
public class PDVPasswordField extends JPasswordField implements FocusListener {

  /**
   * One instance of this character is repeated to make the mask. getPassword compares the field's
   * text to the full mask to know that nothing real was typed.
   */
  public static final String ASTERISK = "\uFFFD";

  public PDVPasswordField() {
    super();
    initUI();
  }

  public PDVPasswordField(int length) {
    super(length);
    initUI();
  }

  private void initUI() {
    addFocusListener(this);
    // Shows the mask only when a password is already saved. Otherwise the field starts empty.
    if(ConfigUtil.isPasswordSet()){
      super.setText(passwordRender());
    }
  }

  public void update() {
    if(ConfigUtil.isPasswordSet()){
      super.setText(passwordRender());
    }
  }

  public void focusGained(FocusEvent e) {
    // Clears the mask on focus so typing starts in an empty field. Any text typed before is
    // cleared as well.
    super.setText("");
    super.setForeground(ColourScheme.foregroundColour);
  }

  public void focusLost(FocusEvent e) {
    String password = new String(this.getPassword());
    // Whitespace-only input counts as empty, so the mask comes back whenever a password is saved.
    if("".equals(password.trim()) && ConfigUtil.isPasswordSet()){
      super.setText(passwordRender());
    } else {
      super.setForeground(ColourScheme.foregroundColour);
    }
  }

  //Creates the mask string using the pwd_lgt config value, if it exists
  public String passwordRender() {
    // Default length when pwd_lgt is not configured. For example, 8 gives eight mask characters.
    int passwordLength = 8;
    if(ConfigOption.getInteger(ConfigurationLoader.ConfigType.USER_CONFIGURATION, UserConfigOptions.User.pwd_lgt) != null)
      passwordLength = ConfigOption.getInteger(ConfigurationLoader.ConfigType.USER_CONFIGURATION, UserConfigOptions.User.pwd_lgt);
    StringBuffer buff = new StringBuffer();
    for(int pwdLen = 0; pwdLen < passwordLength; pwdLen++)
      buff.append(ASTERISK);
    return buff.toString();
  }

  //Returns an empty array while the mask is shown, otherwise the entered password
  public char[] getPassword() {

    String password = new String(super.getPassword());
    // If the user types the mask characters exactly, that input also returns an empty array.
    if(passwordRender().equals(password))
      return new char[0];
    else
      return super.getPassword();

  }

}
