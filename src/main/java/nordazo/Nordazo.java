/*
 * TCP client for a device stream. start connects, sends three CTRL headers and runs a thread that
 * polls for 12-byte headers. DATA packets whose bytes 5 and 7 are both 2 are decoded into
 * little-endian ints and queued with their receive time, and they are written to a .arr file when
 * one is set. Consumers drain bundle packets at a time with getData and getTime, and the DataEvent
 * fires whenever at least bundle packets wait. Setting running to 0 ends the loop, which then
 * sends shutdown headers and closes the socket.
 */
package nordazo;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

public class Nordazo
{
  /**
   * Latest constructed instance. NordazoComponent checks it before painting data.
   */
  static Nordazo myNordazo = null;
  
  static File myDirectory = new File(System.getProperty("nordazo.data", "d:" + File.separator + "sam" + File.separator + "_data"));
  static DateFormat myDateFormat = new SimpleDateFormat("yyyyMMdd'T'HHmmssSSS");
  /**
   * Volatile because the GUI thread writes it and the receiver loop reads it: 1 keeps the loop
   * going and 0 stops it.
   */
  public volatile int running = 0;
  public Socket mySocket = null;
  public OutputStream myOutputStream = null;
  public String host = "localhost";
  public int port = 4000;
  public int bundle = 1;
  private DataEvent myDataEvent = null;
  public int debug = 0;
  public int rows = 0;
  public int native_rows = 0;
  /**
   * Counts accepted DATA packets since start, while native_length and native_rows describe only
   * the latest one.
   */
  public int native_total = 0;
  public int native_length = 0;
  public long launched = System.currentTimeMillis();
  public File myFile = null;
 
  /**
   * Parallel queues with one stamp per packet. Vector synchronizes each call, but not a sequence
   * of calls.
   */
  public Vector<Long> myStamps = new Vector<Long>();
  public Vector<Integer[]> myVector = new Vector<Integer[]>();
  
  /**
   * No callback and no recording file here, so packets are only queued, with bundle fixed at 5.
   */
  public Nordazo(String host, int port)
  {
    myNordazo = this;
    this.host = host;
    this.port = port;
    bundle = 5;
    start();
  }
  
  public Nordazo(String host, int port, int bundle, DataEvent myDataEvent)
  {
    myNordazo = this;
    this.host = host;
    this.port = port;
    // Zero or a negative value becomes 1, so getData always takes at least one packet.
    this.bundle = Math.max(1, bundle);
    this.myDataEvent = myDataEvent;
    // The recording is named from the launch time in the yyyyMMdd'T'HHmmssSSS pattern.
    myFile = new File(myDirectory, myDateFormat.format(new Date(launched)) + ".arr");
    start();
  }
  
