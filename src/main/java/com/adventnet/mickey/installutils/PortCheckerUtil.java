/*
 * Reads and rewrites an XML bindings file whose Service elements carry a name, an optional type
 * and a Connector child with a port, and tests whether ports can be bound locally. One shared
 * instance holds the parsed root and the file path, so parseXml must run before getPort, getType
 * or changePort. changePort writes the edited tree back to that same path. The command line either
 * checks listed services and prompts for replacement ports, or applies service=port pairs.
 * isPortUsable combines product-reserved ports with a bind test.
 */
package com.adventnet.mickey.installutils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.ServerSocket;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PortCheckerUtil {

  private static final Logger LOGGER = Logger.getLogger(PortCheckerUtil.class.getName());
  /**
   * Root of the most recent successful parse; a failed parse leaves the previous value in place.
   */
  Element rootElement = null;
  String fileName = null;
  /**
   * Created lazily on first use; every static entry point reuses it, so they share one parsed
   * file.
   */
  private static PortCheckerUtil pcUtil = null;
  private static final String WEB_SERVICE_NAME = "Catalina";
  public static final int NO_PROBLEM = 0;
  public static final int PORT_OCCUPIED_BY_OTHERS = 1;
  public static final int PORT_OCCUPIED_BY_PRODUCT = 2;
  public static final int PORT_OUT_OF_RANGE = 3;

  /**
   * Ports registered through addToDefaultPortsUsed, which isPortUsable reports as taken by the
   * product.
   */
  private static Vector productPorts = new Vector();

  public static PortCheckerUtil getInstance() {
    if (pcUtil == null) {
      pcUtil = new PortCheckerUtil();
    }
    return pcUtil;
  }

  /**
   * Errors are only logged at FINER, so a failed first parse shows up only as getPort returning -1
   * and getType returning true.
   */
  public void parseXml(String filePath) {
    try {
      fileName = filePath;
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities or DTDs
      factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      factory.setExpandEntityReferences(false);
      File portFile = new File(filePath);
      Document document = factory.newDocumentBuilder().parse(portFile);
      rootElement = document.getDocumentElement();
    } catch (Exception e) {
      LOGGER.log(Level.FINER," Error reading/parsing file {0}", filePath);
    }
  }

  /**
   * Uses the first Connector of the first Service whose name matches case-insensitively, so
   * "catalina" matches Catalina; returns -1 when nothing is parsed or no Service matches.
   */
  public int getPort(String serviceName) {
    if (rootElement == null) {
      return -1;
    }
    NodeList nlist = rootElement.getElementsByTagName("Service");
    for (int j = 0; j < nlist.getLength(); j++) {
      Node nl = nlist.item(j);
      String nodeName = ((Element) nl).getAttribute("name");
      if (nodeName.equalsIgnoreCase(serviceName)) {
        NodeList portList = ((Element) nl).getElementsByTagName("Connector");
        Element portElement = (Element) portList.item(0);
        String portValue = portElement.getAttribute("port");

        return Integer.parseInt(portValue);
      }
    }
    return -1;
  }

  /**
   * True means TCP: a missing or empty type, or "tcp", gives true, and any other value, such as
   * "udp", gives false. Also true when nothing is parsed or the service is absent.
   */
  public boolean getType(String serviceName) {
    if (rootElement == null) {
      return true;
    }
    NodeList nlist = rootElement.getElementsByTagName("Service");
    for (int j = 0; j < nlist.getLength(); j++) {
      Node nl = nlist.item(j);
      String nodeName = ((Element) nl).getAttribute("name");
      if (nodeName.equalsIgnoreCase(serviceName)) {
        String type = ((Element) nl).getAttribute("type");
        LOGGER.log(Level.FINER,"Type<->{0}", type);
        if (type != null && (!type.equals("")) && (!type.equals("tcp"))) {
          return false;
        } else {
          return true;
        }


      }
    }

    return true;
  }

  /**
   * Matches property keys to Service names exactly, unlike getPort, and sets the first Connector's
   * port. Requires a parsed file, and rewrites it only if at least one service was changed.
   */
  public boolean changePort(Properties p) {
    boolean result = false;
    NodeList nlist = rootElement.getElementsByTagName("Service");
    for (int j = 0; j < nlist.getLength(); j++) {
      Node nl = nlist.item(j);
      String nodeName = ((Element) nl).getAttribute("name");
      if (p.getProperty(nodeName) != null) {
        NodeList portList = ((Element) nl).getElementsByTagName("Connector");
        Element portElement = (Element) portList.item(0);
        String portValue = portElement.getAttribute("port");
        String newWebPort = p.getProperty(nodeName);
        if (newWebPort != null) {
          portElement.setAttribute("port", newWebPort);
          result = true;
        }
      }
    }
    if (result) {
      writeToFile();
    }
    return result;
  }

  /**
   * Binds a server or datagram socket and closes it at once; a bind failure or an out-of-range
   * port throws and yields false. Negative ports, such as getPort's -1, are rejected before
   * binding.
   */
  public boolean checkPortAvailability(int portNum, boolean tcp) {
    LOGGER.log(Level.FINER,"Port Num<->{0}<->{1}", new Object[]{new Integer(portNum), new Boolean(tcp)});
    if (portNum < 0) {
      return false;
    }
    try {
      if (tcp) {
        ServerSocket sock = new ServerSocket(portNum);
        sock.close();
      } else {
        DatagramSocket ds = new DatagramSocket(portNum);
        ds.close();
      }
      return true;
    } catch (Exception ex) {
      LOGGER.log(Level.FINER,"Port {0} occupied", new Integer(portNum));
    }
    return false;
  }

  /**
   * Writes the indented tree over the file it was read from; failures go to stderr and are not
   * reported to the caller.
   */
  private void writeToFile() {
    try {
      TransformerFactory fac = TransformerFactory.newInstance();
      Transformer trans = fac.newTransformer();
      trans.setOutputProperty(OutputKeys.INDENT, "yes");
      DOMSource domSource = new DOMSource(rootElement);
      FileWriter writer = new FileWriter(new File(fileName));
      StreamResult streamResult = new StreamResult(writer);
      trans.transform(domSource, streamResult);
      if (writer != null) {
        writer.flush();
        writer.close();
      }
    } catch (Exception ex) {
      System.err.println("Exception while writing file " + ex);
      ex.printStackTrace();
    }
  }

  /**
   * Logs at FINER, so the text may not appear under default logging, then exits with status 1.
   */
  public static void usage() {
    LOGGER.log(Level.FINER,"USAGE: PortCheckerUtil -r <samplebindingshome> [<servicename1> <servicename2>...]+ ");
    LOGGER.log(Level.FINER,"USAGE: PortCheckerUtil -i <samplebindingshome> [<servicename>=<portno> <servicename>=<portno>]+ ");
    System.exit(1);
  }

  public static void main(String first, String second, String third) {
    String args[] = new String[3];
    args[0] = first;
    args[1] = second;
    args[2] = third;
    main(args);
  }

  public static void main(String[] args) {
    // usage exits the JVM, so fewer than three arguments never reach the mode checks.
    if (args.length < 3) {
      usage();
    }

    // For each listed service whose port cannot be bound, asks for a new port and collects it.
    // Exits 0 when nothing was occupied or the file was updated, and 1 when no collected name
    // matched a Service.
    if ("-r".equals(args[0])) {
      pcUtil = getInstance();
      pcUtil.parseXml(args[1]);
      Properties p = new Properties();
      for (int i = 2; i < args.length; i++) {
        String APP_NAME = args[i];
        boolean available = true;
        if (!pcUtil.checkPortAvailability(pcUtil.getPort(APP_NAME), pcUtil.getType(APP_NAME))) {
          available = false;
          String newPort = pcUtil.getUserInputPort(APP_NAME, false);
          if (newPort != null) {
            System.out.println("WebServer port has been updated successfully\n");
            p.setProperty(APP_NAME, newPort);
          }
        }
      }
      if (p.size() > 0) {
        boolean result = pcUtil.changePort(p);
        if (result) {
          LOGGER.log(Level.FINER,"The ports were occupied initially. It is possible that another instance of server is already running");
          System.exit(0);
        } else {
          System.exit(1);
        }
      } else {
        System.exit(0);
      }

    } else if ("-i".equals(args[0]) && args.length > 2) {
      pcUtil = getInstance();
      pcUtil.parseXml(args[1]);
      Properties p = new Properties();
      for (int i = 2; i < args.length; i++) {
        int j = args[i].lastIndexOf("=");
        String key = args[i].substring(0, j);
        String value = args[i].substring(j + 1);
        try {
          int temp = Integer.parseInt(value);
          p.setProperty(key, value);
        } catch (NumberFormatException nfe) {
          LOGGER.log(Level.FINER,"Non integer port was provided.Quitting.");
          System.exit(0);
        }
      }
      boolean result = pcUtil.changePort(p);
      if (result) {
        System.exit(0);
      } else {
        System.exit(1);
      }
    } else {
      usage();
    }

  }

  /**
   * E.g. "8080" with "true" returns PORT_OCCUPIED_BY_PRODUCT if 8080 was registered, NO_PROBLEM if
   * a TCP bind succeeds, else PORT_OCCUPIED_BY_OTHERS. Above 65535 gives PORT_OUT_OF_RANGE, and a
   * non-numeric port is caught as occupied by others. parseBoolean treats anything but "true" in
   * any case as UDP.
   */
  public static int isPortUsable(String portNumber, String t) {
    try {
      boolean tcp = Boolean.parseBoolean(t);
      int port = Integer.parseInt(portNumber);
      if (port > 65535) {
        return PORT_OUT_OF_RANGE;
      }
      Iterator i = productPorts.iterator();
      while (i.hasNext()) {
        int usedPort = ((Integer)i.next()).intValue();
        if (port == usedPort) {
          return PORT_OCCUPIED_BY_PRODUCT;
        }
      }
      pcUtil = getInstance();
      if (pcUtil.checkPortAvailability(port, tcp)) {
        return NO_PROBLEM;
      }
      return PORT_OCCUPIED_BY_OTHERS;
    } catch (Exception e) {
      return PORT_OCCUPIED_BY_OTHERS;
    }
  }

  public static void addToDefaultPortsUsed(int port) {
    productPorts.add(new Integer(port));
  }
  /**
   * Reparses the given file into the shared instance, replacing any earlier tree, and returns the
   * Catalina service's port or -1.
   */
  public static int getWebServerPort(String sampleBindingPath){
      pcUtil=getInstance();
      pcUtil.parseXml(sampleBindingPath);
      return pcUtil.getPort(WEB_SERVICE_NAME);
  }

  /**
   * Loops until the user answers y with a port that binds. An n answer exits with status 1, while
   * any other answer or a non-numeric port (left at -1) asks again. The prompt always shows the
   * Catalina port, whichever service is being asked about.
   */
  private String getUserInputPort(String appName, boolean tcp) {
    String input = null;
    String portVal = null;
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    try {
      do {
        pcUtil = getInstance();
        int oldWebServerPort = pcUtil.getPort(WEB_SERVICE_NAME);
        System.out.println("WebServer Port[" + oldWebServerPort + "] has been occupied by some other applications\n");
        System.out.print("Do you want to change the port ? Enter y/n ");
        input = in.readLine();
        if ("n".equals(input)) {
          System.exit(1);
        }
        if ("y".equals(input)) {
          System.out.print("\nEnter the Port : ");
          LOGGER.log(Level.FINER, "Enter the {0} port", appName);
          portVal = in.readLine();
          int port = -1;
          if (portVal != null) {
            try {
              port = Integer.parseInt(portVal);
            } catch (NumberFormatException nfe) {
              LOGGER.log(Level.FINER, "A non integer port was given.");
              portVal = null;
            }
            if (pcUtil.checkPortAvailability(port, tcp)) {
              break;
            }
          }
        }
      } while (true);
    } catch (Exception e) {
      LOGGER.log(Level.FINER," Error reading input");
      System.exit(1);
    }
    if (portVal == null) {
      System.exit(1);
    }
    return portVal;

  }
}
