/*
 * Base for tests that run JalveTro against TlvServer. It starts servers on free loopback ports,
 * writes a config file listing the hosts for each library, and sends rows as type-503 requests.
 * Everything it creates is tracked, so reset can close channels and servers and restore JalveTro's
 * static fields, which every instance and test share.
 */
package jalvetro;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import stubs.TlvServer;

/* Starts the server's stand-in on free ports of 127.0.0.1, and resets JalveTro's static state after each test. */
public abstract class StandInTestBase {

    /**
     * Defaults read at class load and restored by reset.
     */
    static final String[] HOSTNAMES = JalveTro.Hostnames;
    static final String HOSTNAME = JalveTro.Hostname;
    static final int PORT_NUM = JalveTro.portNum;
    static final String LD_HOST = JalveTro.ldHostName;
    static final int LD_PORT = JalveTro.ldPortNum;
    static final String CONFIG_FILE = JalveTro.configFileName;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final List<TlvServer> servers = new ArrayList<>();
    private final List<JalveTro> libs = new ArrayList<>();

    TlvServer server(String gip, String codeFile) throws IOException {
        // Port 0 lets the system pick a free port, and connections are accepted on a daemon
        // thread.
        TlvServer s = new TlvServer(0, gip, codeFile).start();
        servers.add(s);
        return s;
    }

    static int closedPort() throws IOException {
        // The port is free while bound and nothing listens after close, so connecting there is
        // normally refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return s.getLocalPort();
        }
    }

    static String at(TlvServer s) {
        return "127.0.0.1:" + s.port();
    }

    /* A library whose config file lists these hosts, with user u1, module m1 and role r1. */
    JalveTro lib(String... hosts) throws IOException {
        File f = tmp.newFile();
        Files.write(f.toPath(), List.of("IP=" + String.join(",", hosts)));
        JalveTro t = new JalveTro(f.getPath());
        t.userid = "u1";
        t.Module_ID = "m1";
        t.Role_id = "r1";
        libs.add(t);
        return t;
    }

    static boolean run(JalveTro t, String tlv) throws IOException {
        return t.performFulloperation(503, tlv.length(), tlv);
    }

    static void addAsync(JalveTro t, String id, String info, String user) throws IOException {
        // A row for the given user with module m1 and role r1, matching the settings lib gives
        // each library.
        run(t, "pasynctbl.asyncid#" + id + "&pasynctbl.info#" + info + "&pasynctbl.usrid#" + user
                + "&pasynctbl.module#m1&pasynctbl.role#r1");
    }

    @After
    public void reset() throws IOException {
        for (JalveTro t : libs) {
            if (t.socketChannel != null) t.socketChannel.close();
            if (t.secondaryChannel != null) t.secondaryChannel.close();
        }
        // Closing a server makes its accept throw, which ends its loop. Connection threads end
        // when their sockets close.
        for (TlvServer s : servers) s.close();
        JalveTro.connect_status = 0;
        JalveTro.Hostnames = HOSTNAMES;
        JalveTro.Hostname = HOSTNAME;
        JalveTro.portNum = PORT_NUM;
        JalveTro.isLDEnabled = false;
        JalveTro.ldHostName = LD_HOST;
        JalveTro.ldPortNum = LD_PORT;
        JalveTro.alt_HostName = "";
        JalveTro.client = null;
        JalveTro.symbols = null;
        JalveTro.tempMap = null;
        JalveTro.listParse = null;
        JalveTro.tgVer = 0;
        JalveTro.parseMap.clear();
        JalveTro.configMap.clear();
        JalveTro.configFileName = CONFIG_FILE;
        JalveTro.mapVersion.clear();
        // Block-transfer counters, cleared so one test's block reads cannot carry into the next.
        JalveTro.tot_recs = JalveTro.tot_fields = JalveTro.affordable = JalveTro.rem = 0;
    }
}
