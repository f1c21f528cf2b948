/* Stand-in for an Active Directory domain controller: UnboundID's in-memory LDAP server on this machine, seeded from an LDIF file, with the directory behaviour of AD that the product's LDAP calls rely on (ActiveDirectoryBehaviour). */
package standin.directory;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.DN;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldif.LDIFReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings in ${server.home}/conf/directory.properties: port (the LDAP port on the loopback
 * address) and ldif (the seed file, relative to the server home). The first entry of the seed file is the domain's naming context. Started by the service
 * container from conf/services.conf, or alone with {@code java standin.directory.DirectoryService <server home>}.
 */
public class DirectoryService implements Service {

    private static final Logger LOGGER = Logger.getLogger(DirectoryService.class.getName());

    private InMemoryDirectoryServer server;

    @Override
    public void create(DataObject serviceDO) throws Exception {
    }

    @Override
    public void start() throws Exception {
        File home = new File(System.getProperty("server.home", ".")).getCanonicalFile();
        Properties settings = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "directory.properties"))) {
            settings.load(in);
        }
        int port = Integer.parseInt(settings.getProperty("port").trim());
        File ldif = new File(home, settings.getProperty("ldif", "conf/directory.ldif").trim());
        List<Entry> entries = new ArrayList<Entry>();
        try (LDIFReader reader = new LDIFReader(ldif)) {
            Entry entry;
            while ((entry = reader.readEntry()) != null) {
                entries.add(entry);
            }
        }
        DN base = entries.get(0).getParsedDN();
        ActiveDirectoryBehaviour behaviour = new ActiveDirectoryBehaviour(base);
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(base);
        config.setSchema(null);
        config.setEnforceAttributeSyntaxCompliance(false);
        config.setEnforceSingleStructuralObjectClass(false);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("LDAP", InetAddress.getLoopbackAddress(), port, null));
        List<Attribute> rootDSE = new ArrayList<Attribute>();
        rootDSE.add(new Attribute("defaultNamingContext", base.toString()));
        rootDSE.add(new Attribute("rootDomainNamingContext", base.toString()));
        rootDSE.add(new Attribute("configurationNamingContext", "CN=Configuration," + base));
        rootDSE.add(new Attribute("schemaNamingContext", "CN=Schema,CN=Configuration," + base));
        rootDSE.add(new Attribute("domainFunctionality", "7"));
        rootDSE.add(new Attribute("dnsHostName", "localhost"));
        config.setCustomRootDSEAttributes(rootDSE);
        config.addInMemoryOperationInterceptor(behaviour);
        server = new InMemoryDirectoryServer(config);
        behaviour.setServer(server);
        for (Entry entry : entries) {
            server.add(behaviour.prepareEntry(entry));
        }
        behaviour.rebuildMemberOf();
        server.startListening();
        LOGGER.log(Level.INFO, "Directory {0} ({1} entries from {2}) listening on port {3}",
                new Object[] {base, entries.size(), ldif, server.getListenPort()});
    }

    @Override
    public void stop() throws Exception {
        if (server != null) {
            server.shutDown(true);
            server = null;
        }
    }

    @Override
    public void destroy() throws Exception {
    }

    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("server.home", args[0]);
        }
        new DirectoryService().start();
        Thread.currentThread().join();
    }
}
