/*
 * Runs several command-line tools against a server.home built in a JUnit temporary folder. setUp
 * copies three settings files from the working directory's home/conf, inserts an SSL connector on
 * a free port into server.xml and creates a PKCS12 keystore with the JDK's keytool. Tools that end
 * their JVM are started through run, which launches a child JVM with the test classpath and
 * server.home and returns its exit code. The other tools are called in-process and judged by the
 * files they write. The server.home system property is set for the whole class and restored in
 * tearDown.
 */
package com.calvodex.ela.server.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calvodex.ela.server.distributed.MsspUtils;
import com.calvodex.ela.server.migration.OEMRebrandHandler;
import com.calvodex.ela.server.ns.syslog.TLSSyslogPortUtils;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The command-line tools, each run as its command runs it: the main of its class, in a JVM of its
 * own where the tool ends the JVM. server.home is a copy of home/conf's settings with a TLS
 * connector and its keystore.
 */
public class CommandLineToolsTest {

    /**
     * As a class rule, the folder exists before setUp and is deleted after every test has run, so
     * tearDown does not remove home.
     */
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    /**
     * Used as both the store and the key password of the generated keystore.
     */
    private static final String STORE_PASS = "KEYSTORE_PASSWORD_PLACEHOLDER";
    private static File home;
    private static String oldHome;