  /**
   * Connects, sends three CTRL headers 20 ms apart, then starts the receiver thread. Connection
   * errors are only printed, and the socket is closed.
   */
  void start()
  {
    // Pause in milliseconds after each header, here and in the shutdown sequence.
    int sleep = 20;
    running = 1;
    try
    {
      mySocket = new Socket(host, port);
      final InputStream myInputStream = mySocket.getInputStream();
      myOutputStream = mySocket.getOutputStream();
      // The reader takes bytes 0-3 as an ASCII tag and bytes 9-11 as a big-endian payload length,
      // and only bytes 5 and 7 change between the headers sent.
      byte[] myByte = new byte[12]; 
      myByte[0] = 'C'; 
      myByte[1] = 'T'; 
      myByte[2] = 'R'; 
      myByte[3] = 'L'; 
      myByte[4] = 0; 
      myByte[5] = 2; 
      myByte[6] = 0; 
      myByte[7] = 1; 
      myByte[8] = 0; 
      myByte[9] = 0; 
      myByte[10] = 0; 
      myByte[11] = 0; 
      myOutputStream.write(myByte);
      myOutputStream.flush();
      Thread.sleep(sleep); 
      // Second header sets byte 5 to 3 and byte 7 to 5, and the third keeps byte 5 and sets byte 7
      // to 3.
      myByte[5] = 3; 
      myByte[7] = 5; 
      myOutputStream.write(myByte);
      myOutputStream.flush();
      Thread.sleep(sleep);
      myByte[7] = 3; 
      myOutputStream.write(myByte);
      myOutputStream.flush();
      Thread.sleep(sleep);
      new Thread(
        new Runnable()
        {
          public void run() 
          {
            DataOutputStream myDataOutputStream = null;
            try 
            {
              // Grown by copyOf when a payload exceeds it, and the larger buffer is kept for later
              // packets.
              byte[] myByte = new byte[20000 * 2];           
              if(myFile != null)
              {
                myDataOutputStream = new DataOutputStream(new FileOutputStream(myFile));
                System.out.println("open  " + myFile);
              }
              while(running == 1)
              {
                // Polling with available instead of a blocking read lets the loop see running
                // change within about a millisecond.
                if(12 <= myInputStream.available())
                {
                  myInputStream.read(myByte, 0, 12);
                  String myString = new String(myByte, 0, 4);
                  if(debug == 1)
                  {
                    System.out.println(myString);
                    for(int i = 0; i < 8; i++)
                      System.out.print(" " + myByte[4 + i]);
                    System.out.println();
                  }
                  if(myString.equalsIgnoreCase("DATA"))
                  {
                    // Unsigned big-endian length: bytes 0,1,72 give 256 + 72 = 328.
                    int len = byteToInt(myByte[9]) * 65536 + byteToInt(myByte[10]) * 256 + byteToInt(myByte[11]);
                    if(myByte.length < 12 + len)
                      myByte = Arrays.copyOf(myByte, 12 + len);
                    // Waits until the whole payload is buffered before reading it.
                    while(myInputStream.available() < len)
                    {
                      if(debug == 1)
                        System.out.println("wait");
                      Thread.sleep(1);
                    }
                    myInputStream.read(myByte, 12, len);
                    // Other DATA packets are read to keep the stream aligned, then dropped.
                    if(myByte[5] == 2 && myByte[7] == 2)
                    {
                      long myLong = System.currentTimeMillis();
                      if(myDataOutputStream != null)
                      {
                        // Each record is an 8-byte stamp, a 4-byte length and the raw payload,
                        // written big-endian by DataOutputStream.
                        myDataOutputStream.writeLong(myLong);
                        myDataOutputStream.writeInt(len);
                        myDataOutputStream.write(myByte, 12, len);
                      }
                      native_length = len;
                      // 164 bytes are 41 four-byte ints, the row width getData also uses: 328
                      // bytes give 2 rows.
                      native_rows = len / 164;
                      Integer[] myInteger = new Integer[len / 4];
                      int myInt = 0;
                      // Bytes 01 00 00 00 decode to 1, least significant byte first.
                      for(int i = 0; i < len; i = i + 4)
                      {
                        myInt = 0;
                        myInt += byteToInt(myByte[12 + i + 0]);
                        myInt += byteToInt(myByte[12 + i + 1]) << 8;
                        myInt += byteToInt(myByte[12 + i + 2]) << 16;
                        myInt += byteToInt(myByte[12 + i + 3]) << 24;
                        myInteger[i / 4] = myInt;
                      }  
                      myStamps.add(myLong);
                      myVector.add(myInteger);
                      native_total++;
                      // Fires for each packet while the backlog is at least bundle. The Gui
                      // callback drains a bundle each time, so it usually fires once per bundle.
                      if(myDataEvent != null)
                        if(bundle <= myVector.size())
                          myDataEvent.process();
                    }
                  }
                  else if(myString.equalsIgnoreCase("CTRL"))
                  {
                    if(myByte[5] == 2)
                    {
                      byte ctrl = myByte[7];
                    }
                  }
                }
                Thread.sleep(1);
              }
            }
            catch(Exception myException)
            {
              myException.printStackTrace();
            }
            // Reached after a normal stop or an error. Closes the recording, then sends the stop,
            // close and exit headers, then closes the socket even if they fail.
            running = 0;
            if(myDataOutputStream != null)
              try 
              {
                myDataOutputStream.close();
                System.out.println("close " + myFile);
              }
              catch(Exception myException)
              {
                System.out.println(myException);
              }
            try 
            {
              // stop
              byte[] myByte = new byte[12]; 
              myByte[0] = 'C'; 
              myByte[1] = 'T'; 
              myByte[2] = 'R'; 
              myByte[3] = 'L'; 
              myByte[4] = 0; 
              myByte[5] = 3; 
              myByte[6] = 0; 
              myByte[7] = 4; 
              myByte[8] = 0; 
              myByte[9] = 0; 
              myByte[10] = 0; 
              myByte[11] = 0; 
              myOutputStream.write(myByte);
              myOutputStream.flush();
              Thread.sleep(sleep);
              // close
              myByte[5] = 2; 
              myByte[7] = 2; 
              myOutputStream.write(myByte);
              myOutputStream.flush();
              Thread.sleep(sleep);
              // exit
              myByte[5] = 1; 
              myOutputStream.write(myByte);
              myOutputStream.flush();
              Thread.sleep(sleep);
            }
            catch(Exception myException)
            {
              myException.printStackTrace();
            }
            try 
            {
              mySocket.close();
            }
            catch(Exception myException)
            {
              myException.printStackTrace();
            }
          }
        }
      ).start();
    }
    catch(Exception myException)
    {
      myException.printStackTrace();
      if(mySocket != null)
        try 
        {
          mySocket.close();
        }
        catch(Exception myCloseException)
        {
          myCloseException.printStackTrace();
        }
    }
  }
  
