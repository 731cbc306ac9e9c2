/*
 * Each test drives a JalveTro against TlvServer instances on loopback and checks its public fields
 * and the servers' request logs. Rows are inserted as type-503 requests and read back with
 * SELECT_IDS, so most assertions follow a value from insert to reply. The tests cover fail-over
 * past an unreachable host, error codes, reconnection, leader election through op=GIP, name
 * compression, the async-message helpers, extra and alternate channels, the blocking socket calls
 * and pending-data checks. The base class restores the static JalveTro fields changed here.
 */
package jalvetro;

import static org.junit.Assert.*;

import java.io.File;
import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.Test;

import stubs.TlvServer;

/* Connecting and querying, against the server's stand-in. */
public class ConnectAndQueryTest extends StandInTestBase {

    /**
     * Two #? items and no condition, so TlvServer returns every pasynctbl row in insert order as
     * record#N followed by each key as written, e.g.
     * record#1&pasynctbl.1_asyncid#a1&pasynctbl.2_info#one.
     */
    static final String SELECT_IDS = "pasynctbl.1_asyncid#?&pasynctbl.2_info#?";

    @Test
    public void connectsWithFailOverAndQueries() throws Exception {
        TlvServer a = server(null, null);
        // The first listed host is a closed port, and the test expects the library to go on to a.
        JalveTro t = lib("127.0.0.1:" + closedPort(), at(a));
        addAsync(t, "a1", "one", "u1");
        addAsync(t, "a2", "two", "u1");
        assertTrue(run(t, SELECT_IDS));
        assertEquals(Arrays.asList("a1", "a2"), t.GetValuesFromTbl("pasynctbl.1_asyncid"));
        assertEquals(Arrays.asList("one", "two"), t.GetValuesFromTbl("pasynctbl.2_info"));
    }

    @Test
    public void errorRepliesSetErrorCode() throws Exception {
        JalveTro t = lib(at(server(null, null)));
        // With no rows the select gets ErrorCode#2. The string garbage has no '#', so TlvServer
        // cannot parse it and answers ErrorCode#1.
        assertFalse(run(t, SELECT_IDS));
        assertEquals(2, t.error_code);
        assertFalse(run(t, "garbage"));
        assertEquals(1, t.error_code);
        assertEquals("In-Valid Query", t.handleerror());

        t.socketChannel.close();
        // connect_status is static and shared by every JalveTro, so it goes back to 0 before the
        // second library is made. That library lists only a closed port and is expected to report
        // 101.
        JalveTro.connect_status = 0;
        JalveTro down = lib("127.0.0.1:" + closedPort());
        assertFalse(run(down, SELECT_IDS));
        assertEquals(101, down.error_code);
    }

    @Test
    public void reconnectsAndSendsModuleAgain() throws Exception {
        TlvServer a = server(null, null);
        JalveTro t = lib(at(a));
        addAsync(t, "a1", "one", "u1");
        // Settings requests of type 1 sent so far; a reconnect is expected to raise this count.
        int settings = Collections.frequency(a.log, "1 module_id=m1&role_id=r1");
        t.ContextRestoreTLV = "ctx=1";
        // Closing the channel forces the next run to reconnect. The row a1 survives because
        // TlvServer keeps tables per server, not per connection. The saved ContextRestoreTLV is
        // expected to be resent as a type-1 request.
        t.socketChannel.close();
        assertTrue(run(t, SELECT_IDS));
        assertEquals(Arrays.asList("a1"), t.GetValuesFromTbl("pasynctbl.1_asyncid"));
        assertTrue(Collections.frequency(a.log, "1 module_id=m1&role_id=r1") > settings);
        assertTrue(a.log.contains("1 ctx=1"));
    }

    @Test
    public void leaderElectionHandsOutTheServer() throws Exception {
        TlvServer b = server(null, null);
        // a hands out b's address for op=GIP, so rows written after connect should reach only b,
        // while a logs the GIP request.
        TlvServer a = server(at(b), null);
        JalveTro.isLDEnabled = true;
        JalveTro.ldHostName = "127.0.0.1";
        JalveTro.ldPortNum = a.port();
        JalveTro t = lib("127.0.0.1:" + closedPort());
        t.connect();
        addAsync(t, "b1", "on-b", "u1");
        assertTrue(run(t, SELECT_IDS));
        assertEquals(Arrays.asList("b1"), t.GetValuesFromTbl("pasynctbl.1_asyncid"));
        assertTrue(a.log.contains("10 op=GIP"));
        assertFalse(a.log.stream().anyMatch(l -> l.contains("b1")));
    }

