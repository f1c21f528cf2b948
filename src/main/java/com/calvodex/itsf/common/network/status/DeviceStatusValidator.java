/*
 * Tests ports in two ways. The checkPortstatus methods connect to a host as a client and compare
 * the result with an expected state. The UDP and TCP checks instead try to bind a port on this
 * machine and report whether it was free. Every socket opened is closed before returning, so a
 * probe holds no port afterwards.
 */
package com.calvodex.itsf.common.network.status;

import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DeviceStatusValidator {

  private static final Logger  LOGGER  = Logger.getLogger(DeviceStatusValidator.class.getName());

  public static boolean checkPortstatus(int portNumber){
    return checkPortstatus(InetAddressHandler.getLocalHost().getHostName(), portNumber, true);
  }

  public static boolean checkUDPPortStatus(int port){
    boolean status=false;
    DatagramSocket ds = null;
    try {
      // Binding succeeds only if no other socket holds the port, so true means the UDP port is
      // free here. A port outside 0 to 65535 throws IllegalArgumentException, which is not caught.
      ds=new DatagramSocket(port);
      ds.setReuseAddress(true);
      status =true;
    }
    catch(IOException e) {

      status =false;
    }
    finally{
      if(ds != null){
        ds.close();
      }
    }
    return status;
  }
  
  public static boolean checkTCPPortStatus(int port)
  {
    boolean status = true;
    ServerSocket ss = null;
    try
    {
      // Follows the same rule as the UDP check: true means the TCP port could be bound. An
      // exception while closing is ignored, so it cannot change the result.
      ss = new ServerSocket(port);
      ss.setReuseAddress(true);
      status = true;
    }
    catch(IOException e){
      status = false;
    }
    finally{
    
      if( ss != null){
      
        try{
          ss.close();
        }
        catch(IOException e) {}
      }
    }
    return status;
  }
  
  public static boolean checkPortstatus(String host , int portNumber,boolean flag){

    boolean  status;
    Socket   socket  = null;
    try{
      socket = new Socket(host,portNumber);
      status   = true;
    }catch(IOException e){
      status = false;
    }finally{
      try{
        if(socket != null){
          socket.close();
        }
      }catch(Exception exp){
        LOGGER.log(Level.SEVERE,exp.getMessage(),exp);
      }
    }
    // Equal to status == flag, so flag chooses whether an open or a closed port counts as success.
    return !(status ^ flag);
  }

	public static boolean checkPortstatus(InetAddress host,int portNumber,boolean flag,int Timeout) {

		boolean status = false;

		Socket socket = null;
		try {

			socket = new Socket();  
			socket.connect(new InetSocketAddress(host, portNumber),Timeout);
			status = true;

		} catch (IOException e) {

			status = false;

		} finally {

			try {

				if (socket != null) {

					socket.close();

				}

			} catch (Exception exp) {

				LOGGER.log(Level.SEVERE,exp.getMessage(),exp);

			}

		}

		return !(status ^ flag);

	}
}
