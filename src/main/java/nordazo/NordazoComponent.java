/*
 * Base for the display panels. set stores the latest packet, and paintComponent shows a centred
 * red "client inactive" until a client exists and a packet is set. After that it delegates to the
 * subclass's paintData and prints any exception, so a malformed packet does not stop painting.
 * getPrefDim sizes the frame.
 */
package nordazo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import javax.swing.JComponent;

public abstract class NordazoComponent extends JComponent
{
  private static final long serialVersionUID = 1L;
  /**
   * Used by SetupComponent to print the packet timestamp.
   */
  static DateFormat myDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS");
  
  DataPacket myDataPacket = null;
  
  public abstract void paintData(Graphics myGraphics);
  public abstract Dimension getPrefDim();
    
  public void set(DataPacket myDataPacket)
  {
    this.myDataPacket = myDataPacket;
  }
  
  public void paintComponent(Graphics myGraphics)
  {
    Nordazo myNordazo = Nordazo.myNordazo;
    if((myNordazo == null) || (myDataPacket == null))
    {
      Dimension myDimension = getSize(); 
      myGraphics.setFont(new Font("Dialog", Font.BOLD, 12));
      myGraphics.setColor(Color.red);
      String myString = "client inactive";
      int len = myGraphics.getFontMetrics().stringWidth(myString);
      myGraphics.drawString(myString, (myDimension.width - len) / 2, (myDimension.height - 12) / 2);
    }
    else
      try
      {
        paintData(myGraphics);  
      }
      catch(Exception myException)
      {
        System.out.println(myException);
      }
  }
}
