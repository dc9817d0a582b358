package acquisition;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the amplifier's acquisition server, which runs on another machine. It serves one
 * client at a time on this machine, prints each 12-byte header it receives, and sends DATA frames
 * whose rows come in turn from a text file of one row a line, every 40 ms.
 * Start: java acquisition.AcquisitionServer PORT ROWS FILE
 */
public class AcquisitionServer
{
  ServerSocket myServerSocket;
  Socket mySocket = null;
  Thread myThread;
  int rows;
  int cols;
  int[][] myInt;
  int line = 0;
  
  public AcquisitionServer(int port, int rows, File myFile) throws IOException
  {
    this.rows = rows;
    List<String> myList = Files.readAllLines(myFile.toPath());
    myInt = new int[myList.size()][];
    for(int i = 0; i < myInt.length; i++)
    {
      String[] myString = myList.get(i).trim().split("\\s+");
      myInt[i] = new int[myString.length];
      for(int j = 0; j < myString.length; j++)
        myInt[i][j] = Integer.parseInt(myString[j]);
    }
    cols = myInt[0].length;
    myServerSocket = new ServerSocket(port);
    myThread = new Thread(
      new Runnable()
      {
        public void run()
        {
          while(!myServerSocket.isClosed())
            try
            {
              mySocket = myServerSocket.accept();
              serve(mySocket);
            }
            catch(IOException myException)
            {
              System.out.println(myException);
            }
        }
      }
      );
    myThread.start();
  }
  
  public static void main(String[] args) throws IOException
  {
    new AcquisitionServer(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]));
  }
  
  /**
   * Closes the port and the client's connection, and waits for the serving thread to end: the
   * port is only free again once the thread has left accept.
   */
  public void close() throws IOException, InterruptedException
  {
    myServerSocket.close();
    if(mySocket != null)
      mySocket.close();
    myThread.join();
  }
  
  /**
   * Answers the client's CTRL headers until it sends exit (1/2) or its stream ends: 3/5 basic
   * info, 3/3 start data, 3/4 stop data.
   */
  void serve(Socket mySocket) throws IOException
  {
    DataInputStream myDataInputStream = new DataInputStream(mySocket.getInputStream());
    final OutputStream myOutputStream = mySocket.getOutputStream();
    Timer myTimer = null;
    byte[] myByte = new byte[12];
    line = 0;
    try
    {
      while(true)
      {
        myDataInputStream.readFully(myByte);
        String myString = new String(myByte, 0, 4);
        int code = myByte[5];
        int request = myByte[7];
        int len = (myByte[9] & 0xFF) << 16 | (myByte[10] & 0xFF) << 8 | (myByte[11] & 0xFF);
        myDataInputStream.readFully(new byte[len]);
        System.out.println(myString + " " + code + "/" + request + " " + len);
        if(!myString.equals("CTRL"))
          continue;
        if(code == 3 && request == 5)
        {
          // Basic info: size, EEG channels, event channels (the last column), rows a frame,
          // rate at 25 frames a second, bytes a value, resolution (not given).
          send(myOutputStream, 1, 3, new int[] {28, cols - 1, 1, rows, rows * 25, 4, 0});
        }
        else if(code == 3 && request == 3 && myTimer == null)
        {
          myTimer = new Timer(true);
          myTimer.scheduleAtFixedRate(
            new TimerTask()
            {
              public void run()
              {
                int[] myFrame = new int[rows * cols];
                for(int row = 0; row < rows; row++)
                  System.arraycopy(myInt[line++ % myInt.length], 0, myFrame, row * cols, cols);
                try
                {
                  send(myOutputStream, 2, 2, myFrame);
                }
                catch(IOException myException)
                {
                  cancel();
                }
              }
            }, 0, 40);
        }
        else if(code == 3 && request == 4 && myTimer != null)
        {
          myTimer.cancel();
          myTimer = null;
        }
        else if(code == 1 && request == 2)
          break;
      }
    }
    catch(EOFException myException)
    {
      System.out.println("end of stream");
    }
    finally
    {
      if(myTimer != null)
        myTimer.cancel();
      mySocket.close();
    }
  }
  
  /**
   * Writes one DATA frame: the header with code, request and length, then the values as
   * little-endian 32-bit integers.
   */
  static void send(OutputStream myOutputStream, int code, int request, int[] myInt)
    throws IOException
  {
    ByteBuffer myByteBuffer = ByteBuffer.allocate(12 + 4 * myInt.length);
    myByteBuffer.put("DATA".getBytes()).putShort((short) code).putShort((short) request);
    myByteBuffer.putInt(4 * myInt.length).order(ByteOrder.LITTLE_ENDIAN);
    for(int i = 0; i < myInt.length; i++)
      myByteBuffer.putInt(myInt[i]);
    synchronized(myOutputStream)
    {
      myOutputStream.write(myByteBuffer.array());
      myOutputStream.flush();
    }
  }
}
