/*
 * Drives the viewer end to end through its Swing window. Each test opens the window with Gui.main,
 * presses its toggle button or feeds it key events, and then checks what reaches the screen
 * component, the recording directory and the shared output buffer. Setup starts an
 * AcquisitionServer on port 4000 before each test. Teardown closes the window, waits for the
 * client's socket to close and then closes the server, so the next test can bind the port again.
 * The server prints every header it receives, so the order of the client's requests is read back
 * from the output buffer.
 */
package nordazo;

import static nordazo.Fixture.expected;
import static nordazo.Fixture.myOut;
import static nordazo.Fixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.swing.JFrame;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import acquisition.AcquisitionServer;

/**
 * The viewer's jobs through its window, against the acquisition stand-in on port 4000.
 */
public class GuiTest
{
  AcquisitionServer myServer;
  JFrame myJFrame;
  
  @Before
  public void start() throws Exception
  {
    // 50 lines of 10 rows a frame: every bundle of 5 frames holds the whole file in order.
    myServer = new AcquisitionServer(4000, 10, Fixture.rows(50, 41));
    // The recording is expected in this directory, so the directory must exist before any test
    // connects.
    Nordazo.myDirectory.mkdirs();
    // Clearing the buffer means later searches see only this test's output.
    myOut.reset();
  }
  
  @After
  public void stop() throws Exception
  {
    // Closing the window ends the client, as the window-closing test checks, before the wait
    // below.
    if(myJFrame != null)
      close();
    Nordazo myNordazo = Nordazo.myNordazo;
    // The client counts as ended when none was made, when it has no socket, or when its socket is
    // closed.
    waitFor("client ended", () -> myNordazo == null || myNordazo.mySocket == null || myNordazo.mySocket.isClosed());
    // AcquisitionServer.close joins its serving thread, so port 4000 is free once this returns.
    myServer.close();
  }
  
  JFrame open(String... args)
  {
    Gui.main(args);
    Frame[] myFrame = Frame.getFrames();
    // The window made by Gui.main is taken to be the newest frame, the last one in the array.
    myJFrame = (JFrame) myFrame[myFrame.length - 1];
    return myJFrame;
  }
  
  static <T> T find(Container myContainer, Class<T> myClass)
  {
    for(Component myComponent : myContainer.getComponents())
    {
      if(myClass.isInstance(myComponent))
        return myClass.cast(myComponent);
      // The cast holds for Swing components, which all extend Container, so the search goes
      // depth-first through the whole tree and returns the first match.
      T myT = find((Container) myComponent, myClass);
      if(myT != null)
        return myT;
    }
    return null;
  }
  
  void click() throws Exception
  {
    // Runs on the event thread. In these tests the first press connects and the second one stops
    // the data.
    SwingUtilities.invokeAndWait(() -> find(myJFrame, JToggleButton.class).doClick());
  }
  
  void close() throws Exception
  {
    SwingUtilities.invokeAndWait(() -> myJFrame.dispatchEvent(new WindowEvent(myJFrame, WindowEvent.WINDOW_CLOSING)));
  }
  
  void waitForPacket() throws Exception
  {
    waitFor("packet shown", () -> Gui.myNordazoComponent.myDataPacket != null);
  }
  
  void waitForStop() throws Exception
  {
    // The exit header is awaited first. The log is then searched for start 3/3, stop 3/4, 2/2 and
    // exit 1/2, each search starting at the previous match, so a missing or out-of-order header
    // gives -1 or a smaller index and fails the check.
    waitFor("exit header received", () -> myOut.toString().contains("CTRL 1/2 0"));
    String myString = myOut.toString();
    int start = myString.indexOf("CTRL 3/3 0");
    int stop = myString.indexOf("CTRL 3/4 0", start);
    int close = myString.indexOf("CTRL 2/2 0", stop);
    int exit = myString.indexOf("CTRL 1/2 0", close);
    assertTrue(myString, 0 <= start && start < stop && stop < close && close < exit);
  }
  
