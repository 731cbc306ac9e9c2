/*
 * A stand-in for the server that the JalveTro library talks to; that server is not part of this
 * project. It is written from what JalveTro sends and reads: rows are kept in memory and every
 * answer is computed from them.
 *
 *   java stubs/TlvServer.java PORT [GIP_HOST:GIP_PORT] [NAME_CODE_FILE]
 *
 * GIP_HOST:GIP_PORT is the address handed out for op=GIP (its own by default); NAME_CODE_FILE
 * holds name=code lines, used for name compression on connections that ask for it.
 */
package stubs;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TlvServer implements Runnable {

    private final ServerSocket server;
    private final String gip;
    private final Map<String, String> codes = new HashMap<>();   // name -> code
    private final Map<String, String> names = new HashMap<>();   // code -> name
    private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
    private final Map<Integer, byte[]> files = new HashMap<>();
    private boolean paid = false;
    /** One line for each request served. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    public TlvServer(int port, String gip, String codeFile) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        this.gip = gip != null ? gip : "127.0.0.1:" + port();
        if (codeFile != null) {
            for (String line : Files.readAllLines(Paths.get(codeFile))) {
                String[] kv = line.trim().split("=", 2);
                if (kv.length == 2) {
                    codes.put(kv[0], kv[1]);
                    names.put(kv[1], kv[0]);
                }
            }
        }
    }

    public static void main(String[] args) throws IOException {
        TlvServer s = new TlvServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : null,
                args.length > 2 ? args[2] : null);
        System.out.println("TlvServer listening on 127.0.0.1:" + s.port());
        s.run();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** The billing answer is unpaid; only a test's own call sets it otherwise. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    public TlvServer start() {
        Thread t = new Thread(this);
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void close() throws IOException {
        server.close();
    }

    public void run() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s));
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** What one connection has set: compression, the block mode and its cursor. */
    private static class Conn {
        boolean comp, persist;
        List<Map<String, String>> cursor = new ArrayList<>();
        List<String[]> cursorSelects;
        int next;
    }

    /** A query: `#?` items select, `_?`/`_?$` items with `#='v'` are conditions, others are values. */
    private static class Query {
        String table;
        List<String[]> selects = new ArrayList<>();   // {key as written, column}
        Map<String, String> conds = new LinkedHashMap<>();
        Map<String, String> values = new LinkedHashMap<>();
    }

    private void serve(Socket s) {
        Conn c = new Conn();
        try (Socket sock = s) {
            DataInputStream in = new DataInputStream(sock.getInputStream());
            OutputStream out = sock.getOutputStream();
            byte[] hdr = new byte[8];
            while (true) {
                in.readFully(hdr);
                ByteBuffer h = ByteBuffer.wrap(hdr).order(ByteOrder.LITTLE_ENDIAN);
                int type = h.getInt();
                byte[] body = new byte[h.getInt() - 8];
                in.readFully(body);
                byte[] reply = answer(c, type, body);
                ByteBuffer frame = ByteBuffer.allocate(8 + reply.length).order(ByteOrder.LITTLE_ENDIAN);
                frame.putInt(type).putInt(8 + reply.length).put(reply);
                out.write(frame.array());
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private void log(String line) {
        System.out.println("TlvServer " + port() + ": " + line);
        log.add(line);
    }

    private synchronized byte[] answer(Conn c, int type, byte[] body) {
        if (type >= 700) {   // files: a payload is stored, an empty request fetches what is stored
            log(type + " file of " + body.length + " bytes");
            if (body.length == 0) {
                return files.getOrDefault(type, new byte[0]);
            }
            files.put(type, body);
            return "ErrorCode#0".getBytes(StandardCharsets.UTF_8);
        }
        String text = new String(body, StandardCharsets.UTF_8);
        log(type + " " + text);
        return reply(c, type, text).getBytes(StandardCharsets.UTF_8);
    }

    private String reply(Conn c, int type, String text) {
        switch (type) {
            case 0:
            case 1:
                c.comp = c.comp || ("&" + text + "&").contains("&comp_enable=true&");
                return "ErrorCode#0";
            case 10: {
                String[] hostPort = gip.split(":");
                return "op=GIP&ip=" + hostPort[0] + "&port=" + hostPort[1];
            }
            case 405:
                c.persist = text.contains("presist_index#true");
                return "ErrorCode#0";
            case 506:
                return paid ? "ErrorCode#0" : "ErrorCode#6";
            case 502:
                for (Map<String, String> row : rows("tversionctrltbl")) {
                    if (text.equals(row.get("version")) && row.get("link") != null) return row.get("link");
                }
                return "ErrorCode#2";
            case 500: {
                List<Map<String, String>> withTlv = new ArrayList<>();
                for (Map<String, String> row : rows("pasynctbl")) {
                    if (row.get("tlvno") != null) withTlv.add(row);
                }
                return records(c, withTlv, List.<String[]>of(new String[] {"pasynctbl.tlvno", "tlvno"}), 1);
            }
            case 510: {
                Query q = parse(c, text);
                if (q == null || q.selects.isEmpty()) return "ErrorCode#1";
                for (Map<String, String> row : matching(q)) {
                    String v = row.get(q.selects.get(0)[1]);
                    if (v != null) return v;
                }
                return "ErrorCode#2";
            }
            case 606:
                return block(c, text);
            default:
                return query(c, text);
        }
    }

    private String block(Conn c, String text) {
        if (text.startsWith("get_next_record#")) {
            int k = Integer.parseInt(text.substring("get_next_record#".length()));
            List<Map<String, String>> rows = c.cursor.subList(c.next, Math.min(c.cursor.size(), c.next + k));
            String r = records(c, rows, c.cursorSelects, c.persist ? c.next + 1 : 1);
            c.next += rows.size();
            return r;
        }
        Query q = parse(c, text);
        if (q == null || q.selects.isEmpty()) return "ErrorCode#1";
        c.cursor = matching(q);
        c.cursorSelects = q.selects;
        c.next = 0;
        return record(c) + "#1&rec.recs#" + c.cursor.size() + "&rec.fields#" + q.selects.size();
    }

    private String query(Conn c, String text) {
        Query q = parse(c, text);
        if (q == null) return "ErrorCode#1";
        if (!q.selects.isEmpty()) return records(c, matching(q), q.selects, 1);
        if (q.conds.isEmpty()) {
            rows(q.table).add(new HashMap<>(q.values));
            return "ErrorCode#0";
        }
        if (q.values.isEmpty()) return rows(q.table).removeIf(row -> matches(row, q)) ? "ErrorCode#0" : "ErrorCode#2";
        return "ErrorCode#1";
    }

    private Query parse(Conn c, String text) {
        Query q = new Query();
        for (String item : text.split("&")) {
            int hash = item.indexOf('#');
            if (hash < 0) return null;
            String key = item.substring(0, hash), value = item.substring(hash + 1);
            String[] tableCol = key.split("[.^]", 2);
            if (tableCol.length != 2) return null;
            String col = tableCol[1].replaceFirst("^\\d+_", "");
            boolean cond = col.matches(".*_\\?\\$?");
            col = name(c, col.replaceFirst("_\\?\\$?$", ""));
            if (q.table == null) q.table = name(c, tableCol[0]);
            if (value.equals("?")) {
                q.selects.add(new String[] {key, col});
            } else if (cond && value.startsWith("=")) {
                q.conds.put(col, value.substring(1).replaceFirst("^'(.*)'$", "$1"));
            } else {
                q.values.put(col, value);
            }
        }
        return q;
    }

    private String name(Conn c, String s) {
        return c.comp ? names.getOrDefault(s, s) : s;
    }

    private String record(Conn c) {
        return c.comp ? codes.getOrDefault("record", "record") : "record";
    }

    private List<Map<String, String>> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    private static boolean matches(Map<String, String> row, Query q) {
        for (Map.Entry<String, String> e : q.conds.entrySet()) {
            if (!e.getValue().equals(row.get(e.getKey()))) return false;
        }
        return true;
    }

    private List<Map<String, String>> matching(Query q) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> row : rows(q.table)) {
            if (matches(row, q)) found.add(row);
        }
        return found;
    }

    /** record#N&KEY#value&... for the rows, numbered from first; ErrorCode#2 for none. */
    private String records(Conn c, List<Map<String, String>> rows, List<String[]> selects, int first) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> row : rows) {
            if (sb.length() > 0) sb.append('&');
            sb.append(record(c)).append('#').append(first++);
            for (String[] s : selects) {
                if (row.get(s[1]) != null) sb.append('&').append(s[0]).append('#').append(row.get(s[1]));
            }
        }
        return sb.length() == 0 ? "ErrorCode#2" : sb.toString();
    }
}