    @Test
    public void namesTravelCompressed() throws Exception {
        File codes = tmp.newFile();
        List<String> pairs = List.of("pasynctbl=P", "asyncid=A", "info=I", "usrid=U", "module=M", "role=R", "record=r");
        Files.write(codes.toPath(), pairs);
        TlvServer a = server(null, codes.getPath());
        ConcurrentHashMap<String, String> symbols = new ConcurrentHashMap<>();
        for (String p : pairs) symbols.put(p.split("=")[0], p.split("=")[1]);
        // The codes are the same pairs TlvServer read. TlvServer decodes names only on a
        // connection that sent comp_enable=true in a type 0 or 1 request.
        JalveTro.symbols = symbols;
        JalveTro t = lib(at(a));
        t.initReverseCompressionTable();
        addAsync(t, "a1", "one", "u1");
        addAsync(t, "a2", "two", "u1");
        assertTrue(t.get_my_async_ids_and_info());
        assertEquals(Arrays.asList("a1", "a2"), t.asyncids);
        assertEquals(Arrays.asList("one", "two"), t.asyncinfos);
        // The listing query travels with coded names and a user condition, e.g. P.1_U_?#='u1'.
        // Replies carry r and the coded keys, which must be decoded before asyncids is filled.
        assertTrue(a.log.stream().anyMatch(l -> l.startsWith("503 P.1_A#?&P.2_I#?&P.1_U_?#='u1'")));
        t.EnableCompression();
        // No row has usrid nobody, so the raw reply ErrorCode#2 is returned and also lands in
        // error_code.
        assertEquals("ErrorCode#2", t.do_all_network_thread(503, "pasynctbl.1_asyncid#?&pasynctbl.1_usrid_?#='nobody'"));
        assertEquals(2, t.error_code);
    }

    @Test
    public void parseMapReadsTheReplyWhenTgVerIsOne() throws Exception {
        JalveTro t = lib(at(server(null, null)));
        JalveTro.tgVer = 1;
        addAsync(t, "a1", "one", "u1");
        addAsync(t, "a2", "two", "u1");
        run(t, SELECT_IDS);
        assertEquals(Arrays.asList("a1", "a2"), t.GetValuesFromTbl("pasynctbl.1_asyncid"));
        // With tgVer 1, the record numbers of the reply are expected under the key record in
        // parseMap.
        assertEquals(Arrays.asList("1", "2"), JalveTro.parseMap.get("record"));
    }

    @Test
    public void asyncMessagesAreListedWalkedAndDeleted() throws Exception {
        JalveTro t = lib(at(server(null, null)));
        addAsync(t, "a1", "one", "u1");
        addAsync(t, "a2", "two", "u1");
        addAsync(t, "x1", "other", "u2");
        // x1 belongs to u2, so only u1's two rows are listed.
        assertTrue(t.get_my_async_ids_and_info());
        assertEquals(Arrays.asList("a1", "a2"), t.asyncids);
        // For an index in range, the result is index + 1 and asyncId is set to that entry. Past
        // the end, the result is -1.
        assertEquals(1, t.getNextAsyncId(t.asyncids, 0));
        assertEquals("a1", t.asyncId);
        assertEquals("one", t.getAsyncMessage(0));
        assertEquals(2, t.getNextAsyncId(t.asyncids, 1));
        assertEquals(-1, t.getNextAsyncId(t.asyncids, 2));

        t.getNextAsyncId(t.asyncids, 0);
        assertTrue(t.delete_async());
        assertTrue(t.get_my_async_ids_and_info());
        assertEquals(Arrays.asList("a2"), t.asyncids);
        // No getNextAsyncId call follows the refresh, and this second delete is expected to fail.
        // TlvServer answers ErrorCode#2 when a delete matches no row.
        assertFalse(t.delete_async());
    }

