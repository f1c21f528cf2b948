/*
 * Probes whether a TCP port on a host accepts a connection by opening a socket and closing it at
 * once. It then compares the outcome with the state the caller expects. A failure to close is
 * logged and does not change the result.
 */
package com.calvodex.itsf.common.network.node;

import com.calvodex.itsf.common.network.dns.inet.InetAddressHandler;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NodeStatusValidator {

  private static final Logger  LOGGER  = Logger.getLogger(NodeStatusValidator.class.getName());

  public static boolean checkPortstatus(int portNumber){
    // Probes the local host's name and expects the port to be open, so it returns true only if a
    // connection succeeds.
    return checkPortstatus(InetAddressHandler.getLocalHost().getHostName(), portNumber, true);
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
    // Returns true when the probe matches flag. With flag false, a refused connection gives true
    // and an accepted one gives false.
    return !(status ^ flag);
  }

	public static boolean checkPortstatus(InetAddress host,int portNumber,boolean flag,int Timeout) {

		boolean status = false;

		Socket socket = null;
		try {

			socket = new Socket();  
			// Timeout is in milliseconds, and a timeout of zero waits without limit.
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
