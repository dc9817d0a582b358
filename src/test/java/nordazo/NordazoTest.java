/*
 * Tests the Nordazo client directly against an AcquisitionServer. It polls hasData and getData for
 * bundles of five frames, reads their arrival times and the sampling rate, checks that large
 * frames and negative values decode whole, and checks the error path when nothing is listening.
 * Each test that connects ends with stop, which clears running and waits for the exit header
 * before closing the server so that port 4000 is free again.
 */
package nordazo;

import static nordazo.Fixture.expected;
import static nordazo.Fixture.myOut;
import static nordazo.Fixture.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

import acquisition.AcquisitionServer;

/**
 * The polling client, and the rules of the receiver, against the acquisition stand-in.
 */
public class NordazoTest
{
  /**
   * Ends the client, and closes the stand-in once the client's exit header has reached it.
   */
  static void stop(Nordazo myNordazo, AcquisitionServer myServer) throws Exception
  {
    // Clearing running is how the client is told to end.
    myNordazo.running = 0;
    waitFor("exit header received", () -> myOut.toString().contains("CTRL 1/2"));
    myServer.close();
  }
  
  @Test
  public void pollingClientJoinsFiveFramesInOrderWithoutRecording() throws Exception
  {
    myOut.reset();
    AcquisitionServer myServer = new AcquisitionServer(4000, 2, Fixture.rows(50, 41));
    Nordazo.myDirectory.mkdirs();
    int files = Nordazo.myDirectory.list().length;
    Nordazo myNordazo = new Nordazo("localhost", 4000);
    try
    {
      // Before any frame arrives, hasData is 0 and getData returns an empty array.
      assertEquals(0, myNordazo.hasData());
      assertEquals(0, myNordazo.getData().length);
      waitFor("bundle queued", () -> myNordazo.hasData() == 1);
      // Starts at the file's first row: the basic-info frame sent before the data is skipped.
      assertArrayEquals(expected(0, 10, 50), myNordazo.getData());
      // There are five arrival times, one per frame, and none is earlier than the one before it.
      long[] myLong = myNordazo.getTime();
      assertEquals(5, myLong.length);
      for(int i = 1; i < 5; i++)
        assertTrue(myLong[i - 1] <= myLong[i]);
      waitFor("next bundle queued", () -> myNordazo.hasData() == 1);
      assertArrayEquals(expected(10, 10, 50), myNordazo.getData());
      assertTrue(myLong[4] <= myNordazo.getTime()[0]);
      // 2 rows a frame at 25 frames a second gives 50.
      assertEquals(50, myNordazo.samplingRate());
    }
    finally
    {
      stop(myNordazo, myServer);
    }
    // No file was added, so the client on its own records nothing.
    assertEquals(files, Nordazo.myDirectory.list().length);
  }
  
  @Test
  public void framesLargerThanTheFirstBufferAndNegativeValuesAreDecodedWhole() throws Exception
  {
    // 300 rows of 41 values are 49,200 bytes, more than the first buffer of 40,000.
    myOut.reset();
    AcquisitionServer myServer = new AcquisitionServer(4000, 300, Fixture.rows(50, 41));
    Nordazo myNordazo = new Nordazo("localhost", 4000);
    try
    {
      waitFor("bundle queued", () -> myNordazo.hasData() == 1);
      int[] myInt = myNordazo.getData();
      assertEquals(-1, myInt[1]);
      // 5 frames of 300 rows give 1500 rows, which wrap 30 times over the 50-line file. Row 0,
      // column 1 holds -1.
      assertArrayEquals(expected(0, 1500, 50), myInt);
      assertEquals(49200, myNordazo.native_length);
    }
    finally
    {
      stop(myNordazo, myServer);
    }
  }
  
  @Test
  public void connectingWithNoServerPrintsTheError() throws Exception
  {
    // Port 0 yields a free port, and closing it leaves nothing listening there. The constructor
    // prints the ConnectException instead of throwing it.
    ServerSocket myServerSocket = new ServerSocket(0);
    int port = myServerSocket.getLocalPort();
    myServerSocket.close();
    myOut.reset();
    new Nordazo("localhost", port);
    assertTrue(myOut.toString(), myOut.toString().contains("java.net.ConnectException"));
  }
}
