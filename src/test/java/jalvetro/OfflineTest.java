/*
 * Tests JalveTro behaviour that needs no server: reading, saving and deleting the config file, the
 * version check, parsing a reply placed in rcv_buff, name compression and small helpers. Each test
 * writes its config lines into a temporary file. reset puts back the static fields touched, since
 * all instances share them.
 */
package jalvetro;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/* What JalveTro does with no server. */
public class OfflineTest {

    /**
     * Kept so reset can restore configFileName after a test.
     */
    static final String CONFIG_FILE = JalveTro.configFileName;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void reset() {
        JalveTro.Hostnames = new String[] {"127.0.0.1:1"};
        JalveTro.configMap.clear();
        JalveTro.configFileName = CONFIG_FILE;
        JalveTro.mapVersion.clear();
        JalveTro.versionErrString = "";
        JalveTro.symbols = null;
        JalveTro.tempMap = null;
        JalveTro.listParse = null;
    }

    private JalveTro lib(String... lines) throws Exception {
        File f = tmp.newFile();
        Files.write(f.toPath(), Arrays.asList(lines));
        return new JalveTro(f.getPath());
    }

    @Test
    public void configFileIsReadSavedAndDeleted() throws Exception {
        JalveTro t = lib("IP=127.0.0.1:1,127.0.0.1:2", "USER=x");
        // The IP value is split on commas into Hostnames, and other keys go into configMap.
        assertArrayEquals(new String[] {"127.0.0.1:1", "127.0.0.1:2"}, JalveTro.Hostnames);
        assertEquals("x", JalveTro.configMap.get("USER"));
        assertTrue(t.ips_fetched);

        JalveTro.configMap.put("mode", "fast");
        JalveTro.configMap.put("EMPTY", "");
        // The expected file has upper-cased keys and drops the empty-valued entry. Comparing sets
        // makes line order irrelevant.
        JalveTro.save_config();
        File saved = new File(JalveTro.configFileName);
        assertEquals(new HashSet<>(Arrays.asList("IP=127.0.0.1:1,127.0.0.1:2", "USER=x", "MODE=fast")),
                new HashSet<>(Files.readAllLines(saved.toPath())));
        JalveTro.deleteConfig();
        assertFalse(saved.exists());
        assertFalse(lib("IP=None").ips_fetched);
    }

    @Test
    public void versionsMustBeFiveAndMatch() throws Exception {
        JalveTro t = lib();
        // The check is expected to fail with three matching entries and again with a mismatching
        // one. It should pass once old is re-added with version_id, which replaces its v0 entry.
        for (int i = 1; i < 4; i++) JalveTro.addVersionInfo("lib" + i, JalveTro.version_id);
        assertFalse(t.checkVersions());
        JalveTro.addVersionInfo("old", "v0");
        assertFalse(t.checkVersions());
        assertTrue(JalveTro.versionErrString.contains("Mismatch Lib=old Version=v0"));
        JalveTro.addVersionInfo("old", JalveTro.version_id);
        assertTrue(t.checkVersions());
    }

    @Test
    public void replyIsParsedIntoRecords() throws Exception {
        JalveTro t = lib();
        t.rcv_buff = "record#1&tbl.a#1&tbl.b#x&record#2&tbl.a#2&tbl.b#y";
        // record#N opens each record. GetValuesFromTbl lists one column across records in order,
        // and GetMapByVal returns the record that holds the given value.
        assertTrue(t.parseRcvBuff());
        assertEquals(Arrays.asList("1", "2"), t.GetValuesFromTbl("tbl.a"));
        Map<String, String> rec2 = t.GetMapByVal("tbl", "y");
        assertEquals("2", rec2.get("tbl.a"));
        assertEquals("y", rec2.get("tbl.b"));

        t.rcv_buff = "ErrorCode#2";
        assertFalse(t.parseRcvBuff());
        assertEquals(2, t.error_code);
        assertEquals("Zero Record Found", t.handleerror());
    }

    @Test
    public void namesAreCompressedAndRestored() throws Exception {
        JalveTro t = lib();
        ConcurrentHashMap<String, String> s = new ConcurrentHashMap<>();
        s.put("tbl", "T");
        s.put("col", "C");
        s.put("record", "r");
        JalveTro.symbols = s;
        // Table and column names become their codes, while the 1_ prefix, the _? suffix and the
        // quoted value stay. The reverse table maps codes back, r included.
        assertEquals("T.1_C_?#='x'", t.compressData("tbl.1_col_?#='x'"));
        t.initReverseCompressionTable();
        assertEquals("record#1&tbl.1_col#v", t.uncompressData("r#1&T.1_C#v"));
    }

    @Test
    public void utilities() throws Exception {
        JalveTro t = lib();
        assertEquals("hello", JalveTro.decompress(t.compress("hello")));
        assertEquals("hello again", JalveTro.decompress(t.compress("hello again")));

        String special = "a_b&c.d@e#f?g'h$i=j+k";
        String hidden = t.replaceSpecial(special);
        // None of these characters may be left, and restoreValues must undo the replacement
        // exactly.
        assertFalse(hidden.matches(".*[_&.@#?'$=+].*"));
        assertEquals(special, t.restoreValues(hidden));

        // Four bytes are read from the offset, least significant first: bytes 4, 3, 2 and 1 at
        // indices 1 to 4 give 0x01020304.
        assertEquals(0x01020304, JalveTro.getInt(1, new byte[] {9, 4, 3, 2, 1}));
        // Each byte becomes two upper-case hex digits, with a leading zero, so 0 gives 00.
        assertEquals("00AB7F", JalveTro.bytesToHex(new byte[] {0, (byte) 0xab, 0x7f}));

        File src = tmp.newFile();
        Files.write(src.toPath(), new byte[] {1, 2, 3});
        File dst = new File(tmp.getRoot(), "copy");
        assertTrue(t.copyFile(src.getPath(), dst.getPath()));
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(dst.toPath()));
        assertFalse(t.copyFile(new File(tmp.getRoot(), "missing").getPath(), dst.getPath()));

        assertEquals(Arrays.asList("a.png", "b.png"), t.GetImageFileNames("a.png#b.png"));
    }
}
