/*
 * Builds the main window and wires it to the network client and the parallel port. The toggle
 * button creates a Nordazo client or stops it. The client's receiver thread calls the DataEvent
 * below, which drains one bundle of ints and timestamps into a DataPacket, updates the status
 * label and hands the packet to the centre component for repainting. Key releases in the text
 * field go to StaticLptPort, and closing the window stops the client before disposing the frame.
 */
package nordazo;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

public class Gui
{
  /**
   * Assigned when the toggle is selected. The callback and the close handler read it, and they set
   * running to 0 to end the receiver loop.
   */
  static Nordazo myNordazo;
  static JLabel myJLabel = new JLabel();
  static NordazoComponent myNordazoComponent;
 
  public static void main(String[] args) 
  {
    final JFrame myJFrame = new JFrame();
    Container myContainer = myJFrame.getContentPane();
    myContainer.setLayout(new BorderLayout());
    JToolBar myJToolBar = new JToolBar();
    myJToolBar.setLayout(new FlowLayout(FlowLayout.LEFT, 3, 0));
    myJToolBar.setFloatable(false);
    
    final JToggleButton myJToggleButton = new JToggleButton("connect");
    myJToggleButton.addActionListener(
      new ActionListener()
      {
        public void actionPerformed(ActionEvent myActionEvent)
        {
          // Selecting creates a client with bundle 5 and port 4000, and the host comes from the
          // nordazo.host property. Deselecting only clears running, so the receiver thread sends
          // its own stop headers and closes the socket.
          if(myJToggleButton.isSelected())
            myNordazo = new Nordazo(System.getProperty("nordazo.host", "10.217.131.200"), 4000, 5, 
              new DataEvent()
              {
                // Timestamp of the first packet this callback sees, kept across calls as the
                // baseline for the missing estimate.
                long launch = 0;
                
                // Runs on the receiver thread, not the Swing thread. getData and getTime each
                // remove bundle entries, so calling both keeps ints and stamps in step.
                void process()
                {
                  DataPacket myDataPacket = new DataPacket();
                  myDataPacket.myInt = myNordazo.getData();
                  long[] myLong = myNordazo.getTime();
                  // The packet keeps the first stamp of the bundle, and the last stamp feeds the
                  // estimate below.
                  myDataPacket.myLong = myLong[0];
                  long last = myLong[myLong.length - 1];
                  if(launch == 0)
                    launch = myDataPacket.myLong;
                  // Example: launch 1000, last 1400, native_total 11 gives 400/40.0 + 1 - 11 =
                  // 0.0, shown with an explicit sign by %+6.3f.
                  double missing = (last - launch) / 40.0 + 1 - myNordazo.native_total;
                  myJLabel.setText(String.format("%dHz  %d * %d = %d (data %dB)  %d %+6.3f", 
                    myNordazo.samplingRate(),
                    myNordazo.native_rows,
                    myNordazo.bundle,
                    myNordazo.rows,
                    myNordazo.native_length,
                    myNordazo.native_total,
                    missing
                    ));
                  myNordazoComponent.set(myDataPacket);
                  myNordazoComponent.repaint();
                }
              }
               );
          else
            myNordazo.running = 0;
        }
      }
      );
    myJToolBar.add(myJToggleButton);
    final JTextField myJTextField = new JTextField(4);
    myJTextField.addKeyListener(
      new KeyAdapter()
      {
        public void keyReleased(KeyEvent myKeyEvent)
        {
          // The key code of each released key is written to the port. The first call loads
          // StaticLptPort, which opens the port.
          StaticLptPort.writeByte(myKeyEvent.getKeyCode());
        }
      }
      );    
    myJTextField.setPreferredSize(new Dimension(50, 28));
    myJToolBar.add(myJTextField);
    myJToolBar.addSeparator();
    myJLabel.setFont(new Font("Monospaced", Font.PLAIN, 12));
    myJToolBar.add(myJLabel);
    myContainer.add("North", myJToolBar);
    // A first argument of "tabular" picks the table view, and any other argument or none picks the
    // setup view.
    myNordazoComponent = args.length > 0 && args[0].equals("tabular") ? new TabularComponent() : new SetupComponent();
    myContainer.add("Center", myNordazoComponent);
    myJFrame.addWindowListener(
      new WindowAdapter()
      {
        // The frame uses DO_NOTHING_ON_CLOSE, so closing is done here: it stops the receiver if a
        // client exists, resets the toggle and disposes the frame.
        public void windowClosing(WindowEvent e)
        {
          if(myNordazo != null)
            myNordazo.running = 0;
          myJToggleButton.setSelected(false);
          myJFrame.setVisible(false);
          myJFrame.dispose();
        }
        
        public void windowClosed(WindowEvent e)
        {
          
        }
      });
    // The frame opens at 100,50 with the size the chosen component asks for.
    myJFrame.setBounds(new Rectangle(new Point(100,50), myNordazoComponent.getPrefDim()));
    myJFrame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
    myJFrame.setVisible(true);  
  }
}
