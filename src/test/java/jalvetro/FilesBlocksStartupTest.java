/*
 * Exercises JalveTro's file transfer, block-wise reads and start-up queries against TlvServer. For
 * types 700 and up, TlvServer stores a non-empty body under its type and returns it for an empty
 * request. Rows are written with type 503. The start-up helpers depend on TlvServer's answers to
 * types 500, 502, 506 and 510.
 */
package jalvetro;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Test;

import stubs.TlvServer;

/* Files, block transfer and the start-up queries, against the server's stand-in. */
public class FilesBlocksStartupTest extends StandInTestBase {

    private File randomFile(int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes on every run for a given size.
        new Random(size).nextBytes(bytes);
        File f = tmp.newFile();
        Files.write(f.toPath(), bytes);
        return f;
    }

    @Test
    public void filesTravelOnTheMainChannel() throws Exception {
        JalveTro t = lib(at(server(null, null)));
        t.connect();
        File f = randomFile(100 * 1024);
        assertTrue(t.sendImage(700, f.getPath()));
        assertEquals(0, t.error_code);
        File got = new File(tmp.getRoot(), "got");
        assertTrue(t.save_image(700, got.getPath()));
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(got.toPath()));

        File kept = tmp.newFile();
        Files.write(kept.toPath(), "keep".getBytes());
        // kept already exists; save_image is expected to leave it as it is, while
        // save_image_replace overwrites it.
        assertTrue(t.save_image(700, kept.getPath()));
        assertEquals("keep", new String(Files.readAllBytes(kept.toPath())));
        assertTrue(t.save_image_replace(700, kept.getPath()));
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(kept.toPath()));

        assertFalse(t.sendImage(700, new File(tmp.getRoot(), "missing").getPath()));
        assertEquals(404, t.error_code);

        t.MakeTLV(700, 0);
        t.sendTL();
        int len = t.recvTL();
        // A type-700 fetch has been sent and its header read, so cutting the input makes pulling
        // the body fail. The next run is unchecked, but the select after it is expected to
        // succeed. That needs a working channel again and the 5000-character value stored.
        t.socketChannel.shutdownInput();
        assertFalse(t.pullImage(new File(tmp.getRoot(), "cut").getPath(), len));
        run(t, "big.v#" + "x".repeat(5000));
        assertTrue(run(t, "big.1_v#?"));
    }

    @Test
    public void filesTravelOnANewChannel() throws Exception {
        JalveTro t = lib(at(server(null, null)));
        File f = randomFile(3000);
        assertEquals(0, t.sendImageNewChannel(701, f.getPath(), t.createNewCahnnel()));
        File got = new File(tmp.getRoot(), "got");
        assertTrue(t.save_imageNewChannel(701, got.getPath(), t.createNewCahnnel()));
        assertArrayEquals(Files.readAllBytes(f.toPath()), Files.readAllBytes(got.toPath()));

        SocketChannel cut = t.createNewCahnnel();
        cut.shutdownInput();
        // A channel whose input is shut down is expected to give code 8.
        assertEquals(8, t.sendImageNewChannel(702, f.getPath(), cut));
    }

    @Test(timeout = 60000)
    public void rowsComeInBlocks() throws Exception {
        JalveTro t = lib(at(server(null, null)));
        for (int i = 0; i < 80; i++) run(t, "blk.n#" + i + "&blk.grp#g");
        run(t, "blk.n#other&blk.grp#h");
        // No row has grp none, so the first block call is expected to return false.
        assertFalse(t.getNextBlock("blk.1_n#?&blk.2_grp#?&blk.1_grp_?#='none'"));
        String q = "blk.1_n#?&blk.2_grp#?&blk.1_grp_?#='g'";
        List<String> all = new ArrayList<>();
        List<String> firsts = new ArrayList<>();
        boolean more;
        do {
            more = t.getNextBlock(q);
            firsts.add(t.rcv_buff.substring(0, t.rcv_buff.indexOf('&')));
            t.parseRcvBuff();
            all.addAll(t.GetValuesFromTbl("blk.1_n"));
        } while (more);
        // Without persist mode TlvServer numbers each block from record#1, and the 80 rows come in
        // three blocks.
        assertEquals(Arrays.asList("record#1", "record#1", "record#1"), firsts);
        assertEquals(80, all.size());
        assertEquals("79", all.get(79));

        firsts.clear();
        do {
            more = t.getNextBlockSeq(q);
            firsts.add(t.rcv_buff.substring(0, t.rcv_buff.indexOf('&')));
        } while (more);
        // Numbering continues across blocks under TlvServer's persist mode, which a type-405
        // request with presist_index#true turns on. Starts at 1, 35 and 69 mean blocks of 34, 34
        // and 12 rows.
        assertEquals(Arrays.asList("record#1", "record#35", "record#69"), firsts);

        assertTrue(t.performFullBlockAccumlateAll(q));
        assertTrue(t.parseRcvBuff());
        assertEquals(80, t.GetValuesFromTbl("blk.1_n").size());

        // Seventy copies of one select item make the single grp-h row very wide, and the
        // accumulated reply is expected to start with it.
        String wide = String.join("&", Collections.nCopies(70, "blk.1_n#?")) + "&blk.1_grp_?#='h'";
        assertTrue(t.performFullBlockAccumlateAll(wide));
        assertTrue(t.rcv_buff.startsWith("record#1&blk.1_n#other&"));
    }

    @Test
    public void startupQueries() throws Exception {
        TlvServer a = server(null, null);
        JalveTro t = lib(at(a));
        assertTrue(t.collect_startup_info());
        // No version row exists yet, so the expected version is 0.
        assertEquals("0", t.app_version_in_db);

        String link = "http://127.0.0.1/app_v2.apk?id=7";
        // The link is stored in replaceSpecial form. get_my_version_action is expected to keep
        // that form in app_link, while get_my_version_link and get_link restore the URL.
        run(t, "tversionctrltbl.version#2.0&tversionctrltbl.link#" + t.replaceSpecial(link)
                + "&tversionctrltbl.module#m1&tversionctrltbl.role#r1");
        assertTrue(t.get_my_version_action());
        assertEquals("2.0", t.app_version_in_db);
        assertEquals(t.replaceSpecial(link), t.app_link);

        t.version = "2.0";
        // TlvServer's type-502 answer compares the whole request body with each row's version and
        // returns that row's link. It answers ErrorCode#2 for 9.9.
        assertTrue(t.get_my_version_link());
        assertEquals(link, t.link);
        t.version = "9.9";
        assertFalse(t.get_my_version_link());
        t.link = "";
        assertTrue(t.get_link("tversionctrltbl.1_link#?&tversionctrltbl.2_version_?#='2.0'"));
        assertEquals(link, t.link);
        assertFalse(t.get_link("tversionctrltbl.1_link#?&tversionctrltbl.2_version_?#='9.9'"));

        assertTrue(t.get_payment_details());
        // TlvServer answers ErrorCode#6 until setPaid(true), then ErrorCode#0.
        assertEquals("unpaid", t.paystat);
        a.setPaid(true);
        t.get_payment_details();
        assertEquals("paid", t.paystat);

        run(t, "pasynctbl.asyncid#a1&pasynctbl.tlvno#507");
        run(t, "pasynctbl.asyncid#a2");
        run(t, "pasynctbl.asyncid#a3&pasynctbl.tlvno#509");
        // Type 500 lists the tlvno of each pasynctbl row that has one. a2 has none, so 507 and 509
        // remain.
        assertTrue(t.get_dissalowed_tlv_types());
        assertEquals(Arrays.asList("507", "509"), t.diss_allowd_tlv_types);
    }
}