    @Test
    public void separateChannelLeavesTheMainOne() throws Exception {
        JalveTro t = lib("127.0.0.1:" + closedPort(), at(server(null, null)));
        addAsync(t, "a1", "one", "u1");
        SocketChannel main = t.socketChannel;
        // The raw reply comes back, and socketChannel is expected to stay the same object.
        String reply = t.do_all_network_thread(503, SELECT_IDS);
        assertEquals("record#1&pasynctbl.1_asyncid#a1&pasynctbl.2_info#one", reply);
        assertSame(main, t.socketChannel);
        // Non-ASCII values round-trip because TlvServer decodes and encodes bodies as UTF-8;
        // quotes around a condition value are stripped when it is parsed.
        t.do_all_network_thread(503, "pasynctbl.asyncid#\u00e92&pasynctbl.info#\u00fc");
        assertEquals("record#1&pasynctbl.1_info#\u00fc",
                t.do_all_network_thread(503, "pasynctbl.1_info#?&pasynctbl.1_asyncid_?#='\u00e92'"));
        // With only a closed host listed, the extra connection fails and gives an empty string,
        // while the already open main channel still serves run.
        JalveTro.Hostnames = new String[] {"127.0.0.1:" + closedPort()};
        assertEquals("", t.do_all_network_thread(503, SELECT_IDS));
        assertTrue(run(t, SELECT_IDS));
        assertSame(main, t.socketChannel);
    }

    @Test
    public void alternateChannelReachesTheOtherServer() throws Exception {
        TlvServer a = server(null, null);
        TlvServer b = server(null, null);
        JalveTro t = lib(at(a));
        addAsync(t, "a1", "one", "u1");
        JalveTro.alt_HostName = at(b);
        t.createAltChannel();
        assertEquals(at(a), JalveTro.Hostnames[0]);
        // After switch_channel, writeTLV and rcvFullTlv use the channel to b. The insert's reply
        // is ErrorCode#0, and only b logs it.
        t.switch_channel();
        assertTrue(t.writeTLV("pasynctbl.asyncid#b1", 503));
        t.rcvFullTlv(1);
        assertEquals("ErrorCode#0", t.rcv_buff);
        assertTrue(b.log.contains("503 pasynctbl.asyncid#b1"));
        t.switch_channel();
        t.destroyAltChannel();
        assertNull(t.secondaryChannel);
        assertTrue(run(t, SELECT_IDS));
        assertEquals(Arrays.asList("a1"), t.GetValuesFromTbl("pasynctbl.1_asyncid"));
    }

    @Test
    public void blockingSocketSendsAndReceives() throws Exception {
        TlvServer a = server(null, null);
        JalveTro t = lib(at(a));
        try (Socket s = new Socket("127.0.0.1", a.port())) {
            JalveTro.client = s;
            // The sequence MakeTLV, sendTLV, recvTLV over the static client socket is expected to
            // work for both the insert and the select; the last reply stays in rcv_buff.
            for (String tlv : new String[] {"pasynctbl.asyncid#a1&pasynctbl.info#one", SELECT_IDS}) {
                t.MakeTLV(503, tlv.length());
                t.sendTLV(tlv);
                assertTrue(t.recvTLV());
            }
            assertEquals("record#1&pasynctbl.1_asyncid#a1&pasynctbl.2_info#one", t.rcv_buff);
        }
    }

    @Test
    public void pendingDataIsSeen() throws Exception {
        JalveTro t = lib(at(server(null, null)));
        addAsync(t, "a1", "one", "u1");
        t.writeTLV(SELECT_IDS, 503);
        // The select's reply has not been read yet, so data is pending. Once rcvFullTlv has read
        // it, the shorter wait finds nothing.
        assertTrue(t.checkIfData(2000));
        assertTrue(t.rcvFullTlv(1));
        assertFalse(t.checkIfData(200));
        t.EnableCompression();
        assertEquals(0, t.error_code);
        // With the input shut down, the async receive is expected to report failure.
        t.socketChannel.shutdownInput();
        assertFalse(t.rcvFullTlvAsync());
    }
}
