/*
 * Runs an external packetCapture program as child processes to list capture interfaces and to
 * capture traffic for named sessions. A single shared instance lists the interfaces once at
 * creation with "-l", and again when refreshInterfaceList is called. openDevice starts one capture
 * process per session ID and a thread that copies its output lines into that session's buffer.
 * Callers then poll with bufferSize and deQueue, and end the session with closeHandle or
 * stopCollection. On Windows, capture needs the registry key and driver DLL checks in
 * isWinPcapInstalled to pass first.
 */
package com.calvodex.ela.server.syslogviewer;

import com.adventnet.sa.server.util.RegistryUtil;
import com.calvodex.ads.fw.common.response.BaseStatusCode;
import com.calvodex.ads.fw.common.security.ProcessBuilderWrapper;
import com.calvodex.ela.server.common.cache.ServerDetailsBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PacketCapture {

    private static final Logger LOGGER = Logger.getLogger(PacketCapture.class.getName());
    private static String system32path = "";
    private static String sysWOW64 = "";
    private static String processBuilderCommand = "";
    private static String[] winPcapDriverName = null;
    /**
     * Passed to the capture program as -cap.size.
     */
    private final String snaplen = "65535";
    private static PacketCapture pcap = null;
    /**
     * A session counts as open only while it has an entry here; closeHandle removes it together
     * with its buffer.
     */
    private ConcurrentHashMap<String, Process> sessionIDToProcess = null;
    /**
     * Each list is filled by the reader thread from handlePacket and emptied by deQueue.
     */
    private ConcurrentHashMap<String, LinkedList<String>> sessionIDToMessageBuffer = null;
    /**
     * Raw lines printed by the capture program for "-l", one per interface.
     */
    private List<String> interfaces = null;


    private PacketCapture() {
        init();
    }

    private void init() {
        interfaces = new ArrayList<>();
        sessionIDToProcess = new ConcurrentHashMap<String, Process>();
        sessionIDToMessageBuffer = new ConcurrentHashMap<String, LinkedList<String>>();
        winPcapDriverName = new String[]{"wpcap.dll", "Packet.dll"};
        if (ServerDetailsBean.getInstance().isWindows()) {
            // On Windows the program name is used as given; elsewhere it is started from the
            // current working directory.
            processBuilderCommand = "packetCapture";
            system32path = System.getenv("SystemRoot").replace("\\", "//") + "//System32";
            sysWOW64 = System.getenv("SystemRoot").replace("\\", "//") + "//SysWOW64";
        } else {
            processBuilderCommand = "./packetCapture";
        }
        refreshInterfaceList();
    }

    public static synchronized PacketCapture getInstance() {
        if (pcap == null) {
            pcap = new PacketCapture();
        }
        return pcap;
    }

    /**
     * Returns false as soon as one of the required DLLs is missing from System32.
     */
    private static Boolean checkRequiredWinPcapDrivers32Bit() throws Exception {
        for (String driver : winPcapDriverName) {
            File dllFile = new File(system32path + "//" + driver);
            if (!dllFile.exists()) {
                return false;
            }
        }
        return true;
    }

    private static Boolean checkRequiredWinPcapDrivers64Bit() throws Exception {
        for (String driver : winPcapDriverName) {
            File dllFile = new File(sysWOW64 + "//" + driver);
            if (!dllFile.exists()) {
                return false;
            }
        }
        return true;
    }

    /**
     * On a machine that is not 64-bit, the registry key must exist; on 64-bit machines that check
     * is skipped. In both cases every DLL must then be present in System32 or every DLL in
     * SysWOW64.
     */
    public static Boolean isWinPcapInstalled() throws Exception {
        if (!ServerDetailsBean.getInstance().is64BitMachine() && RegistryUtil.getValueByKey("WinPcap 4.1.3", "UninstallString") == null) {
            return false;
        } else if (!checkRequiredWinPcapDrivers32Bit() && !checkRequiredWinPcapDrivers64Bit()) {
            return false;
        }
        return true;
    }

    public void refreshInterfaceList() {
        try {
            if (ServerDetailsBean.getInstance().isWindows()) {
                // Returning here leaves any earlier list in place, because clearing only happens
                // below.
                if (!isWinPcapInstalled()) {
                    return;
                }
            }
            interfaces.clear();
            Process process = ProcessBuilderWrapper.executeCommand(processBuilderCommand, new ArrayList<>(Arrays.asList("-l")));
            // Output is read only when the process is still running at this check, and lines are
            // read until the program closes its output. Any failure is logged at FINE and leaves
            // the list cleared or partly filled.
            if (process.isAlive()) {
                BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                String device = null;
                while ((device = inStreamReader.readLine()) != null) {
                    interfaces.add(device);
                }
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception occured in getListOfInterfaces function : {0}", e.getMessage());
        }
    }

    /**
     * Returns null for unresolvable, loopback or link-local addresses. An IPv6 address is mapped
     * through its scope ID to a local interface, and that interface's first IPv4 address is
     * returned instead. Any other address returns the input string unchanged.
     */
    public String getValidAddress(String ipName) {
        InetAddress address = null;
        try {
            address = InetAddress.getByName(ipName);
            if (address == null || address.isLoopbackAddress()) {
                return null;
            }

            if (address instanceof Inet6Address) {
                int index = ((Inet6Address) address).getScopeId();
                NetworkInterface interfaces = NetworkInterface.getByIndex(index);
                if (interfaces != null) {
                    Enumeration<InetAddress> addresses = interfaces.getInetAddresses();
                    while (addresses.hasMoreElements()) {
                        InetAddress addr = addresses.nextElement();
                        if (addr != null && addr instanceof Inet4Address) {
                            return addr.getHostAddress();
                        }
                    }
                }
            }

            // Reached by IPv4 addresses and by IPv6 addresses whose interface has no IPv4 address,
            // so for example a link-local IPv6 address with no IPv4 match gives null.
            if (address.isLinkLocalAddress()) {
                return null;
            }
            return ipName;
        } catch (UnknownHostException | SocketException e) {
            LOGGER.log(Level.FINE, "Exception occured in getValidAddress function : {0}", e.getMessage());
            return null;
        }
    }

    public List<String> getListOfInterfaces() {
        return interfaces;
    }
    
    public void removeInterfaceFromList(String interfaceIP){
        // The match is by substring, so a line is dropped whenever it contains interfaceIP
        // anywhere.
        interfaces.removeIf(ip -> ip.contains(interfaceIP));
    }

    /**
     * An already registered session returns true without starting another process, which lets
     * callers call this again on every poll. Returns false if the process could not be started or
     * had already exited.
     */
    public synchronized boolean openDevice(String filter, String interfaceIP, String sessionID) throws Exception {
        ArrayList<String> command = new ArrayList<>();
        if (sessionIDToProcess.containsKey(sessionID)) {
            return true;
        }
        if (ServerDetailsBean.getInstance().isWindows()) {
            if (!isWinPcapInstalled()) {
                throw BaseStatusCode.getBaseStatusCode(1, "wpcap_not_installed");
            }
        }
        command.add(String.format("-cap.size=%s", snaplen));
        command.add(String.format("-filter=%s", filter));

        // Any interface value containing "All" omits -i, so the program picks its own interface.
        if (!interfaceIP.contains("All")) {
            command.add(String.format("-i=%s", interfaceIP));
        }

        try {
            if (sessionIDToProcess.containsKey(sessionID)) {
                return false;
            }
            Process process = ProcessBuilderWrapper.executeCommand(processBuilderCommand, command);
            if (process.isAlive()) {
                // Both maps must hold the session before handlePacket runs, because it looks up
                // the process and the buffer by session ID.
                sessionIDToProcess.put(sessionID, process);
                sessionIDToMessageBuffer.put(sessionID, new LinkedList<>());
                handlePacket(sessionID);
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            LOGGER.log(Level.FINE, "Exception occured in creating process : {0}", e.getMessage());
            return false;
        }

    }

    /**
     * The thread appends every output line to the buffer and, when the output ends, the marker
     * "EndOfBuffer", which getPackets uses to close the session. The buffer was fetched before the
     * thread started, so the thread keeps writing to it even after closeHandle drops it from the
     * map.
     */
    private void handlePacket(String sessionID) {
        LOGGER.log(Level.FINE, "Listening for packets in handle packets");
        Process process = sessionIDToProcess.get(sessionID);
        LinkedList<String> msgBuffer = sessionIDToMessageBuffer.get(sessionID);
        new Thread(() -> {
            BufferedReader inStreamReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String packet = "";
            try {
                while ((packet = inStreamReader.readLine()) != null) {
                    msgBuffer.addLast(packet);
                }
                msgBuffer.addLast("EndOfBuffer");
                /* If packet is null, pcap device has been closed */
                inStreamReader.close();
            } catch (IOException e) {
                LOGGER.log(Level.INFO, "Exception while handling packets in handlePacket function : {0}", e.getMessage());
            }
        }).start();
    }

    public boolean getDeviceOpen(String sessionID) {
        if (sessionIDToProcess.containsKey(sessionID)) {
            Process process = sessionIDToProcess.get(sessionID);
            if (process != null) {
                if (process.isAlive()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Removing entries while iterating is allowed for ConcurrentHashMap. The return value is
     * always "Success".
     */
    public String stopCollection() {
        LOGGER.log(Level.FINE, "Closing all devices");
        for (Map.Entry<String, Process> entry : sessionIDToProcess.entrySet()) {
            closeHandle(entry.getKey());
        }
        return "Success";
    }

    public void closeHandle(String sessionID) {
        if (sessionIDToProcess.containsKey(sessionID)) {
            Process process = sessionIDToProcess.get(sessionID);
            // Removing the session before stopping the process makes deQueue and bufferSize treat
            // it as gone right away. destroyForcibly follows only if the process is still alive
            // right after destroy.
            sessionIDToProcess.remove(sessionID);
            sessionIDToMessageBuffer.remove(sessionID);
            process.destroy();
            if (process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Returns an empty string when the session is unknown or its buffer is empty.
     */
    public String deQueue(String sessionID) {
        if (sessionIDToProcess.containsKey(sessionID)) {
            LinkedList<String> msgBuffer = sessionIDToMessageBuffer.get(sessionID);
            if (!msgBuffer.isEmpty()) {
                return msgBuffer.removeFirst();
            }
        }
        return "";
    }

    public int bufferSize(String sessionID) {
        if (sessionIDToProcess.containsKey(sessionID)) {
            LinkedList<String> msgBuffer = sessionIDToMessageBuffer.get(sessionID);
            return msgBuffer.size();
        }
        return 0;
    }
}