  @Test
  public void keyCodesReachTheParallelPortInOrder() throws Exception
  {
    // The listeners are called directly with KEY_RELEASED events, so no real keyboard focus is
    // needed.
    JTextField myJTextField = find(open(), JTextField.class);
    for(int code : new int[] {KeyEvent.VK_A, KeyEvent.VK_ENTER})
      for(KeyListener myKeyListener : myJTextField.getKeyListeners())
        myKeyListener.keyReleased(new KeyEvent(myJTextField, KeyEvent.KEY_RELEASED, 0, 0, code, ' '));
    // VK_A is 65 and VK_ENTER is 10. LptPort prints its address in hex as 378, and %n matches the
    // line end that println writes.
    assertTrue(myOut.toString(), myOut.toString().contains(String.format("lpt 378 <- 65%nlpt 378 <- 10%n")));
  }
  
  @Test
  public void connectShowsBundlesAndRecordsFramesUntilDeselected() throws Exception
  {
    open();
    click();
    waitForPacket();
    assertTrue(Gui.myNordazoComponent instanceof SetupComponent);
    // 10 rows a frame at 25 frames a second gives 250 Hz, and 5 frames of 10 rows give 50 rows.
    // One frame of 10 rows of 41 four-byte values is 1640 bytes.
    assertTrue(Gui.myJLabel.getText(), Gui.myJLabel.getText().startsWith("250Hz  10 * 5 = 50 (data 1640B)  "));
    // The first bundle holds all 50 file lines in order, starting at row 0.
    assertArrayEquals(expected(0, 50, 50), Gui.myNordazoComponent.myDataPacket.myInt);
    click();
    waitForStop();
    Nordazo myNordazo = Nordazo.myNordazo;
    assertEquals(Nordazo.myDirectory, myNordazo.myFile.getParentFile());
    // Each record: arrival ms, length, payload of 10 rows; the frames run on through the file.
    DataInputStream myDataInputStream = new DataInputStream(new FileInputStream(myNordazo.myFile));
    int count = 0;
    while(0 < myDataInputStream.available())
    {
      // The arrival time in milliseconds is read past but not checked.
      myDataInputStream.readLong();
      assertEquals(1640, myDataInputStream.readInt());
      byte[] myByte = new byte[1640];
      myDataInputStream.readFully(myByte);
      int[] myInt = new int[410];
      ByteBuffer.wrap(myByte).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(myInt);
      // Record count starts at file row count*10, wrapping at 50, so record 5 starts again at row
      // 0.
      assertArrayEquals(expected(count * 10, 10, 50), myInt);
      count++;
    }
    myDataInputStream.close();
    // The number of records on disk must equal the client's native_total.
    assertEquals(myNordazo.native_total, count);
  }
  
  @Test
  public void closingTheWindowStopsTheClientAndDisposesTheWindow() throws Exception
  {
    open();
    click();
    waitForPacket();
    close();
    waitForStop();
    // Closing the window disposes it and leaves the client's running flag at 0.
    assertFalse(myJFrame.isDisplayable());
    assertEquals(0, Nordazo.myNordazo.running);
  }
  
  @Test
  public void tabularWindowShowsTheBundles() throws Exception
  {
    open("tabular");
    assertEquals(new Dimension(1200, 700), myJFrame.getSize());
    assertTrue(Gui.myNordazoComponent instanceof TabularComponent);
    click();
    waitForPacket();
    assertArrayEquals(expected(0, 50, 50), Gui.myNordazoComponent.myDataPacket.myInt);
  }
  
  @Test
  public void tabularPrintsTheErrorOfAShortPacketAndGoesOnPainting() throws Exception
  {
    myServer.close();
    // The server sends one row a frame, taken from a one-line file of 4 values instead of 41.
    myServer = new AcquisitionServer(4000, 1, Fixture.rows(1, 4));
    open("tabular");
    click();
    waitFor("error printed", () -> myOut.toString().contains("java.lang.ArithmeticException: / by zero"));
    myOut.reset();
    // After the reset, a forced repaint returns normally and prints the same exception again.
    SwingUtilities.invokeAndWait(() -> Gui.myNordazoComponent.paintImmediately(0, 0, 1200, 600));
    assertTrue(myOut.toString().contains("java.lang.ArithmeticException: / by zero"));
  }
}