  /**
   * Maps a signed byte to 0..255, so -1 becomes 255.
   */
  static int byteToInt(byte myByte)
  {
    int myInt = myByte;
    if(myInt < 0)
      myInt = myInt + 256;
    return myInt;
  }
  
  public int hasData()
  {
    return bundle <= myVector.size() ? 1 : 0;
  }
  
  /**
   * Concatenates the oldest bundle packets in arrival order and removes them, or returns an empty
   * array if too few wait. The size comes from the first packet's length times bundle, so equal
   * packet lengths are expected. rows is the result length over 41: 5 packets of 82 ints give
   * 410/41 = 10.
   */
  public int[] getData()
  {
    int[] myInt = new int[0];
    if(bundle <= myVector.size())
    {
      myInt = new int[myVector.get(0).length * bundle]; 
      int count = 0;
      for(int i = 0; i < bundle; i++)
      {
        Integer[] myInteger = myVector.get(0);
        for(int j = 0; j < myInteger.length; j++)
          myInt[count++] = myInteger[j];
        myVector.remove(0);
      }
      rows = myInt.length / 41;
    }
    return myInt;
  }
  
  /**
   * Removes the same number of stamps as getData removes packets, so call both once per bundle.
   */
  public long[] getTime()
  {
    long[] myLong = new long[0];
    if(bundle <= myStamps.size())
    {
      myLong = new long[bundle]; 
      for(int i = 0; i < bundle; i++)
      {
        myLong[i] = myStamps.get(0);
        myStamps.remove(0);
      }
    }
    return myLong;
  }
  
  /**
   * 2 rows per packet give 50.
   */
  public int samplingRate()
  {
    return native_rows * 25;
  }
  
  /**
   * Debug helper that prints bytes as hex on one line.
   */
  void showBytes(byte[] myByte)
  {
    for(int i = 0; i < myByte.length; i++)
    {
      System.out.print(String.format("%02X ", byteToInt(myByte[i])));
    }
    System.out.println();    
  }
}
