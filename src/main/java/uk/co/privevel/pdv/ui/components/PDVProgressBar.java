package uk.co.privevel.pdv.ui.components;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JLabel;

import uk.co.privevel.pdv.ui.ColourScheme;

/**
 * Creates the progress bar used by the program.
 * This is a JLabel that is styled.
 * 
 */
public class PDVProgressBar extends JLabel {  
  
  protected int minimum = 0;
  protected int maximum = 100;
  protected int current = 0;
  protected int barHeight = 18;
  protected int blockWidth = 10;
  protected int blockSeparator = 1;
  protected boolean drawCompleteBlocksOnly = false;
  
  private float percent = 0;
  private String valueString;
  private static final String PERCENT_STR = "%";
  
  private boolean stringPainted = false;
  
  /**
   * Creates a progress bar ranging from 0 to 100.
   */
  public PDVProgressBar() {
    this(0, 100);
  }
  
  /**
   * @param min minimum
   * @param max maximum
   */
  public PDVProgressBar(final int min, final int max) {
    minimum = min;
    maximum = max;
    setFont(getFont().deriveFont(Font.BOLD));
  }
  
  /**
   * @param value Minimum value, default 0.
   */
  public void setMinimum(final int value) {
    minimum = value;
  }

  /**
   * @return The minimum value as an integer.
   */
  public int getMinimum() {
    return minimum;
  }
  
  /**
   * @param value Maximum value, default to 100.
   */
  public void setMaximum(final int value) {
    maximum = value;
  }

  /**
   * @return The maximum value as an integer.
   */
  public int getMaximum() {
    return maximum;
  }

  /**
   * Sets the value of the progress bar.
   * @param value Value to set on the progress bar.
   */
  public void setValue(final int value) {
    current = value;      
    // The fraction filled, from 0 to 1 when current is inside the range. For example, min 0, max
    // 200, value 50 gives 0.25, shown as "25%". If maximum equals minimum, the float division
    // gives NaN or infinity, not an exception.
    percent = (float)(current - minimum) / (maximum - minimum);
    // The cast truncates, so 0.999 is shown as "99%".
    valueString = (int)(percent * 100f) + PERCENT_STR;
    super.setText(valueString);
  }

  /**
   * Gets the current value of the progress bar.
   * @return The current value of the progress bar.
   */
  public int getCurrentValue() {		
    return current;      
  }
  
  /**
   * @return The value string, i.e. a progress bar set to 23 would return "23%"
   */
  public String getValueString() {
    return valueString;
  }

  /**
   * partial blocks are drawn unless this is called with
   * a true parameter, by default it is false
   */
  public void setDrawCompleteBlocksOnly(final boolean yesno) {
    drawCompleteBlocksOnly = yesno;
  }
  
  /**
   * @return true if only drawing complete bars
   */
  public boolean getDrawCompleteBlocksOnly() {
    return drawCompleteBlocksOnly;
  }

	@Override
  public void paintComponent(final Graphics g) {

    ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);

    g.setColor(ColourScheme.backgroundColour);
    g.fillRect(0, 0, getWidth(), getHeight());

    // The right edge of the fill, 3 px inside the outline. For example, width 100 at 50% gives 47.
    int endPoint = (int)(getWidth() * percent) - 3;		  	  
    int componentHeight = getHeight();
    // Centres the bar vertically. The outline below extends 2 px above it.
    int startY = componentHeight / 2 - barHeight / 2;

    // Draw outline
    g.setColor(Color.black);
    g.drawRoundRect(1, startY - 2, getWidth() - 3, barHeight + 3, 4, 2);
    
    // draw interior blocks
    g.setColor(ColourScheme.hmrcColourDark);		  
    int position = 2;

    // Blocks begin at x=2. Each step adds the separator and then the block, giving an 11 px pitch
    // with the defaults. The loop stops at endPoint.
    while(position < endPoint) {
      if(position + blockSeparator + blockWidth < endPoint) {
        position += blockSeparator;		        
        g.fillRect(position, startY, blockWidth, barHeight);
        position += blockWidth;
      } else {
        // draw remainder
        if(drawCompleteBlocksOnly == false) {		        		        
          // The last partial block is cut to end exactly at endPoint. Its width is blockWidth
          // minus the overrun.
          g.fillRect(position + blockSeparator, startY, blockWidth - (position + blockSeparator + blockWidth - endPoint), barHeight); 
        }
        break;
      }	    	      
    }
    
    if(stringPainted == true) {
      final int stringWidth = getFontMetrics(getFont()).stringWidth(super.getText());
    	// Centres the text horizontally. The +4 on y roughly centres the baseline for the default
    	// font.
    	final int fontX = getWidth() / 2 - stringWidth / 2;    	
    	final int fontY = getHeight() / 2 + 4;

    	// Draw text
      g.setColor(ColourScheme.hmrcColourLight);        
      g.drawString(getText(), fontX, fontY);
      // Drop shadow
      g.setColor(Color.black);
      // The black pass is drawn last, so it lies over the light text, 1 px right and 1 px up.
      g.drawString(getText(), fontX + 1, fontY - 1);    	
    }
  }

	@Override
	public Dimension getPreferredSize() {
		final Dimension d = super.getPreferredSize();
		// Adjust preferred height
		d.height += 6;
		return d;
	}
  
  /**
   * Sets whether the label text (e.g "35%") is shown inside the bar.
   * @param yesno
   */
  public void setStringPainted(boolean yesno) {
  	stringPainted = yesno;
  }
}