    @BeforeClass
    public static void setUp() throws Exception {
        home = folder.newFolder("home");
        File conf = new File(home, "conf");
        conf.mkdirs();
        // Only these three files are copied; the tools under test read their settings from them.
        for (String name : new String[] {"database_params.conf", "product.conf", "server.xml"}) {
            Files.copy(Paths.get("home", "conf", name), conf.toPath().resolve(name));
        }
        String serverXml = new String(Files.readAllBytes(conf.toPath().resolve("server.xml")), StandardCharsets.UTF_8);
        // String.replace inserts the connector before each <Engine occurrence, pointing at the
        // keystore created next; its port was free when probed but is not reserved.
        Files.write(conf.toPath().resolve("server.xml"), serverXml.replace("<Engine", "<Connector name=\"SSL\" port=\"" + freePort()
                + "\" SSLEnabled=\"true\" keystoreFile=\"conf/server.keystore\" keystoreType=\"PKCS12\"/><Engine").getBytes(StandardCharsets.UTF_8));
        // keytool comes from the running JDK's java.home; inheritIO shows its output in the test
        // log.
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-alias", "tomcat",
                "-keyalg", "RSA", "-dname", "CN=collector.lab.local", "-storetype", "PKCS12", "-keystore", new File(conf, "server.keystore").getPath(),
                "-storepass", STORE_PASS, "-keypass", STORE_PASS).inheritIO().start();
        // A non-zero keytool exit fails setUp, so no test in the class runs.
        assertEquals(0, keytool.waitFor());
        // certificates receives the exported ca.crt in tlsCertificateIsExported; bin is the
        // working directory of every child JVM.
        new File(home, "certificates").mkdirs();
        new File(home, "bin").mkdirs();
        // System.setProperty returns the previous value, or null when the property was unset,
        // which tearDown uses to decide between restoring and clearing.
        oldHome = System.setProperty("server.home", home.getPath());
    }

    @AfterClass
    public static void tearDown() {
        if (oldHome == null) {
            System.clearProperty("server.home");
        } else {
            System.setProperty("server.home", oldHome);
        }
    }

    /** Job 56: the admin-server check answers 0 for a server that answers and 1 for one that does not. */
    @Test
    public void adminServerCheckTellsReachableFromUnreachable() throws Exception {
        // Port 0 lets the system choose a free port; the handler answers 200 with length -1,
        // meaning no response body.
        HttpServer admin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        admin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        admin.start();
        try {
            assertEquals(0, run("com.calvodex.ela.server.enterprise.HTTPBaseUtil", "http", "127.0.0.1", String.valueOf(admin.getAddress().getPort())));
        } finally {
            // Stopped in finally so the server does not outlive a failed assertion.
            admin.stop(0);
        }
        // A freshly probed port has nothing listening, so the check must report 1.
        assertEquals(1, run("com.calvodex.ela.server.enterprise.HTTPBaseUtil", "http", "127.0.0.1", String.valueOf(freePort())));
    }

    /** Job 118: the migration pre-check passes on the database, and the restore refuses a file that is not there. */
    @Test
    public void migrationPrecheckPassesAndRestoreNeedsAFile() throws Exception {
        assertEquals(0, run("com.calvodex.ela.server.common.database.migration.DBMigrationPreCheck", "--console"));
        // none.zip is never created, so the restore handler must exit with 1.
        assertEquals(1, run("com.calvodex.ela.server.common.database.backup.ELAPostgresRestoreHandler", new File(home, "none.zip").getPath()));

        // Called in-process rather than through run, so RestoreBackup's error code can be read
        // from the same JVM afterwards.
        RestoreDialog.main(new String[] {"-c", new File(home, "none.zip").getPath()});
        assertEquals(1, RestoreBackup.getErrorCode());
    }

    /** Job 119: the MSSP switch swaps in the MSSP images and names; the OEM rebranding copies the partner's images. */
    @Test
    public void rebrandingSwapsImagesAndNames() throws Exception {
        // A separate tree is passed to the tools as their root, so home is not changed.
        Path root = folder.newFolder("brand").toPath();
        Files.createDirectories(root.resolve("images"));
        Files.createDirectories(root.resolve("conf/OEMRebrand/Zmonit/images"));
        Files.createDirectories(root.resolve("webapps/event/images"));
        // Distinct contents let the assertions tell which image ended up at each path.
        Files.write(root.resolve("images/splash.png"), "product".getBytes(StandardCharsets.UTF_8));
        Files.write(root.resolve("images/splash_mssp.png"), "mssp".getBytes(StandardCharsets.UTF_8));
        Files.copy(Paths.get("home", "conf", "product.conf"), root.resolve("conf/product.conf"));
        // Starts as false, so finding mssp=true afterwards shows the switch rewrote the file.
        Files.write(root.resolve("conf/customer_mssp.conf"), "mssp=false\n".getBytes(StandardCharsets.UTF_8));
        Files.write(root.resolve("conf/OEMRebrand/Zmonit/copyright.conf"), "productname=Northwind ELA\n".getBytes(StandardCharsets.UTF_8));
        Files.write(root.resolve("conf/OEMRebrand/Zmonit/images/ela-logo.png"), "partner".getBytes(StandardCharsets.UTF_8));

        MsspUtils.main(new String[] {root.toString(), "true"});
        assertEquals("mssp", new String(Files.readAllBytes(root.resolve("images/splash.png")), StandardCharsets.UTF_8));
        assertTrue(new String(Files.readAllBytes(root.resolve("conf/customer_mssp.conf")), StandardCharsets.UTF_8).contains("mssp=true"));

        OEMRebrandHandler.main(new String[] {root.toString()});
        assertEquals("partner", new String(Files.readAllBytes(root.resolve("webapps/event/images/ela-logo.png")), StandardCharsets.UTF_8));
        assertTrue(new String(Files.readAllBytes(root.resolve("conf/product.conf")), StandardCharsets.UTF_8).contains("OEMRebrandedProduct=Northwind ELA"));
    }

    /** Job 120: the port tool writes a new web port into the port file, and leaves it when the port is not a number. */
    @Test
    public void portToolRewritesWebPort() throws Exception {
        File ports = folder.newFile("ports.xml");
        // REPLACE_EXISTING is needed because newFile already created the file, and Files.copy
        // would otherwise throw FileAlreadyExistsException.
        Files.copy(Paths.get("home", "conf", "server.xml"), ports.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        int newPort = freePort();
        assertEquals(0, run("com.adventnet.mickey.installutils.PortCheckerUtil", "-i", ports.getPath(), "Catalina=" + newPort));
        assertTrue(new String(Files.readAllBytes(ports.toPath()), StandardCharsets.UTF_8).contains("port=\"" + newPort + "\""));

        // A non-numeric port still exits with 0, but the file must keep the port written by the
        // previous call.
        assertEquals(0, run("com.adventnet.mickey.installutils.PortCheckerUtil", "-i", ports.getPath(), "Catalina=web"));
        assertTrue(new String(Files.readAllBytes(ports.toPath()), StandardCharsets.UTF_8).contains("port=\"" + newPort + "\""));
    }

    /** Job 121: with TLS configured, the certificate of the server's keystore is exported for TLS syslog senders. */
    @Test
    public void tlsCertificateIsExported() throws Exception {
        // Runs in-process and reads the server.home property set in setUp; the file's contents
        // become the assertion message if the PEM header is missing.
        TLSSyslogPortUtils.init();
        String pem = new String(Files.readAllBytes(new File(home, "certificates/ca.crt").toPath()), StandardCharsets.US_ASCII);
        assertTrue(pem, pem.startsWith("-----BEGIN CERTIFICATE-----"));
    }

    /**
     * Starts the given main class in a new JVM of the running JDK with sun.net.util and
     * sun.security.x509 exported, a 256 MB heap, this test's classpath and -Dserver.home pointing
     * at home. The working directory is home/bin, stderr is merged into stdout, and each run
     * overwrites tool.log in the folder root. Returns the process exit code once it ends.
     */
    private static int run(String mainClass, String... args) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/sun.net.util=ALL-UNNAMED", "--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
                "-Xmx256m", "-Dserver.home=" + home.getPath(), "-cp", System.getProperty("java.class.path"), mainClass));
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).directory(new File(home, "bin")).redirectErrorStream(true)
                .redirectOutput(new File(folder.getRoot(), "tool.log")).start();
        return process.waitFor();
    }

    /**
     * Binds port 0, reads the assigned port and closes the socket; another process may take the
     * port before the caller uses it.
     */
    private static int freePort() throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            return free.getLocalPort();
        }
    }
}
