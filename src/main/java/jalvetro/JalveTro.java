/*
 * Client side of a type-length-value exchange over NIO socket channels. A constructor loads a
 * KEY=VALUE config file into configMap and the Hostnames list, connect walks that list until
 * TcpConnect succeeds, and a typical request passes through performFulloperation,
 * performFulloperationOne, writeTLV and rcvFullTlv. Every frame is an 8-byte little-endian header
 * (type, then body length plus 8) followed by a text body of table.field#value pairs joined by &.
 * Replies are optionally expanded through the symbols and tempMap tables and parsed into
 * parsedobject records or parseMap lists. The *Img methods repeat the exchange on separately
 * opened channels, and static state such as selector, connect_status, Hostnames and listParse is
 * shared by every instance.
 */
package jalvetro;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.NoRouteToHostException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;

import javax.net.ssl.SSLEngine;

public  class JalveTro {

    /**
     * Host and port used only by oldconnect, which picks them from server_local.
     */
    static String host;
    static int port = -1;
    /**
     * TcpConnect sizes the socket send and receive buffers at twice this value, 8192 bytes with
     * the default; sendImage and pullImage reassign it from a free-memory check before they chunk
     * a file.
     */
    public int MTU=4096;			/* max transmission unit */
    /**
     * When true, readBlock keeps the current dsts buffer instead of allocating a fresh one per
     * call; pullImage sets it around its block loop and sendImage while it sends, and both clear
     * it afterwards.
     */
    public boolean optimise_allocation=false;

    public int type;
    public int length;
    public byte data;
    /**
     * Socket view of the last channel TcpConnect connected; setTimeOut, sendChunk, sendTLV and
     * recvTLV go through its streams rather than through socketChannel.
     */
    public static Socket client = null;
    ByteBuffer sendMessage = null;
    ByteBuffer recvMessage = null;
    /**
     * Type and length fields of the last header read; rcvFullTlv stores the full frame length
     * including the 8 header bytes, while recvTL stores only the body length.
     */
    public int rcv_type = -1;
    public int rcv_len = -1;
    public String busyMsg = "";
    public boolean iSNetWorkFetch = true;
    public static boolean debug = false;
    /**
     * Text of the last reply. replayvalidate, handleerror, GetValuesFromTbl and both parse schemes
     * read this one field, so a new request replaces whatever a previous caller has not yet
     * consumed.
     */
    public String rcv_buff = null;
    /**
     * Status of the last operation: 101 means the connection failed or was dropped, 102 that
     * performFulloperationOne has just reconnected, 110 that memory ran out while reading, 404
     * that an image file was missing or empty, 8 an empty reply; other values are parsed from an
     * ErrorCode# reply by handleerror.
     */
    public int error_code = 0;
    /**
     * Static, so shared by every instance: 1 while the primary channel is taken as connected, 0
     * otherwise. TcpConnect refuses to dial while it is 1, and performFulloperationOne reconnects
     * when it is 0.
     */
    public static int connect_status = 0;
    public int compression = 0;
    public int encryption = 0;

    String colname = "";
    /**
     * Record capacity for new parsedobjects; each parsed reply resets it from get_total_records,
     * for example to 4 when the last marker is record#3.
     */
    public int rec_req = 500;
    public static boolean isstandalone = false;
    public String userid = "";
    public int lang = 1;
    int index = 0;
    String msg = "";
    public boolean OnlineAsyncCheck = false;
    public int async_cnt_old = 0;
    public parsedobject parseObj = null;
    /**
     * Every parsedobject made by createObj is appended here; clearMem empties it and
     * GetObjectByTableName searches it, so it holds the results of all parses since the last
     * clearMem.
     */
    static List< parsedobject > listParse = null;
    public List<String> Notification_msgs = new ArrayList<String>();
    String key[], val[];
    /**
     * Shared by all instances for compress, which resets it after each use so the next input
     * starts a new stream.
     */
    static Deflater deflater = new Deflater();
    static int dont_parse = 1;
    static int timeout = 0;
    /**
     * Type of the request most recently sent by performFulloperationOne or
     * performFulloperationOneImg.
     */
    static int context = -1;
    static int server_local = 1;
    public String MobileNumber;
    public String Password;
    public String Module_ID = "";
    public String ContextRestoreTLV = "";
    public String Role_id;
    /**
     * Turns symbol-table compression off for one request: compressData and uncompressData then
     * return their input unchanged, and performFulloperationOne sets it back to false once a reply
     * arrives, which is why callers that need it across calls save and restore it.
     */
    public boolean skip_comp = false;
    public int rec_cnt = 400;
    public InputStream is = null;
    public static Object myObject = null;
    public String callbackfname = "";
    public Class callBackClass = null;
    public int AsyncCount = 0;
    public LinkedList Objects = new LinkedList();
    /**
     * Regular expression separating table name from field in keys such as usertbl.name; the
     * default matches a dot, and get_my_version_action switches it to a caret for the length of
     * its request.
     */
    public String delim = "\\.";
    /**
     * Serializes a request and its reply on the shared channel. It is reentrant, so the owning
     * thread may take it again, but each AppLockNew must be matched by one AppUnLockNew from the
     * same thread; lock_cnt and unlock_cnt count both sides.
     */
    private final ReentrantLock applock = new ReentrantLock();
    private final ReentrantLock applockImg = new ReentrantLock();
    /**
     * go_offline makes every performFulloperation call return false without sending; pull_offline
     * and push_offline do the same for one call only, because performFulloperation clears them as
     * it returns.
     */
    public boolean go_offline = false;
    public boolean pull_offline = false;
    public boolean push_offline = false;
    /**
     * Host of the latest connection attempt; connect and connectImg overwrite it, together with
     * portNum, from each Hostnames entry they try.
     */
    public static String Hostname="tgserver.example";
    
    public boolean async_on = false;
    public boolean dont_disconnect = false;
    public boolean ips_fetched = false;
    public static String alt_HostName = "";
    /**
     * Candidate servers as host:port strings, tried in order by connect and connectImg; a
     * constructor replaces the whole array when the config file has a usable IP line, and
     * createAltChannel swaps its first entry temporarily.
     */
    public static String[] Hostnames = {"203.0.113.10:3333"};
    public static String ldHostName = "192.168.1.100";     //Default Offline Leader Election Host
    public static int portNum = 2222;
    /**
     * Port paired with ldHostName; connect dials that pair only when isLDEnabled is true.
     */
    public static int ldPortNum = 3333;
    public static String DBfile = "";

    static InetSocketAddress clientAddr = null;
    public SocketChannel socketChannel = null;     // primary channel
    public SocketChannel secondaryChannel = null;   // secondary channel
    /**
     * Static selector reopened by readBlock, readAsync, checkIfConnected and checkIfData for each
     * wait; closeChannel closes it, which cancels the channel's registration so the next wait can
     * register again.
     */
    static Selector selector = null;
    static int bytesRead = 0;
    static SelectionKey regSock = null;
    public static Charset charset = Charset.forName("UTF-8");
    public static Object UiObj = null;
    public ByteBuffer dsts = null;
    public ByteBuffer slice = null;
    /**
     * Largest block readBlock accepts and largest body recvTLV accepts, in bytes; larger requests
     * are refused with null or false rather than allocated.
     */
    public int maxprealloc = 240800;
    /**
     * Bytes gathered so far for the block readBlock or readAsync is filling; reset at the start of
     * each call.
     */
    int totRead = 0;
    public String version = "";
    public String link = "";
    public String action = "";
    public String app_version_in_db = "";
    public String app_link = "";
    public List asyncids = null;
    public List asyncinfos = null;
    public String paystat = "";
    public String paydate = "";
    public List diss_allowd_tlv_types = null;
    public boolean upgradeBox = false;
    public boolean paymentBox = false;
    public boolean invalidOpBox = false;
    public String UpgradeErrorString = "";
    public String paymentErrorString = "";
    public String tlvErrorString = "";
    public String asyncId = "";
    public String offline_async_tlv = "";
    /**
     * networkBusyService is polled by performFulloperation before each request, sleeping 50 ms at
     * a time for it to clear; networkBusy is true while that wait and the request are in progress.
     */
    public boolean networkBusy = false;
    public boolean networkBusyService = false;
    public int appErrorCode = 0;
    public String appErrorStr = "";
    /**
     * When true, performFulloperationOne leaves the reply unparsed in rcv_buff, as get_link needs
     * for a raw link; it is cleared after each request.
     */
    public boolean skip_parsing = false;
    /**
     * symbols maps full table and column names to short codes used by compressData; tempMap is the
     * reverse map uncompressData needs, built from symbols by initReverseCompressionTable. A
     * non-null symbols also makes the module request carry comp_enable=true.
     */
    public static ConcurrentHashMap symbols = null;
    public static ConcurrentHashMap tempMap = null;
    public static boolean isjava = false;
    public String sentTlvStr = "";
    public boolean toastBox = false;
    public String toastMsg = "";
    public int lock_cnt = 0;
    public int unlock_cnt = 0;
    public SSLEngine engine=null;
    public static boolean isLDEnabled = false;
    public static  boolean isOffLineMode = false;
    public static boolean fileOp  = true;
    /**
     * Version string that every library registered in mapVersion must match for checkVersions to
     * pass; both constructors register it under libname.
     */
    public static String version_id = "TGA-W-7thJan2020";
    public static String libname = "trueGuide";
    /**
     * Library name to version, filled through addVersionInfo; a repeated name replaces the earlier
     * entry, so the map holds one version per distinct name.
     */
    public static Map<String, String> mapVersion = new HashMap<String, String>();
    /**
     * Settings read from the config file, keyed by the trimmed text before = ; save_config writes
     * the map back.
     */
    public static Map<String, String> configMap = new HashMap<String, String>();
    /**
     * Result of the tgVer 1 parser: each reply key maps to its values in reply order;
     * performFulloperationOne clears it before each parsed reply.
     */
    public static Map<String, List> parseMap = new HashMap<String, List>();
    /**
     * Parsing scheme for replies: 0 builds parsedobject records, 1 fills parseMap; 1 also turns
     * freememory into a no-op.
     */
    public static int tgVer =0;
    public static String configFileName = "config.txt";
    public static String versionErrString = "";

    public static void addVersionInfo(String libName, String version) {

        mapVersion.put(libName, version);
    }

    /**
     * Passes only when at least five distinct libraries registered and every version equals
     * version_id. All entries are checked, not just up to the first mismatch, and each mismatch
     * appends a line to versionErrString, which this method never clears; five entries with one
     * stale version give false and one Mismatch line.
     */
    public boolean checkVersions() {

        boolean ret = true;
        int size = mapVersion.size();
        if (size < 5) {
            versionErrString = "Only " + size + " Have Registerd Version Strings atleast expecting 5";
            return false;
        }
        for (Map.Entry m : mapVersion.entrySet()) {
            
            println(m.getKey() + " " + m.getValue());

            if (!m.getValue().toString().equals(version_id)) {
               versionErrString += "Mismatch Lib=" + m.getKey().toString() + " Version=" + m.getValue().toString() + "\n";
               ret = false;
            }
           

        }
        return ret;
    }

     
    /**
     * Recreates the config file from configMap: the old file is deleted, then each entry whose key
     * and value are non-null and non-blank becomes one KEY=VALUE line with the key upper-cased and
     * both sides trimmed, so an entry of " ip " and "h:2222" is written as IP=h:2222. Line order
     * follows the HashMap, not the original file.
     */
    public static void save_config() {

             	String key = "";
		String val = "";
		File configFile = new File(configFileName);
		String record = "";
		try {
			configFile.delete();
			FileWriter fileWriter = new FileWriter(configFileName);
			BufferedWriter writer = new BufferedWriter(fileWriter);
			for (Map.Entry<String, String> entry : configMap.entrySet()) {

				key = entry.getKey();
				val = entry.getValue();
               if( key==null || val == null )  continue;
                key = key.trim();
                val = val.trim();
                 
               if( key.isEmpty() || val.isEmpty() ) continue;
				record = (key.toUpperCase()).trim() + "=" + (val).trim();

				System.out.println("record=" + record);
                              
				writer.write(record);
        			writer.newLine();
				writer.flush();

			}

			// Each record was flushed through the BufferedWriter as it was written, so closing the
			// FileWriter underneath loses no data.
			fileWriter.flush();
			fileWriter.close();
		}

		catch (IOException e) {

			e.printStackTrace();
		}

     }
    
   /**
    * Removes the file named by configFileName if present; configMap is left as it is, so a later
    * save_config writes it again.
    */
   public static void deleteConfig() {
    
    	File configFile = new File(configFileName);
    	System.out.println("file====" +configFile.exists());
		if(configFile.exists())
			configFile.delete();
   }
   
    /**
     * Makes p the config path for every instance, since configFileName is static, and creates
     * missing parent directories so save_config can write there later. Each line is split on =,
     * and only lines with exactly two parts reach configMap, so A=b=c is dropped. An IP line with
     * a real value replaces Hostnames with its comma-separated entries, untrimmed, so
     * IP=h1:2222,h2:2222 gives two hosts; None, na or null keep Hostnames and set ips_fetched
     * false.
     */
    public JalveTro(String p) {
        configFileName = p;
        
        		File configFile = new File(configFileName);
			
			File parentFile = configFile.getParentFile();
			if (parentFile != null) {
				System.out.println("parentFile=" + parentFile.getAbsolutePath());
				if (!parentFile.exists()) {
					parentFile.mkdirs();
				}
			}
                        
                        boolean f_exists = configFile.exists();
        // configMap is static, so loading this file discards whatever an earlier instance loaded.
        configMap.clear();
        System.out.println("f_exists="+f_exists +" configFileName-="+configFileName);
        if(f_exists)
        try {
             FileReader fileReader=new FileReader(configFileName);
             BufferedReader reader = new BufferedReader(fileReader);
             String line = reader.readLine();
             while (line != null) {
                  
                 String split[] = line.trim().split("=");
                 System.out.println("line="+line +" split="+split.length);

                if (split[0].equalsIgnoreCase("IP")) {
                     
                    if(split.length != 2) {
                       ips_fetched = false;
                       System.out.println("Hostnames==>>"+Hostnames[0]);
                       // The next line is read before continue; without that the loop would test
                       // the same line again and never end.
                       line = reader.readLine();
                       continue;
                    }
                    
                    if ((split.length == 2) && ( split[1].equalsIgnoreCase("None") || split[1].equalsIgnoreCase("na") || split[1].equalsIgnoreCase("null") || split[1].isEmpty()) ) {
                             ips_fetched = false;
                             line = reader.readLine();
                             continue;

                    }
                         
                    ips_fetched = true;
                    String[] sp = (split[1]).split(",");

                    System.out.println("sp.length=" + sp.length);
                    Hostnames = new String[sp.length];
                    for (int j = 0; j < sp.length; j++) {

                                Hostnames[j] = sp[j];

                     }
                    
                }                            
                 // An accepted IP line also falls through to configMap below, whereas IP lines
                 // with None, na or null left through continue above and are not stored for
                 // save_config.
                 line = reader.readLine();

		if (split.length == 2) 
                        configMap.put(split[0].trim(), split[1].trim());

                }
                System.out.println("configMap=" + configMap);
                System.out.println("Hostnames[0]"+Hostnames[0]);
                if(fileReader!=null) fileReader.close();

        }
        catch(IOException e) {
                    e.printStackTrace();
    	}	         	    
                
                 
    	try {
    		 // Opens the shared static selector; a failure is only logged, leaving selector as it
    		 // was.
    		 selector = Selector.open();
    	} catch (IOException ex) {
    		 Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                }
    	
  	// Registers this library's version so checkVersions counts it.
  	addVersionInfo(libname, version_id);
    
    }
    
    /**
     * Same loading as the path constructor, but for the configFileName already set, without
     * creating parent directories and without setting ips_fetched true on an accepted IP line.
     */
    public JalveTro() {
                File configFile = new File(configFileName);
                
                boolean f_exists = configFile.exists();
        configMap.clear();

               System.out.println("1 f_exists="+f_exists +" configFileName-="+configFileName);
        if(f_exists)
        try {
             FileReader fileReader=new FileReader(configFileName);
             BufferedReader reader = new BufferedReader(fileReader);
             String line = reader.readLine();
               System.out.println("line="+line);
             while (line != null) {
                  
                                             
                 String split[] = line.trim().split("=");
                
                  System.out.println("split[0]="+split[0]);
                 if (split[0].equalsIgnoreCase("IP")) 
                 {
                              if(split.length != 2) {
                                  ips_fetched = false;
                                  line = reader.readLine();
                                  continue;
                              }

                              if ((split.length == 2) && ( split[1].equalsIgnoreCase("None") ||
                                      split[1].equalsIgnoreCase("na") || split[1].equalsIgnoreCase("null")
                                      || split[1].isEmpty()) ) {
                                   ips_fetched = false;
                                   line = reader.readLine();
                                   continue;
                              }

                           String[] sp = (split[1]).split(",");
                               System.out.println("sp.length=" + sp.length+" split[1]-->"+split[1]);
                            
                              Hostnames = new String[sp.length];
                             for (int j = 0; j < sp.length; j++) {
                                Hostnames[j] = sp[j];
                                 System.out.println("Hostnames["+j+"]"+Hostnames[j]+" sp="+sp[j]);

                               }
                        
                    }
                    
                      line = reader.readLine();

		if (split.length == 2)
    			configMap.put(split[0].trim(), split[1].trim());


                }
               
                
                 System.out.println("configMap=" + configMap);
                if(fileReader!=null) fileReader.close();

        }
        catch(IOException e) {
                    e.printStackTrace();
    	}	         	    
            
    	try {
    		 selector = Selector.open();
    	} catch (IOException ex) {
    		 Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
                }
    	
  	addVersionInfo(libname, version_id);
    
    }
    public void IncreasePoints(String refstr, String pkgname) {

    }

    /**
     * Connects the static client Socket to one of two fixed hosts chosen by server_local, with a
     * 1000 ms connect timeout. connect_status is set to 1 before the attempt and back to 0 on any
     * IOException, so it reads 1 afterwards only on success.
     */
    public void oldconnect() {
        if (server_local == 1) {
            host = "192.168.1.100";
            port = 1111;

        } else {
            host = "tgserver.example";
            port = 2222;

        }
        connect_status = 1;
        try {

            client.connect(new InetSocketAddress(host, port), 1000);

        } catch (NoRouteToHostException ex) {
            connect_status = 0;
            println("No route Wifi off connect_status=" + connect_status);

        } catch (ConnectException ex) {
            connect_status = 0;
            println("connect_status=" + connect_status);
        } catch (IOException ex) {
            connect_status = 0;
        }

        println("Just connected to Server" + client.getRemoteSocketAddress());
    }

    /**
     * Requests a garbage collection and, with debug on, logs free memory before and after; does
     * nothing when tgVer is 1.
     */
    public void freememory() {
        if(tgVer == 1) return;
        
        println("Mem Purged Before remaining=" + Runtime.getRuntime().freeMemory());
        System.gc();
        Runtime.getRuntime().gc();
        println("Mem Purged After remaining=" + Runtime.getRuntime().freeMemory());

    }

    /**
     * Resends ContextRestoreTLV as a type-1 request so the server regains the saved context after
     * a reconnect; an empty string means nothing to restore and returns true. A 102 repeats
     * without counting, because performFulloperationOne returns right after reconnecting without
     * sending; a 101 repeats and counts, so maxretry 5 allows up to six counted attempts; any
     * other code stops the loop.
     */
    public boolean RestoreContext(int maxretry) {
        String tlv = ContextRestoreTLV;
        if (ContextRestoreTLV.isEmpty()) {
            return true;
        }
        println("Setting module and role--->" + tlv);
        boolean ret = false;
        boolean keepgoing = true;
        int retry = 0;
        do {
            try {
                ret = performFulloperationOne(1, tlv.length(), tlv);
        
            } catch (IOException ex) {
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (error_code == 102) {
                keepgoing = true;
            } else if (error_code == 101) {
                keepgoing = true;
                retry++;
            } else {
                keepgoing = false;
            }
        } while (keepgoing && (retry <= maxretry));

        return ret;
    }

    /**
     * Escapes ten characters that act as separators in the request format into dash-delimited
     * words, so a_b.c@d becomes a-underscore-b-dot-c-at-d; restoreValues maps them back. The
     * replacement words hold only letters and dashes, so no later step re-escapes an earlier
     * result.
     */
    public String replaceSpecial(String input) {
        input = input.replaceAll("_", "-underscore-");
        input = input.replaceAll("&", "-amp-");
        input = input.replaceAll("\\.", "-dot-");
        input = input.replaceAll("@", "-at-");
        input = input.replaceAll("#", "-hash-");
        input = input.replaceAll("\\?", "-question-");
        input = input.replaceAll("'", "-apos-");
        input = input.replaceAll("\\$", "-dollar-");
        input = input.replaceAll("=", "-equals-");
        input = input.replaceAll("\\+", "-plus-");
        return input;
    }

    /**
     * Reverses replaceSpecial on a reply such as the raw link from get_link. Replacement strings
     * are escaped because replaceAll treats backslash and dollar specially there; \\$ yields a
     * literal dollar sign.
     */
    public String restoreValues(String input) {
        input = input.replaceAll("-amp-", "&");
        input = input.replaceAll("-dot-", "\\.");
        input = input.replaceAll("-at-", "@");
        input = input.replaceAll("-underscore-", "_");
        input = input.replaceAll("-hash-", "#");
        input = input.replaceAll("-question-", "\\?");
        input = input.replaceAll("-apos-", "'");
        input = input.replaceAll("-dollar-", "\\$");
        input = input.replaceAll("-equals-", "=");
        input = input.replaceAll("-plus-", "\\+");
        return input;
    }

    /**
     * Writes to standard output only when the static debug flag is set, so most tracing in this
     * class is silent by default.
     */
    public void println(String str) {
        if (true == debug) {
            System.out.println(str);
        }
    }

    /**
     * Sends the module and role as a type-1 request on the given channel and discards the reply;
     * comp_enable=true is added when a symbol table is loaded. Returns false only when Module_ID
     * or Role_id is empty; a failed exchange still returns true.
     */
    public boolean setModuleImg(SocketChannel socketChannel) {

        String tlv = "";
        if (Module_ID.isEmpty() || Role_id.isEmpty()) {
            println("Module info missing skiping Module_ID=" + Module_ID + " Role_id=" + Role_id);
            return false;
        }
        if (symbols == null) {
            tlv = "module_id=" + Module_ID + "&role_id=" + Role_id;

        } else {

            tlv = "module_id=" + Module_ID + "&role_id=" + Role_id + "&comp_enable=true";
        }
        try {
            performFulloperationOneImg(1, tlv.length(), tlv, socketChannel);
        
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }

        return true;
    }

    /**
     * Sends the module and role on the primary channel with compression switched off for that
     * request, restoring the caller's skip_comp afterwards because performFulloperationOne clears
     * it. Retries only on 101, up to maxretry more times. TcpConnect calls it with maxretry 0
     * right after setting connect_status 1, so performFulloperationOne sends at once instead of
     * reconnecting, and a 101 ends the loop after one attempt.
     */
    public boolean setModule(int maxretry) {
          String tlv = "";
          
          
        if (Module_ID.isEmpty() || Role_id.isEmpty() || (connect_status == 0)  ) {
            println("Module info missing skiping Module_ID=" + Module_ID + " Role_id=" + Role_id);
           
            return false;
        }
        if (symbols == null) {
        
            tlv = "module_id=" + Module_ID + "&role_id=" + Role_id;
        } else {
            tlv = "module_id=" + Module_ID + "&role_id=" + Role_id + "&comp_enable=true";
        }

        boolean ret = false;
        boolean keepgoing = true;
        int retry = 0;
        do {
            boolean orig_comp_mode = skip_comp ;
            skip_comp=true;
            try {
                    		    ret = performFulloperationOne(1, tlv.length(), tlv);

            } catch (IOException ex) {
                error_code = 101;
            }
            
            skip_comp=orig_comp_mode;
            if (error_code == 102) {
                keepgoing = false;
            } else if (error_code == 101) {
                keepgoing = true;
                retry++;
            } else {
                keepgoing = false;

            }
        } while (keepgoing && (retry <= maxretry));
        
        // Reached when the last counted retry still failed with 101; the result is only logged.
        if (retry >= maxretry && keepgoing == true) {
           println("keepgoing=" + keepgoing + " retry=" + retry + " maxretry=" + maxretry);
         
        }
        return ret;
    }

    public static void getTgHostPort() {

    }
    /**
     * Opens a separate channel to the first Hostnames entry that accepts, trying them in order,
     * and sets static Hostname and portNum to each entry tried. Entries must be host:port here,
     * since each is split on : and its second part parsed as the port. Returns null when none
     * connect.
     */
    public SocketChannel connectImg() {

        SocketChannel channel = null;
        System.out.println(	"Hostnames.length="+Hostnames.length);
		for (int i = 0; i < Hostnames.length; i++) {
                            if (channel == null ) {
                               String[] split = Hostnames[i].split(":");
			       Hostname = split[0];
			       portNum = Integer.parseInt(split[1]);
			       println("Img Connecting with Round=" + i + " Hostname=" + Hostname + " portNum=" + portNum);
			       channel = TcpConnectImgServer(Hostname, portNum);

				if (channel != null) {
                                    println("Img Ser sucess");
                                    return channel;
				}

			}

		}
        
        return null;    
        }

    
    /**
     * Runs one request on a newly opened channel while holding applock, so it is serialized with
     * other lock holders on the primary channel, then closes that channel. The reply is expanded,
     * checked for an ErrorCode reply and parsed the tgVer 0 way; it is both returned and left in
     * rcv_buff. When no channel opens, performFulloperationOneImg returns null, and replayvalidate
     * then replaces it with an empty string and sets error_code 101.
     */
    public String do_all_network_thread(int tlvNo, String tlvStr) {

        AppLockNew();
        SocketChannel connectImg= createNewCahnnel();
        println("connectImg="+connectImg);
        try {
            rcv_buff = performFulloperationOneImg(tlvNo, tlvStr.length(), tlvStr, connectImg );
            if(symbols != null && skip_comp == false && rcv_buff != null) {
                         rcv_buff=uncompressData(rcv_buff);
            }
            skip_comp=false;
            if (replayvalidate()) {
                handleerror();
            }
            else if (skip_parsing == false ) {
                rec_req = get_total_records(rcv_buff);

                parsedobject parse = new parsedobject(rec_req);
                parseObj = parse;
                String replies[] = splitMultipleRecords(rcv_buff);
                int total_recs = replies.length;
                int i = 0;
                // splitMultipleRecords always returns a 100-slot array, so this loop makes 100
                // parsedobjects, each parsing the whole reply and each appended to listParse.
                for (i = 0; i < total_recs; i++) {

                    parse = createObj(rec_req);
                    parseStrTbl(rcv_buff, parse);

                }
            }
           skip_parsing = false;
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        try {
        	
        	// The channel belongs to this call only, so it is closed here whether or not the
        	// exchange succeeded, before the lock is released.
        	if (connectImg != null) connectImg.close();
		} catch (IOException ex) {
			Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
		}
        AppUnLockNew();
        return rcv_buff;
    
}
    /**
     * Connects the primary channel, leaving connect_status 1 on success or 0 with error_code 101
     * when every candidate fails. With isLDEnabled it first asks the leader host through an op=GIP
     * request of type 10 and expects three &-separated pairs whose second and third values are
     * host and port, so a=1&host=h&port=2222 gives h and 2222. Then Hostnames entries are tried in
     * order; null entries and ones without exactly one colon are skipped.
     */
    public void connect() {
       

        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        println("## Connect invoked isLDEnabled= " + isLDEnabled );
		
		// Connect to the Leader Election server and fetch the connection details (IP & PORT)
		if(isLDEnabled) {
		    println("===>> Connecting to ldHostName="+ldHostName+"  port="+ldPortNum);
		    TcpConnect(ldHostName, ldPortNum);

		    rcv_buff = "";
                    
		    writeTLV("op=GIP", 10);
		    
                    rcvFullTlv(0);
		    println("rcv_buff=" + rcv_buff );
		    if( (rcv_buff != null) && (rcv_buff.isEmpty() == false) ) {
			 String[] sp = rcv_buff.split("&");
			 println("split="+sp[0]+" "+sp[1]+" "+sp[2]);
			 String split1[] = sp[1].split("=");
			 Hostname = split1[1];

			 split1 = sp[2].split("=");
			 portNum   = Integer.parseInt(split1[1]);
		   }
		   println("Hostname=["+Hostname+"] portNum=["+portNum);
		    // Close the leader election socketChannel
		    try {
			// The leader connection is closed and connect_status reset so that TcpConnect, which
			// refuses to dial while the status is 1, will dial the fetched address.
			socketChannel.close();
			connect_status = 0;
		    } catch (IOException ex) {
			Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
		    }
		    if( (rcv_buff != null) && (rcv_buff.isEmpty() == false) ) TcpConnect(Hostname, portNum);	// the fetched address first, Hostnames below are the fall-back
		    
		    
		}
	
		// Connects to the normal TG server
    	
		int i = 0;
                System.out.println("Hostnames.length==>"+Hostnames.length);
		// Entries are dialled only while connect_status is still 0; the check below returns as
		// soon as one attempt has set it to 1.
		for ( i = 0; i < Hostnames.length; i++) {
			if (connect_status == 0 ) {

			    
			    if (Hostnames[i] == null )
				    continue;

			    String[] split = Hostnames[i].split(":");
			    if( split.length != 2 )     
					continue;
			    

			    Hostname = split[0];
			    portNum   = Integer.parseInt(split[1]);

			    println(">>> Connecting with Round=" + i + " Hostname=" + Hostname + " portNum=" + portNum);
			    TcpConnect(Hostname, portNum);
			}

			if (connect_status == 1) {
				return;
			}

		}

		connect_status = 0;
    		error_code = 101; 	//Connection error
		return;
    }
/**
 * Opens a non-blocking channel to the given address as the primary channel, marks connect_status 1
 * and sends the module request through setModule(0). Each failure path resets connect_status to 0
 * and sets error_code 101. On success the socket is tuned: no Nagle delay, keep-alive, buffers of
 * twice MTU, a 10 s timeout on the socket view and the low-delay traffic class 0x10.
 */
public void TcpConnect(String HostName,int portnum) {
   Socket socket = null;
   
   try { 
	  
       socketChannel = SocketChannel.open();
	    socketChannel.configureBlocking(false);
       
       if (connect_status == 1) {
	   println("ERROR: Already connected..");
           return;
       }

       // Set before connecting so setModule, which returns at once when connect_status is 0, can
       // send below; every catch puts it back to 0.
       connect_status = 1;
       
       println("Connecting ... connect_status=" + connect_status + " HostName="+HostName+"port="+portnum);
       clientAddr = new InetSocketAddress(HostName,portnum);
      
       socketChannel.connect(clientAddr);
    if( socketChannel==null ) { connect_status = 0; return; }
       	    
       // A non-blocking connect completes here: finishConnect is polled until it reports true, and
       // a refused or unreachable connection surfaces as an exception from it, caught below.
       while(!socketChannel.finishConnect()) {}
       
       socket = socketChannel.socket();
       client = socketChannel.socket();
      
       setModule(0);
   }
   catch (ClosedChannelException ex) {
      connect_status = 0;
     println("Connection failed");
     error_code=101;
   }catch (UnresolvedAddressException ex) {
     println("unable to resolve address="+HostName);
     connect_status=0;
     error_code=101;
   }
   catch (NoRouteToHostException ex) {
       println("No Route to "+HostName);
       connect_status = 0;
       error_code=101;
   } catch (SocketTimeoutException e) {
	   println("Timed out="+HostName);
       connect_status = 0;
       error_code=101;
	} catch (ConnectException ex) {
    	   println("Connection failed");
       connect_status = 0;
       error_code=101;
   }
   catch (IOException ex) {
    
       Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
       println("Connection failed");
       connect_status = 0;
       error_code=101;
   }
   if(connect_status == 1) {

   	try {
   		 socket = socketChannel.socket();
   		socket.setTcpNoDelay(true);		
   	    socket.setSoTimeout(10000);
   	    socket.setKeepAlive(true);             //Set the SO_KEEPALIVE option
   	    socket.setPerformancePreferences(3, 1, 3);
   	    socket.setReceiveBufferSize( (MTU * 2) );
   	    socket.setSendBufferSize( (MTU * 2) );    
		 int IPTOS_LOWDELAY = 0x10;
		 socket.setTrafficClass(IPTOS_LOWDELAY);
                 socket.setKeepAlive(true);
   	   
   	      
   	} catch (SocketException ex) {
   		 Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
   	}
	}
   
   
	println("connect_status=" + connect_status + " HostName="+HostName+"port="+portnum);

   // A 101 left by the module request while the channel is still marked connected is reported as
   // 102, the code callers treat as a fresh reconnection needing the module and context sent
   // again.
   if(error_code==101 && connect_status==1) {
	error_code=102;
   }

}


    /**
     * Opens a separate non-blocking channel held in locals, so the primary socketChannel and
     * static clientAddr are not touched, doubles the operating system's default buffer sizes and
     * sends the module request on it. Returns null when connecting or setup throws; otherwise the
     * channel is connected, since finishConnect returned true.
     */
    public SocketChannel TcpConnectImgServer(String HostName, int portnum){
	
		SocketChannel 	socketChannel = null;
		
	    try { 
		       socketChannel = SocketChannel.open();
				socketChannel.configureBlocking(false);
		    
		    InetSocketAddress clientAddr = new InetSocketAddress(HostName,portnum);
		   
		    socketChannel.connect(clientAddr);
		    
		    while(!socketChannel.finishConnect()) {}
		    
		    Socket  socket = socketChannel.socket();
		   socket.setTcpNoDelay(true);		
			   
			   socket.setReceiveBufferSize( socket.getReceiveBufferSize() * 2 );
			   socket.setSendBufferSize( socket.getSendBufferSize() * 2 );    
		
			 int IPTOS_LOWDELAY = 0x10;
			 socket.setTrafficClass(IPTOS_LOWDELAY);
			   socket.setKeepAlive(true);
            
            setModuleImg(socketChannel);
             }
        	
       	catch (ClosedChannelException ex) {
           println("ClosedChannelException");
          
          return null;
        }
        catch (ConnectException ex) {
         return null;
        }
        catch (IOException ex) {
         
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        } catch (UnresolvedAddressException ex) {
        
			return null;
            }
        
        println("Img HostName="+HostName+" port="+portnum+"  socketChannel="+socketChannel);
        return socketChannel;
    
    }
    
    /**
     * Resets the upgrade, payment and invalid-operation flags and their messages, then returns
     * true.
     */
    public boolean check_startup_credentials(int type) {
        upgradeBox = false;
        paymentBox = false;
        invalidOpBox = false;
        UpgradeErrorString = "";
        paymentErrorString = "";
        tlvErrorString = "";

        return true;
    }

    /**
     * Copies the file byte for byte in 1024-byte chunks, replacing any existing destination.
     * Returns false when the source cannot be opened or a read or write fails; the
     * try-with-resources block closes both streams on every path.
     */
    public boolean copyImgFile(String strSourceFile, String strDestinationFile) {
        boolean ret = true;
        try (FileInputStream fin = new FileInputStream(strSourceFile);
            FileOutputStream fout = new FileOutputStream(strDestinationFile)) {
            byte[] b = new byte[1024];
            int noOfBytes = 0;

            println("Copying file using streams");

            // read bytes from source file and write to destination file
            while ((noOfBytes = fin.read(b)) != -1) {
                fout.write(b, 0, noOfBytes);
            }

            println("File copied!");

            fin.close();
            fout.close();
        } catch (FileNotFoundException fnf) {
            ret = false;
            println("Specified file not found :" + fnf);
        } catch (IOException ioe) {
            ret = false;
            println("Error while copying file :" + ioe);
        }
        return ret;
    }

    /**
     * Same chunked copy as copyImgFile, with the same false result on a missing source or I/O
     * failure.
     */
    public boolean copyFile(String strSourceFile, String strDestinationFile) {
        boolean ret = true;

        try (FileInputStream fin = new FileInputStream(strSourceFile);
            FileOutputStream fout = new FileOutputStream(strDestinationFile)) {
            byte[] b = new byte[1024];
            int noOfBytes = 0;

            println("Copying file using streams");

            // read bytes from source file and write to destination file
            while ((noOfBytes = fin.read(b)) != -1) {
                fout.write(b, 0, noOfBytes);
            }

            println("File copied!");

            fin.close();
            fout.close();
        } catch (FileNotFoundException fnf) {
            ret = false;
            println("Specified file not found :" + fnf);
        } catch (IOException ioe) {
            ret = false;
            println("Error while copying file :" + ioe);
        }
        return ret;
    }

    /**
     * Closes the primary channel and marks the connection lost with error_code 101, which the
     * retry loop in performFulloperation answers by reconnecting. While async_on or
     * dont_disconnect is set it returns with no change, so connect_status keeps its value.
     */
    public void disconnect_connection() {
        try {
            if (async_on || dont_disconnect) {
                println("Avoiding disconnect async_on= " + async_on + " dont_disconnect=" +dont_disconnect);
                return;
            }
            connect_status = 0;
            println("shutting down connection ");
            if (socketChannel != null) {
                socketChannel.close();
            }
            connect_status = 0;
            error_code = 101;

        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);

        }
    }

    static long getEpochOfMidNight(long epoch) {
        long midnight = 0;
        return midnight;
    }

    /**
     * Builds a string of length digits drawn from 1 to 9, so 0 never appears; a length of zero or
     * less gives an empty string.
     */
    public static String getRandomNum(int length) {

        String characters = "123456789";
        StringBuilder result = new StringBuilder();
        while (length > 0) {
            Random rand = new Random();
            result.append(characters.charAt(rand.nextInt(characters.length())));
            length--;
        }
        return result.toString();
    }

    /**
     * Builds length lowercase letters; the alphabet is listed twice, which keeps every letter
     * equally likely.
     */
    public static String getRandomString(int length) {

        String characters = "abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz";
        StringBuilder result = new StringBuilder();
        while (length > 0) {
            Random rand = new Random();
            result.append(characters.charAt(rand.nextInt(characters.length())));
            length--;
        }
        return result.toString();
    }

    static Date epochToDate(long epoch) {

        return new Date(epoch);
    }

    static long dateToEpoch(Date date) {
       
        return date.getTime();
    }
    /**
     * Waits up to timeInMili milliseconds for the primary channel to become readable on a fresh
     * static selector, then closes that selector. Returns true only when the key is valid and
     * readable; a peer that has closed its end also reads as readable, since end of stream counts
     * as read readiness in NIO. A registration failure on a closed channel gives false.
     */
    public boolean checkIfConnected(int timeInMili) {
        int ready = 0;
        boolean ret = true;
        try {
            if (selector != null) {
                selector.close();
            }
            selector = Selector.open();
            regSock = socketChannel.register(selector, SelectionKey.OP_READ);
        } catch (ClosedChannelException ex) {
            ret = false;
            println("ClosedChannelException");
        } catch (IOException ex) {
            ret = false;
            println("IOException");
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);

        }
        try {
		ready = selector.select(timeInMili);
	} catch (ClosedChannelException ex) {
		ret = false;
		Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
	} catch (IOException ex) {
		ret = false;
		Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
	}
        if(!regSock.isValid()) {
		ret = false;
        } else if (!regSock.isReadable()) {
		ret = false;
	}
        closeChannel();
	return  ret;
    }

    /**
     * Like checkIfConnected, but a select that reports zero ready keys within timeInMili gives
     * false at once, and a closed channel also sets connect_status to 0.
     */
    public boolean checkIfData(int timeInMili) {
        int ready = 0;
        try {
          if( selector != null)  selector.close();
          selector = Selector.open();
            regSock = socketChannel.register(selector, SelectionKey.OP_READ);
        } catch (ClosedChannelException ex) {
            connect_status = 0;
            println("ClosedChannelException");
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);

        }
        try {
            ready = selector.select(timeInMili);
        } catch (ClosedChannelException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        if(ready == 0) {
           closeChannel();
           return false;
             
        }

        boolean ret=false;
        if(regSock.isValid() && regSock.isReadable()) {
           ret=true;
        }
        closeChannel();
        return ret;
    }

  /**
   * Reads exactly bytes bytes from the primary channel and returns them in a buffer whose array
   * starts at index 0, or null on failure; bytes must lie between 1 and maxprealloc. Unless
   * optimise_allocation is set, a new array of 2 × bytes + 100 is made, so an 8-byte header read
   * gets 116 bytes. Each pass opens a fresh selector, waits for data and reads what is there,
   * stopping once the running total equals bytes; end of stream or a channel error disconnects and
   * sets error_code 101.
   */
  public ByteBuffer readBlock(int bytes) {
	
    byte arr[]=null;
    int bytesRead = 0;
    int ready = 0; 
    
    totRead = 0; 
    // Without optimise_allocation a new array is allocated on every call, so a slice returned by
    // an earlier call is not overwritten by this read.
    if(optimise_allocation==false) dsts=null;
    if (bytes <= 0 || bytes > maxprealloc) {
          return null;
      }
    if(dsts == null) {
        System.out.println("Allocated -->"+bytes);
        arr=new byte[(bytes*2)+100];
    
        dsts =ByteBuffer.wrap(arr);    
    }
     
    if( dsts == null ) return null;
    dsts.clear();    
    // The limit confines the slice to exactly bytes, so a read cannot fill past the requested
    // block, while slice.array() still returns the whole backing array from offset 0.
    dsts.limit(bytes);
    slice = dsts.slice();
    slice.clear();
   if(socketChannel == null) {
   	  disconnect_connection();
   	  return null;
   }
    
   if(socketChannel.isConnected() == false) {
     return null;
   }
      
while(true) {	// keep reading until the whole block has arrived
   
    try {
        if( selector != null && selector.isOpen() ) selector.close();
        selector = Selector.open();
       
    } catch (ClosedChannelException ex) {
        println("Channel close Exception ="+ex.getMessage());
        disconnect_connection(); 
        connect_status=0;
        return null;
  } catch (IOException ex) {
        println("IOException 2"+ex.getMessage());
           connect_status=0;
        disconnect_connection();
        return null ;
    }

    
    try{
   	   regSock = socketChannel.register(selector, SelectionKey.OP_READ);
    }
    catch (ClosedChannelException ex) {
         println("Channel close Exception ="+ex.getMessage());
         disconnect_connection(); 
         connect_status=0;
         return null;
    }

    try {

          if( selector.isOpen() == false ) {
                    println("FATAL Selector not opend ");
                    error_code = 101 ;
                    return null;
          
          }
          // select() here has no timeout, so it blocks until the channel is readable; ready is
          // zero only if the selector is woken early.
          ready = selector.select();
          // Clearing the selected set does not reset the key's ready operations, so isReadable
          // below still reports this selection.
          selector.selectedKeys().clear();
   } catch (ClosedSelectorException ex) {
    println("Closed Selector");
           error_code = 101 ;
    return null;
   } catch (IOException ex) {
    println("IO Exception selector ");
    error_code = 101 ;
    return null;
   }


   if (ready == 0 ) {
   println("Timed out");
   closeChannel();
   error_code = 101 ;
   return null;
   } 
   
   boolean readable=false;
   
   
   try {
    if(socketChannel.isConnected()== false ) {
        println ("Channel is not connected returning ");
        closeChannel();
        disconnect_connection();
         error_code = 101 ;
        return null;
    }
   if(!regSock.isValid()) 
        { 
        // An invalid key closes the channel; the registration after it then fails on the closed
        // channel and lands in the IOException branch.
        regSock.channel().close();
        regSock=socketChannel.register(selector, SelectionKey.OP_READ);
        readable=false;         
        } 
        else 
        readable=regSock.isReadable();
    } 
    catch (CancelledKeyException ex) {
       println("Cancelled Key Exception =");
       closeChannel();
       error_code = 101 ;
       return null;
   } catch (IOException ex) {
       closeChannel();
       disconnect_connection();
       Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
   	       error_code = 101 ;
	
       return null;
   }

if (readable == false) {
		closeChannel();
		disconnect_connection();
		return null;
}
    	   
   try {
       bytesRead = socketChannel.read(slice);
   
       totRead+=bytesRead;
   
       // Done once the running total matches the request, so 8 header bytes arriving as 5 and then
       // 3 finish on the second pass.
       if (totRead == bytes) {
           closeChannel();
           break;
       }

       if (bytesRead == -1) {
           closeChannel();
           disconnect_connection();
           error_code = 101 ;
           return null;
       }
       // read has already advanced the position by bytesRead; setting it to totRead keeps the next
       // read appending after everything received so far.
       slice.position(totRead);
   
   } catch (IOException ex) {
       println("FIN detected");
       disconnect_connection();
       error_code = 101 ;
       return null;
   }
   
   

// The per-pass selector is closed here, which cancels the key so the channel can register with the
// next pass's selector.
closeChannel();

}

if( selector != null ) if(selector.isOpen()) {try {selector.close();} catch (IOException ex) {Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex); } }

// Rewound so callers read from the first byte; callers use slice.array(), which starts at the same
// byte because the slice was taken at position 0.
slice.rewind(); 
try {
	selector.close();
} catch (IOException ex) {
	Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
}

   return slice ;  
 
} 

    /**
     * Reads exactly bytes bytes from the given channel into a slice of dsts, using a local
     * selector so the shared static selector and fields stay untouched. dsts must have room for
     * bytes, since limit(bytes) fails otherwise. Returns null on a closed channel, invalid key or
     * end of stream; failures while opening the selector or registering, and an invalid key, also
     * close the channel.
     */
    public ByteBuffer readBlockImg(int bytes, SocketChannel socketChannel, ByteBuffer dsts) {
        Selector selector = null;
        int bytesRead = 0;
        int ready = 0;
        SelectionKey regSock = null;
        int totRead = 0;
        ByteBuffer slice = null;
        dsts.limit(bytes);
        slice = dsts.slice();
        slice.clear();
        if (socketChannel == null) {
            return null;
        }
        if (!socketChannel.isConnected()) {
            return null;
        }
        while (true) {
            try {
                // These three steps leave a newly opened selector for each pass, closing the one
                // used in the previous pass.
                if (selector == null) {
                    selector = Selector.open();
                }
                if (selector != null && selector.isOpen()) {
                    selector.close();
                }
                if (selector != null && !selector.isOpen()) {
                    selector = Selector.open();
                }
            } catch (ClosedChannelException ex) {
                println("Channel close Exception =" + ex.getMessage());
                closeNewChannel(socketChannel);
                return null;
            } catch (IOException ex) {
                println("IOException 1" + ex.getMessage());
                ex.printStackTrace();
                closeNewChannel(socketChannel);
                return null;
            }
            try {
                regSock = socketChannel.register(selector, SelectionKey.OP_READ);
            } catch (ClosedChannelException ex) {
                println("Channel close Exception =" + ex.getMessage());
                closeNewChannel(socketChannel);
                return null;
            }
            try {
                if (!selector.isOpen()) {
                    println("FATAL Selector not opend ");
                    return null;
                }
                ready = selector.select();
                selector.selectedKeys().clear();
            } catch (ClosedSelectorException ex) {
                println("Closed Selector");
                return null;
            } catch (IOException ex) {
                println("IO Exception selector ");
                return null;
            }
            if (ready == 0) {
                println("Timed out");
                return null;
            }
            boolean readable = false;
            try {
                if (!socketChannel.isConnected()) {
                    println("Channel is not connected returning ");
                    return null;
                }
                if (regSock.isValid()) {
                    readable = regSock.isReadable();
                } else {
                    regSock.channel().close();
                    readable = false;
                }
            } catch (CancelledKeyException e) {
            } catch (IOException ex) {
                return null;
            }
            if (!readable) {
                return null;
            }
            try {
                bytesRead = socketChannel.read(slice);
                totRead += bytesRead;
                if (totRead == bytes) {
                    break;
                }
                // A partial read goes round for another pass; -1 means the peer closed before the
                // block was complete, which gives null.
                if (bytesRead != -1) {
                    slice.position(totRead);
                    continue;
                }
                return null;
            } catch (IOException ex) {
                println("FIN detected");
                return null;
            }
        }
        slice.rewind();
        try {
            if (selector != null && selector.isOpen()) {
                selector.close();
            }
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        return slice;
    }
   
  /**
   * Closes only the shared static selector, cancelling any key registered with it; the socket
   * channels stay open.
   */
  static void closeChannel() {
      
      try {
          if (selector != null) 
              selector.close();
          
      } catch (IOException ex) {
          Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
      }
      
  }
  
  //Async
ByteBuffer readAsync(int bytes) {
   int bytesRead = 0;
   int ready = 0; 
   
   totRead = 0; 

   dsts.limit(bytes);
   slice=dsts.slice();

   slice.clear();
   while(true) {    // keep reading until the whole block has arrived
try {
	// Assumes the static selector already exists; it is closed and a fresh one opened for each
	// pass.
	selector.close();
	selector = Selector.open();
       regSock = socketChannel.register(selector, SelectionKey.OP_READ);
   } catch (ClosedChannelException ex) {
       Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
          connect_status=0;
     return null;
   } catch (IOException ex) {
       Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
    
	   return null;
   }
   
   
   try {
       ready = selector.select(5*1000);
   } catch (IOException ex) {
       Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
     return null;
   }

   if (ready==0 ) {
   println("Timed out");
   closeChannel();
   return null;
   }
   
   if(regSock.isReadable()) {
   try {
      
           bytesRead = socketChannel.read(slice);
       if (bytesRead == -1) {
           closeChannel();
           disconnect_connection();
           error_code = 101 ;
           return null;
       }
       totRead+=bytesRead;
       
       if (totRead == bytes) {
           closeChannel();
           break;
       }
       slice.position(totRead);
   } catch (IOException ex) {
       Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
    
	   return null;
   }
   
   
                    }
closeChannel();
    
   }
   slice.rewind(); 
   return slice ;   
   
} 

/**
 * Reads one reply with a 5-second limit on the header: the 8-byte header through readAsync, then a
 * body of rcv_len − 8 bytes through readBlock, so a length field of 20 means a 12-byte body.
 * rcv_buff becomes an empty string once a header arrives and the UTF-8 body on success.
 */
boolean rcvFullTlvAsync() {
    byte[] b;
   
    ByteBuffer tlvHdr=readAsync(8);
    if (tlvHdr == null) 
        return false;
    else
        rcv_buff="";
    
    b=tlvHdr.array();
    
    rcv_type=getInt(0,b);
    rcv_len=getInt(4,b);
    
    ByteBuffer dataBuff;
    

    int bytestoRead=rcv_len-8;
    
    dataBuff=readBlock(bytestoRead);
    if (dataBuff == null) 
        return false;
    
    rcv_buff=new String(dataBuff.array(), 0, bytestoRead, charset);
    tlvHdr=null;
    return true;
}

protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();

// reads a little-endian int
public static int getInt(int index, byte[] bytes) 
{
    // Bytes 14 00 00 00 at index give 20 and 00 01 00 00 give 256; masking each byte with 0xFF
    // stops sign extension, so FF 00 00 00 gives 255 rather than −1.
    return (bytes[index+3]&0xFF)<<24|(bytes[index+2]&0xFF)<<16|(bytes[index+1]&0xFF)<<8|bytes[index]&0xFF;
}

/**
 * Turns each byte into two upper-case hex digits, high nibble first, so 0x0A, 0xFF becomes 0AFF;
 * the & 0xFF lets negative bytes index the table correctly.
 */
public static String bytesToHex(byte[] bytes) {
    char[] hexChars = new char[bytes.length * 2];
    for ( int j = 0; j < bytes.length; j++ ) {
        int v = bytes[j] & 0xFF;
        hexChars[j * 2] = hexArray[v >>>  4];
        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
    }
    return new String(hexChars);
}

  /**
   * Reads one reply from the given channel and returns its body as UTF-8 text, or null. The header
   * goes into a 16-byte buffer; a type outside 0 to 1000 or a body length outside 1 to 2048 closes
   * the channel, so a length field of 40 is accepted as a 32-byte body while 8, an empty body, is
   * refused.
   */
  public String rcvFullTlvImg(int context, SocketChannel socketChannel) 
  {
          String rcv_buff=null;
          int rcv_type = 0;
           ByteBuffer tlvHdr;
           tlvHdr=ByteBuffer.allocate(16);
           tlvHdr.clear();
           tlvHdr=readBlockImg(8, socketChannel,tlvHdr);
           if (tlvHdr == null) {
              println("FATAL:couldnt get header");
              disconnect_connection();
              return null;
           }
           
           byte[] b=tlvHdr.array();
           rcv_type=getInt(0,b);
           int rcv_len=getInt(4,b);
           int bytestoRead=rcv_len-8;

           println("rcv_type="+rcv_type+" bytestoRead="+bytestoRead+" context="+context);
           
           ByteBuffer dataBuff=null;
           
           tlvHdr=null;
           if(rcv_type < 0 || rcv_type > 1000 || bytestoRead <= 0 || bytestoRead > 2048 ) {
               println("Bad header closing the connection");
               closeNewChannel(socketChannel);
               return null;  
           }
           
           dataBuff=ByteBuffer.allocate(bytestoRead);
           dataBuff.clear();
           dataBuff.rewind();

           dataBuff=readBlockImg(bytestoRead,socketChannel,dataBuff);
          
           if (dataBuff == null)
           {
               println("FATAL:bytestoRead="+bytestoRead+" returned dataBuff="+dataBuff);
               return null;
           }
           rcv_buff=new String(dataBuff.array(), 0, bytestoRead, charset);
          dataBuff=null;
          tlvHdr=null;
          freememory();
          return rcv_buff;
  }
  
    /**
     * Reads one reply from the primary channel into rcv_buff, setting rcv_type and rcv_len from
     * the header; a length field of 30 asks readBlock for a 22-byte body. The whole backing array
     * is decoded with the platform default charset, cut to bytestoRead characters and trimmed. An
     * ErrorCode reply goes to handleerror, which sets error_code, and gives false with the error
     * text left in rcv_buff; an OutOfMemoryError while decoding sets error_code 110.
     */
    public boolean rcvFullTlv(int context) {

          rcv_buff=null;
          rcv_type = 0;
          ByteBuffer tlvHdr;
          tlvHdr=readBlock(8);
         
          if (tlvHdr == null) 
              return false;
      
          byte[] b=tlvHdr.array();
          
          rcv_type=getInt(0,b);
          rcv_len=getInt(4,b);
          
          
          int bytestoRead=rcv_len-8;
          
          ByteBuffer dataBuff;
          dataBuff=readBlock(bytestoRead);
          if (dataBuff == null) 
              return false;
          try {
              
              byte[] array = dataBuff.array();
              System.out.println(">><<rcv_len="+rcv_len+" bytestoRead="+bytestoRead+" L="+array.length);
              if( array == null || array.length < bytestoRead )  {
            	  
            	  return false;
            	  
              }
          String str=new String(array);
          
          if(str == null || str.isEmpty() ) {
        	 
        	  return false;
          }

          rcv_buff=str.substring(0, bytestoRead);
          rcv_buff=rcv_buff.trim();
          } catch (OutOfMemoryError e) {
        	  freememory();
        	  error_code = 110;
        	  return false;
          }
              
      
           if(replayvalidate()) {
               String s = handleerror();
               println("Error code---->" + s);
               return false;
           }
          
          tlvHdr = null;
           dataBuff.clear();
           dataBuff = null;
          return true;
          
 }
         
     
     /**
      * The header length must be the encoded byte count, not the character count: é is one
      * character but two UTF-8 bytes, which is why writeTLV sizes the header from
      * body.remaining().
      */
     public static ByteBuffer str_to_bb(String msg, Charset charset){
         return ByteBuffer.wrap(msg.getBytes(charset));
     }
     
     /**
      * Sends one frame on the primary channel: the header built by MakeTLV from the UTF-8 byte
      * length of data, then the body. Returns false without sending when the channel is missing or
      * unconnected; an I/O failure marks the connection lost, closes the static selector and calls
      * disconnect_connection.
      */
     public boolean writeTLV(String data, int type)  {
         try {
        	 if( socketChannel == null ) {
        		 disconnect_connection();
        		 return false;
        	 }
            if( socketChannel.isConnected() == false ) {
                println("writeTLV Connection seems to be closed ");
                connect_status=0;
                closeChannel();	
                disconnect_connection();
                return false;
            
            }
            ByteBuffer body = str_to_bb(data,charset);
        	 MakeTLV(type, body.remaining());
            socketChannel.write(sendMessage);
            socketChannel.write(body);
            println("writeTLV Sucess ");
            return true;
        } catch (IOError ex) {
        	connect_status = 0;
        	closeChannel();
        	disconnect_connection();
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }  catch (EOFException ex) {
        	connect_status=0;
        	closeChannel();
        	disconnect_connection();
           Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
           return false;
        }catch (IOException ex) {
       	 	connect_status=0;
            closeChannel();
            disconnect_connection();
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            return false;
        }
     }
    
     /**
      * Sends one frame on the given channel, header first then UTF-8 body; failures return false
      * without touching connect_status, error_code or the channel.
      */
     public boolean writeTLVImg(String data, int type, SocketChannel socketChannel)  {
         try {
			if( socketChannel == null ) {
			     return false;
			}
           if( socketChannel.isConnected() == false ) {
               println("writeTLV Connection seems to be closed ");
               return false;
           
           }
            ByteBuffer body = str_to_bb(data,charset);
            socketChannel.write(MakeTLVImg(type, body.remaining()));
            socketChannel.write(body);
            println("writeTLV Sucess ");
            return true;
        } catch (ClosedChannelException ex) {
             return false;
        }catch (IOException ex) {
               return false;
        }
     }
    
     /**
      * Stores the read timeout in milliseconds for setTimeOut, which applies it to client; being
      * static it covers every instance, and 0 means wait without limit.
      */
     public int setTimeout(int timeout) {
        JalveTro.timeout = timeout;
        return 0;
    }

    public int setTimeOut() throws UnknownHostException, IOException {
        client.setSoTimeout(timeout);
        return 0;
    }

    /**
     * Derives error_code from the current rcv_buff: an ErrorCode#n reply sets n through
     * handleerror, and any other reply sets 0.
     */
    public int getErrorCode() {

        boolean b = replayvalidate();

        if (true == b) {
           handleerror();
        } else {
            error_code = 0;
        }
       println("error_code=:" + error_code);
        return error_code;

    }

    /**
     * Sends comp=1&enc=0 as a type-0 request while compression is still marked off, then marks it
     * on; the method returns false whatever the outcome.
     */
    public boolean EnableCompression() throws IOException {

        String tlv = "comp=1&enc=0";
        compression = 0;
        performFulloperation(0, tlv.length(), tlv);
        compression = 1;

        return false;
    }
    
     public void AppLock() {
    }
        /**
         * Blocks until applock is free and counts the acquisition; the matching AppUnLockNew must
         * come from the same thread, since ReentrantLock throws IllegalMonitorStateException when
         * a thread that does not hold it unlocks.
         */
        public void AppLockNew() {
                println("AppLockNew applock="+applock);
                applock.lock();
                lock_cnt++;
        }
	public void AppUnLock() {
    }
	public void AppUnLockNew() {
                println("AppUnLockNew applock="+applock);
		applock.unlock();
                unlock_cnt++;
    }

    /**
     * Sends one request with reconnection and retry around performFulloperationOne. It first
     * honours the offline flags, then waits up to about 5 seconds, 101 polls of 50 ms, for
     * networkBusyService to clear. A 102 with the channel up, or a 101 with it down, resends the
     * module and saved context and repeats; with maxretry 5 that is at most six passes. Other
     * codes end the loop and the last result is returned.
     */
    public boolean performFulloperation(int type, int lengthOrig, String dataStrOrig) throws IOException {

        boolean ret = false;
        boolean keepgoing = true;
        int maxretry = 5;
        int retry = 0;

        if (pull_offline) {
            pull_offline = false;
            return false;
        }
        if (push_offline) {
            push_offline = false;
            return false;
        }
        if (go_offline) {
            return false;
        }

         Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
        freememory();
        rcv_buff = "";
        rcv_len = 0;
        error_code = 0;
        int max_waits=100;
        int waits=0;
        System.out.println("DBG 1.networkBusyService="+networkBusyService);
        while (networkBusyService) {
            networkBusy=true;
            try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        	waits++;
			System.out.println("networkBusyService="+networkBusyService+" im="+waits);
        	if(waits > max_waits) break;
        }
        // Cleared even when the wait above ran out, so this request proceeds regardless.
        networkBusyService = false;
        do {
        	networkBusy=true;
                 ret = performFulloperationOne(type, lengthOrig, dataStrOrig);
                 networkBusy=false;

            // performFulloperationOne returns right after a reconnect without sending, so this
            // branch is what gets the request resent, once the server has the module and context
            // back.
            if (error_code == 102 && connect_status == 1) {
                keepgoing = true;
                error_code = 0;
                println(" Setting Modules due to Reconnect retry=" + retry);
                boolean orig_comp_mode = skip_comp ;
                println("orig_comp_mode=" + orig_comp_mode);
                setModule(5);
                skip_comp=orig_comp_mode;
                println("Restored to orig_comp_mode=" + orig_comp_mode);
                RestoreContext(5);
                retry++;
            	}
            else if (error_code == 101 && connect_status == 0) {
		keepgoing = true;
                println(" Setting Modules due to Reconnect retry=" + retry);
                boolean orig_comp_mode = skip_comp ;
                println("orig_comp_mode=" + orig_comp_mode);
                setModule(5);
                skip_comp=orig_comp_mode;
                println("Restored to orig_comp_mode=" + orig_comp_mode);
                RestoreContext(5);
                retry++;
            	
                
                }
                else keepgoing = false;
        } while (keepgoing && (retry <= maxretry));
        println("ret="+ret+"..error_code="+error_code+" keepgoing="+keepgoing+" maxretry="+maxretry+" retry="+retry); 
        return ret;
        
    }
    
    
   /**
    * Empties the maps of every parsedobject in listParse and then the list itself, so results of
    * earlier parses can no longer be found through GetObjectByTableName.
    */
   public void clearMem() {
       parsedobject obj=null;
       int cnt=0;
       int i=0; int j=0;
       if(listParse != null ) cnt = listParse.size();
       println("clearing list size:"+cnt);
        for ( i = 0; i <  cnt ; i++) {
            obj = listParse.get(i);
            int mapLen;
            if( obj.mapsVals != null ) mapLen = obj.mapsVals.length;
            else mapLen =0;
            if( obj.da != null ) obj.da.clear();
            if( obj.retmap != null ) obj.retmap.clear();
            for( j=0; j < mapLen ; j++) {
                if( obj.mapsVals[j] != null ) obj.mapsVals[j].clear();
            }
        }
        if(listParse != null )listParse.clear();
        freememory();
        println("clearing done!!!"); 
    }
   
    /**
     * Expands short codes in a reply back to full names with tempMap, the reverse of compressData.
     * The reply splits into ~ segments, & pairs and key#value parts; a key table.pre_col_post has
     * table and col looked up, so with t1 for usertbl and c3 for name, t1.1_c3#bob becomes
     * usertbl.1_name#bob. A code with no entry stays; pairs without exactly one # are left out.
     * Returns the input unchanged when compression is off, tempMap is empty, the column part has
     * over three underscore pieces or a lookup yields an empty name.
     */
    public String uncompressData(String str) {
        if(symbols == null || skip_comp == true ) return str;
        
        if(tempMap == null || tempMap.size() <= 0 ) return str;
        
        String uncompressedTlv = "";
        Object val = null;
        Object TblCompVal = null;
        String powerSeg[]=str.split("~");
        int powerIndex=0;
        int tlvIndex=0;
        String pre="", post="", col="";
        
        for( powerIndex=0;powerIndex<powerSeg.length;powerIndex++) {
             String tlvSeg[]=powerSeg[powerIndex].split("&");
             for( tlvIndex=0;tlvIndex<tlvSeg.length;tlvIndex++) {
                 String keyVal[]=tlvSeg[tlvIndex].split("#");
                 if( keyVal.length != 2 ) continue;
                 
                 String[] ColVal = keyVal[0].split(delim);
                 if( ColVal.length == 1 ) {
                     TblCompVal = tempMap.get(keyVal[0]);
                     if(TblCompVal == null) TblCompVal=keyVal[0];
                     uncompressedTlv+=TblCompVal+"#"+keyVal[1];
                     if(tlvSeg.length > 1) uncompressedTlv+="&";
                     continue;
                  }
                  if( ColVal == null || ColVal.length <= 0) return str;
                  TblCompVal = tempMap.get(ColVal[0]);
                  if(TblCompVal == null) TblCompVal=ColVal[0];
                  
                  String ColVector[]=ColVal[1].split("_"); //"prefix_value_suffix", "prefix_value" or "value"
                  if( ColVector.length == 3 ) {
                      pre = ColVector[0] + "_";
                      col = ColVector[1];
                      post= "_" + ColVector[2];
                  } else if( ColVector.length == 2 ) {
                      pre = ColVector[0] + "_";
                      col = ColVector[1];
                      post = "";
                  } else if( ColVector.length == 1 ) {
                    col = ColVector[0];
                    post = "";
                    pre ="";
                  } else return str;
                  
                  val = tempMap.get(col);
                  if( TblCompVal == null || val == null || val.toString().isEmpty() ) {
                     if( val == null && ColVal[1] != null ) {
                     uncompressedTlv += TblCompVal+"."+ ColVal[1] + "#" + keyVal[1];
                     keyVal =null;
                     if( tlvIndex < tlvSeg.length-1 ) uncompressedTlv +="&";
                     continue;
                     }
                     else 
                        {
                            println("FATAL uncompress failed");
                            println("TblCompVal=="+TblCompVal);
                            println("val==="+val);
                            println("ColVal[==="+ColVal);
                            println("ColVal[1]==="+ColVal[1]);
                            return str;
                        }
                     }
                  
                  uncompressedTlv += TblCompVal+"."+ pre + val + post +"#" + keyVal[1];
                  keyVal =null;
                  if( tlvIndex < tlvSeg.length-1 ) uncompressedTlv +="&";
                  
             }
             
             if(powerIndex < powerSeg.length-1) uncompressedTlv +="~";
             tlvSeg=null;
        }
             
        
        powerSeg=null;
        
        println("compresed="+str+" uncompressed="+uncompressedTlv);
        return uncompressedTlv;
    }
    
   /**
    * Builds tempMap once from symbols by swapping keys and values; later calls return early while
    * tempMap exists, so changes made to symbols afterwards are not picked up. If two names share a
    * code, the one iterated last wins.
    */
   public void initReverseCompressionTable() {
       if(symbols == null || tempMap != null ) return;
       tempMap = new ConcurrentHashMap<String,String>();
       String val = "";
       for (Object key : symbols.keySet()) {
            val = symbols.get(key).toString();
            tempMap.put(val, key.toString());
       }
       
       println("reverseMap len="+tempMap.size()+"tempMap="+tempMap);
   }
    
    /**
     * Shortens table and column names in a request through symbols before it is sent. Pairs
     * containing __o__ and keys without a table prefix pass through as they are. A key such as
     * usertbl.1_user_name splits into pre 1_, col user and post _name, and the table and col are
     * replaced where symbols has them, so with t1 for usertbl and no code for user it becomes
     * t1.1_user_name. A column part with four or more underscore pieces returns the whole input
     * unchanged.
     */
    public String compressData(String str) {
        
        if(symbols == null || skip_comp == true ) return str;
        
        println("COMPRESSION to..."+str);
       
        if(symbols == null) return str;
        println("Doing Compression");
        String compressedTlv = "";
        Object val = null;
        Object TblCompVal = null;
        String powerSeg[]=str.split("~");
        int powerIndex=0;
        int tlvIndex=0;
        String pre="", post="", col="";
        
        compressedTlv = "";
        for( powerIndex=0;powerIndex<powerSeg.length;powerIndex++) {
             String tlvSeg[]=powerSeg[powerIndex].split("&");
             for( tlvIndex=0;tlvIndex<tlvSeg.length;tlvIndex++) {
                 if(tlvSeg[tlvIndex].contains("__o__")) {
                     compressedTlv +=tlvSeg[tlvIndex];
                     continue;
                 }
                 String keyVal[]=tlvSeg[tlvIndex].split("#");
                 
                 String[] ColVal = keyVal[0].split(delim);
                 if( ColVal == null || ColVal.length <= 0) return str;
                 if( ColVal.length == 1 ) {	// no table prefix: sent as it is
                     compressedTlv += tlvSeg[tlvIndex];
                     if( tlvIndex < tlvSeg.length-1 ) compressedTlv +="&";
                     continue;
                 }
                 TblCompVal = symbols.get(ColVal[0]);
                 if(TblCompVal == null) TblCompVal=ColVal[0];
                 String ColVector[]=ColVal[1].split("_"); //"prefix_value_suffix", "prefix_value" or "value"
                  if( ColVector.length == 3 ) {
                      pre = ColVector[0] + "_";
                      col = ColVector[1];
                      post= "_" + ColVector[2];
                  } else if( ColVector.length == 2 ) {
                      pre = ColVector[0] + "_";
                      col = ColVector[1];
                      post = "";
                  } else if( ColVector.length == 1 ) {
                    col = ColVector[0];
                    post = "";
                    pre ="";
                  } else return str;
                  
                  val = symbols.get(col);
                  if( val == null ) val = col;
                  if( TblCompVal == null || val == null || val.toString().isEmpty() ) return str;
                  compressedTlv += TblCompVal+"."+ pre + val + post +"#" + keyVal[1];
                  keyVal =null;
                  if( tlvIndex < tlvSeg.length-1 ) compressedTlv +="&";
                  
             }
             
             if(powerIndex < powerSeg.length-1) compressedTlv +="~";
             tlvSeg=null;
        }
             
        
        powerSeg=null;
        
        println("Compressed TLV:"+compressedTlv);
        return compressedTlv;
    }
    
    /**
     * Sends one request on the given channel and returns the reply text, or null when the write
     * fails, in which case the channel is closed. clearMem runs first, so parse results held in
     * listParse from earlier requests are discarded even when this exchange fails.
     */
    public String performFulloperationOneImg(int type, int length, String dataStr,SocketChannel socketChannel) throws IOException {
   
        context=type; 
        clearMem();
        boolean ret = writeTLVImg(dataStr,type,socketChannel);
        
           if (false == ret) {
            println("retuning null");
               if (socketChannel != null) closeNewChannel(socketChannel);	// the new channel, not the main one
               return null;

           }
           String rcvbuff=rcvFullTlvImg(1, socketChannel);
           println("performFulloperationOneImg  rcvbuff===>"+rcvbuff);
           return rcvbuff;
           
    }
    
    /**
     * Runs a single exchange on the primary channel. When the connection is down it reconnects and
     * returns true with error_code 102 without sending, leaving the resend to the caller.
     * Otherwise, under applock, it compresses the request when a symbol table is loaded, writes
     * it, reads and expands the reply and parses it according to tgVer, releasing the lock on
     * every return path. Returns false in offline mode, on a failed connect, write or read, or on
     * an ErrorCode reply.
     */
    public boolean performFulloperationOne(int type, int lengthOrig, String dataStrOrig) throws IOException {
    boolean ret = true;
    String dataStr = null;
    int length=0;
   
    context=type;
    this.error_code=0;
    
    // The passed length is replaced by the byte count of the text in the platform default charset;
    // the header itself is built later from the UTF-8 length in writeTLV.
    lengthOrig=dataStrOrig.getBytes().length;
 
    if( isOffLineMode ) return false;

     if (connect_status == 0) {
        connect();
        this.error_code = 102; // just reconnected
    }

    if (connect_status == 0) {
        this.error_code = 101;
        println("this.error_code" + this.error_code);
        return false;
   	}
   	
   	if (connect_status == 1 && this.error_code == 102) { // just reconnected
        return true;
    
   	}    
	 
    this.error_code=0;
    AppLockNew();
       
    boolean retVal = true;
    if( symbols != null && skip_comp == false) {
           dataStr = compressData(dataStrOrig);
           length=dataStr.length();
    } else {
         dataStr=  dataStrOrig;
         length=lengthOrig;
    }
    sentTlvStr = dataStrOrig;
    
    this.iSNetWorkFetch = true;
    ret = writeTLV(dataStr,type);
       
    if (false == ret) {
    	 AppUnLockNew();
    	   return false;
   }
  
    boolean rcvSt = false;
    	   
  try {
	  // An OutOfMemoryError while reading a large reply is caught so the lock is released and
	  // error_code 110 reported.
	  rcvSt = rcvFullTlv(1);
  } catch (OutOfMemoryError e) {
	  freememory();
	  error_code = 110;
	  AppUnLockNew();
	  return false;
    }
        if( rcvSt == false ) {
       	 	AppUnLockNew();
        	return false;
        }
           
           if(symbols != null && skip_comp == false) {
                rcv_buff=uncompressData(rcv_buff);
           }
           // skip_comp covers one request only; it is reset here even when the caller had set it.
           skip_comp=false;
        if(replayvalidate()) {
                 handleerror();
                 retVal = false;
       } else if (skip_parsing == false && rcv_buff != null && rcv_buff.isEmpty() == false) {
        
        rec_req = get_total_records(rcv_buff);
         System.out.println("this.rec_req="+rec_req);
         // parseMap is static and cleared for each parsed reply, so tgVer 1 results from a
         // previous request are gone after this point.
         if(parseMap != null ) parseMap.clear();
        
         System.out.println("tgVer="+tgVer);
         if(tgVer == 1) {
          parseRcvBuffV2();
         } else if(tgVer == 0) {
         parsedobject parse = new parsedobject(rec_req);
         
         parseObj = parse;
         String replies[] = splitMultipleRecords(rcv_buff);
         int total_recs = replies.length;
        int i = 0;
        for (i = 0; i < total_recs; i++) {
            parse = createObj(this.rec_req);
            parseStrTbl(rcv_buff, parse);

        }
         retVal = true;
        }
     }
    
       skip_parsing = false;
        AppUnLockNew();
        return retVal;
    }
    
    void invokeFun() {

    }
    
    public void createWorkQueue() {
      
    }

    
    /**
     * Parses the current rcv_buff the tgVer 0 way without any network traffic, giving false for an
     * ErrorCode reply; the new objects are appended to listParse without clearing it first.
     */
    public boolean parseRcvBuff() throws UnsupportedEncodingException {
        boolean retVal = true;
        if(replayvalidate()) {
                 String s = handleerror();
                println("Error code---->"+s);
                retVal = false;
        }else {
        rec_req = get_total_records(rcv_buff);
        
        parsedobject parse = new parsedobject(rec_req);
        
        parseObj = parse;
        String replies[] = splitMultipleRecords(rcv_buff);
        int total_recs = replies.length;
        int i = 0;
        for (i = 0; i < total_recs; i++) {
            
            parse = createObj(rec_req);
            parseStrTbl(rcv_buff, parse);
        }
        }
        return retVal;
    }
    public boolean fakeOfflineAsync() {
        
        return true;
    }
   
     
    public boolean processAsync()  {
      
        return true;
    }
    /**
     * Returns an 8-byte little-endian header holding type and length + 8, the whole frame size:
     * type 1 with a 12-byte body gives 01 00 00 00 14 00 00 00. flip leaves it ready to write;
     * sendMessage is cleared as a side effect.
     */
    public ByteBuffer  MakeTLVImg(int type, int length) throws IOException {
    ByteBuffer pack = ByteBuffer.allocate(8);
    sendMessage=null;
    pack.order(ByteOrder.LITTLE_ENDIAN);
    pack.putInt(type);
    pack.putInt(length+8);
    pack.flip();
    
    return pack; 
    }
    /**
     * Builds the same header as MakeTLVImg but keeps it in sendMessage, which writeTLV, sendTL and
     * sendTLV then send; returns true.
     */
    public boolean  MakeTLV(int type, int length) throws IOException {
    	ByteBuffer pack = ByteBuffer.allocate(8);
    	sendMessage=null;
    	pack.order(ByteOrder.LITTLE_ENDIAN);
    	pack.putInt(type);
    	pack.putInt(length+8);
    	pack.flip();
    	sendMessage=pack;
        return true; 
    }
    
    /**
     * Writes all of chunk through the output stream of the client socket.
     */
    public boolean sendChunk(byte[] chunk, int chunkLen) throws IOException {
        
        DataOutputStream outToServer = new DataOutputStream(client.getOutputStream());
        outToServer.write(chunk);
        return true;
    }
    
    /**
     * Writes the given buffer once to the given channel; false when the write throws, with the
     * channel left open.
     */
    public boolean sendTLImg(SocketChannel socketChannel,ByteBuffer sendMessage){
            boolean ret = true;
        try {
            socketChannel.write(sendMessage);
 
        } catch (ClosedChannelException ex) {
   
            ret=false;
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
           
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
       ret=false;
        }
        return ret;
   }
    
    /**
     * Sends the header prepared by MakeTLV on the primary channel without a body; a failure
     * disconnects and sets error_code 101. save_image and sendImage use it before raw image bytes
     * flow.
     */
    public boolean sendTL()  {
    	   boolean ret=true;
        try {
           socketChannel.write(sendMessage);
        } catch (ClosedChannelException ex) {
        	connect_status=0;
        	error_code=101;
            disconnect_connection();
            ret=false;
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
           
        } catch (IOException ex) {
         disconnect_connection();
         error_code=101;
          ret=false;
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        return ret;
        
    }
    
    /**
     * Size in bytes of a regular file, or −1 when the path is missing or not a regular file; an
     * empty file gives 0, which the image senders also treat as missing.
     */
    long getImageLen(String imagePath) {
        
        File file = new File(imagePath );
        if ( file.exists() && file.isFile() )
        {
         return file.length();
        }
        else
        {
         println("File doesn't exist");
        }
      return -1;
    }
    
    /**
     * Waits without a timeout on the static selector until the primary channel is writable, then
     * makes one write and returns the number of bytes written, or 0 when the key is not writable
     * or the write fails. A failed write or a cancelled key disconnects.
     */
    int WriteRaw(ByteBuffer b){
        int ret = 0;
        try {
            if( !selector.isOpen() )  selector = Selector.open();
         if(selector.isOpen()) {
            regSock = socketChannel.register(selector, SelectionKey.OP_WRITE);
         }else {
         
            selector = Selector.open();
            regSock = socketChannel.register(selector, SelectionKey.OP_WRITE);
         
         }
        } catch (ClosedChannelException ex) {
       	 connect_status=0;
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        
        try {
        	  if( !selector.isOpen() ) 
        	  	selector = Selector.open();
            selector.select();
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
 
        
        if(socketChannel == null) {
              	  disconnect_connection();
              	  return 0;
           }
            
          try {
           if(regSock.isValid() && regSock.isWritable() && socketChannel.isConnected() == true  ) {
            try {
                    ret = socketChannel.write(b);
            
            } catch (IOException ex) {
            	  disconnect_connection();
                Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
            }
        } else {
            println("not writable");
           
        }
        if( selector.isOpen() ) { try { selector.close();  } catch (IOException ex) { Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex); } }
        } catch (CancelledKeyException ex) {
            disconnect_connection();
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
      return ret;
    }
 
    /**
     * Closes the given channel, logging a failure instead of throwing.
     */
    void closeNewChannel(SocketChannel sock){
        try {
            sock.close();
            
        } catch (IOException ex) {
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    /**
     * Same single write as WriteRaw but on the given channel with a local selector; returns −1 and
     * closes the channel when it is not connected or cannot be registered.
     */
    int WriteRawNewChannel(ByteBuffer b,SocketChannel socketChannel){
        int ret = 0;
        Selector selector = null;
        SelectionKey regSock = null;

        if(!socketChannel.isConnected()) {
            closeNewChannel(socketChannel);
            return -1;
        }

        try {
            if(selector == null) selector = Selector.open();

            if(selector.isOpen()) selector.close();
            selector = Selector.open();
            regSock = socketChannel.register(selector, SelectionKey.OP_WRITE);
            selector.select();
        } catch (ClosedChannelException ex) {
            closeNewChannel(socketChannel);
            println("closed channel");
            return -1;
        } catch (IOException ex) {
            closeNewChannel(socketChannel);
            println("IO exception");
            return -1;
        }
        
        if (regSock.isWritable()) {
        try {
        ret = socketChannel.write(b);
        
        } catch (IOException ex) {
             disconnect_connection();
            Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
        }
        } else { println("not writable"); }
        
        try { if(selector.isOpen()) selector.close();  } catch (IOException ex) { Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex); }
        return ret;
    }
    
    /**
     * Uploads a file on the given channel: a header whose body length is the file size, then the
     * bytes in blocks of up to 1300 with a 100 ms pause after each, then one reply whose ErrorCode
     * value is returned. A 3000-byte file goes as 1300, 1300 and 400. A missing or empty file
     * returns −1 with error_code 404 before anything is sent.
     */
    public int sendImageNewChannel(int type, String imagePath,SocketChannel newChannel) throws IOException {
    	 byte[] buffer=null;
         int blockSize = 1300;
         println("Sending image");
         long imgLen = getImageLen(imagePath);
        
         if( imgLen <= 0 ) {
        	 error_code=404;
        	 return -1;
         }
        
         ByteBuffer dsts = ByteBuffer.allocate( blockSize );
         ByteBuffer slice =  null;
         sendTLImg(newChannel, MakeTLVImg(type, (int) imgLen));
         FileInputStream fis = new FileInputStream(imagePath);
         int rd = 0;
         int tot_rd=0;
         int rem_bytes=(int)imgLen;
         
         while(tot_rd < imgLen)
         {
        
        	// The last block is cut to what remains; the slice taken from dsts then has exactly
        	// that capacity, which bounds the file read into its array.
        	if(rem_bytes > blockSize)
        		dsts.limit(blockSize);
        	else
        		dsts.limit(rem_bytes);
            
             slice=dsts.slice();
             slice.clear();
         	buffer = slice.array();
             
         	rd = fis.read(buffer, 0, slice.capacity());
         	tot_rd+=rd;
             
             WriteRawNewChannel(slice,newChannel);
         	
         	rem_bytes=(int)imgLen-tot_rd;
           
             
                             try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
         }
         fis.close();

         
         String reply = rcvFullTlvImg(1,newChannel);
         int error_code = handleerrorNew(reply);
        println("sendImage rcv_buff="+rcv_buff+"error_code="+error_code);
         
         dsts = null;
         return error_code;
         
    }
    
    /**
     * Opens a separate channel through connectImg and sends the module request on it;
     * TcpConnectImgServer has already sent it once, so the server receives it twice. A null
     * channel from connectImg is passed on and returned.
     */
    public SocketChannel createNewCahnnel() {
		SocketChannel connectImg = connectImg();
		setModuleImg(connectImg);
		return connectImg;
    }
    
    /**
     * Uploads a file on the primary channel: MakeTLV and sendTL send a header whose body length is
     * the file size, then under applock the file goes out in 512-byte writes and one reply is read
     * and checked by handleerror, leaving the server's code in error_code. MTU ends at 512
     * whatever the free-memory test picks, so a 1200-byte file goes as 512, 512 and 176. Returns
     * false with error_code 404 for a missing or empty file, true otherwise.
     */
    public boolean sendImage(int type, String imagePath) throws IOException {
        byte[] buffer=null;
        
        int kb = 1024;
        
        Runtime 	instance 	= Runtime.getRuntime();
        long f = instance.freeMemory();
        
        if( f < 1*kb) {
  		 System.out.println("INVOKING GC");
  		 f = instance.freeMemory();
  		 
  	 	   }
        if( f > 4*kb) {
          MTU=4096;
        }
        else {
          MTU=512;
        }
        
        MTU=512;
        System.out.println("upload MTU="+MTU+" F="+f);
        
        int blockSize=MTU;

        println("Sending image");
        long imgLen = getImageLen(imagePath);
       
        if( imgLen <= 0 ) {
       	 error_code=404;
       	 return false;
        }
        
        MakeTLV(type, (int) imgLen);
        sendTL();
        
        AppLockNew();
        FileInputStream fis = new FileInputStream(imagePath);
        int rd = 0;
        int tot_rd=0;
        int rem_bytes=(int)imgLen;
        dsts = null;
        byte[] 		arr 		=  new byte[blockSize+50];
        
        dsts = ByteBuffer.wrap(arr);
        
        // Set while sending and cleared before rcvFullTlv, so the reply is read into freshly
        // allocated buffers.
        optimise_allocation=true;
        
        while(tot_rd < imgLen)
        {
       	
       	if(rem_bytes > blockSize)
       		dsts.limit(blockSize);
       	else
       		dsts.limit(rem_bytes);
           
            slice=dsts.slice();
            slice.clear();
        	buffer = slice.array();
        	
        	rd = fis.read(buffer, 0, slice.capacity());
        	tot_rd+=rd;
            
            WriteRaw(slice);
        	
        	rem_bytes=(int)imgLen-tot_rd;
        }
        fis.close();
        optimise_allocation=false;
        rcvFullTlv(1);
        handleerror();
        println("sendImage rcv_buff="+rcv_buff+"error_code="+error_code);
        
		instance.gc();
        f = instance.freeMemory();
        System.out.println("INVOKING GC Upload Image FF="+f);
		
		
        AppUnLockNew();
        
        return true;
    }
  
    
    /**
     * Writes the full 8-byte array behind sendMessage, which MakeTLV must have prepared, then the
     * UTF-8 body through the client socket's stream; array() ignores the buffer's position, so the
     * whole header goes out regardless of earlier writes.
     */
    public boolean sendTLV(String dataStr) throws IOException {
        
        DataOutputStream outToServer = new DataOutputStream(client.getOutputStream());
        outToServer.write(sendMessage.array());
        outToServer.write(dataStr.getBytes(charset));
        return true;
    }
   

    /**
     * Reads a header from the given channel and returns its body length, the length field minus 8;
     * the type is ignored, and 0 means no header arrived.
     */
    public int recvTLNewChannel(SocketChannel socketChannel) {
        byte[] b;
        ByteBuffer tlvHdr=ByteBuffer.allocate(8);

        tlvHdr=readBlockImg(8, socketChannel,tlvHdr);
        if(tlvHdr == null ) return 0;
        
        b=tlvHdr.array();
        int bytestoRead=getInt(4,b)-8;
        tlvHdr=null;
        
        return bytestoRead;
    }
    
    /**
     * Reads a header from the primary channel, storing the type in rcv_type and the body length,
     * not the frame length, in rcv_len, which it also returns; 0 means no header arrived.
     */
    public int recvTL() {
        byte[] b;

        ByteBuffer tlvHdr=readBlock(8);                
        if(tlvHdr == null ) return 0;
        
        b=tlvHdr.array();
        rcv_type=getInt(0,b);
        rcv_len=getInt(4,b)-8;
        return rcv_len;
    }
    
    /**
     * Downloads imgLen bytes from the primary channel into imgPath block by block through
     * readBlock, with optimise_allocation on so one buffer of MTU bytes is reused. blockSize is
     * taken from MTU as it stands on entry, so with 4096 a 10000-byte image arrives as 4096, 4096
     * and 1808. A failed block returns false and leaves a partial file; the finally block clears
     * optimise_allocation on every exit.
     */
    public boolean pullImage(String imgPath, int imgLen) throws IOException {
        ByteBuffer  block=null;
        int blockSize = MTU;
        int tot_rd=0;
        int rem_bytes=imgLen;
        int rdb=0;
    	
    	if(imgLen <= 0 )  { return false;} 
    	int i=0;
    	 byte[] 		arr =  null;
    	 
    	 optimise_allocation=true;
    	 dsts = null;
    	 	
    	Runtime 	instance 	= Runtime.getRuntime();
		long f = instance.freeMemory();
	 if( f < 1024) {
		 System.out.println("INVOKING GC");
		 f = instance.freeMemory();
		 
	 }
        if( f > 4096) {
          MTU=4096;
        }
        else {
          MTU=512;
        }
	System.out.println("MTU="+MTU+" F="+f);
    		arr =  new byte[MTU];
   	
    	 
    	dsts = ByteBuffer.wrap(arr);
    	
        
    	try (FileOutputStream fos = new FileOutputStream(imgPath)) {
        while (tot_rd < imgLen ) {
        	i++;
        	totRead=0;
        	
        	if( rem_bytes > blockSize )
                    block=readBlock(blockSize);
        	else
                   block=readBlock(rem_bytes);
            if(block == null ) return false;
            
        	System.out.println("Read Block="+i);
        	
        	
        	// readBlock returns a slice whose capacity is exactly the requested size, so the
        	// capacity is the byte count of this block.
        	totRead=rdb=block.capacity();
        	tot_rd+=totRead;
        	rem_bytes=imgLen-tot_rd;
        	
            if (rdb > 0) {
                fos.write(block.array(), 0, rdb);
            	System.out.println("Write Block=="+i);
            }
        }
        fos.close();
        println("File Saved");
    	} finally {
    	    optimise_allocation=false;
    	}
        
        
        Runtime.getRuntime().gc();
        f = instance.freeMemory();
        System.out.println("INVOKING GC Download Image FF="+f);
  
 	    return true;
    }
    
    /**
     * Same download as pullImage on the given channel, with fixed 1300-byte blocks read by
     * readBlockImg into one reused 1300-byte buffer; returns false on the first failed block.
     */
    public boolean pullImageNewChannel(String imgPath, int imgLen,SocketChannel newChannel) throws IOException {
        ByteBuffer  block=null;
        ByteBuffer  bbuf=null;
        int blockSize = 1300;
        int tot_rd=0;
        int rem_bytes=imgLen;
        int rdb=0;
        
        if(imgLen <= 0 )  { return false;}
        bbuf = ByteBuffer.allocate(blockSize);
        int totRead =0;
        try (FileOutputStream fos = new FileOutputStream(imgPath)) {
           
            while (tot_rd < imgLen ) {
            	
            	totRead=0;
            	if(rem_bytes > blockSize)
            		block=readBlockImg(blockSize, newChannel,bbuf);
            	else
            		 block=readBlockImg(rem_bytes, newChannel,bbuf);
                
                if(block == null ) { bbuf = null; return false; }
                
            	
                totRead=rdb=block.capacity();
            	tot_rd+=totRead;
            	rem_bytes=imgLen-tot_rd;
            	
                if (rdb > 0) {
                    fos.write(block.array(), 0, rdb);
                
                }

            }
        fos.close();
        println("File Saved");
        }
            bbuf = null;
        return true;
    }
    
    /**
     * True when anything exists at path, file or directory.
     */
    public boolean checkIfFileExists(String path) {
    	File f = new File(path);
    	println("checking path="+path+" "+f.exists());
    	
    	if(f.exists()) {
    		println("Skipping download as path="+path+" Exists");
    		return true;
    	}
    	
    	return false;
    }
    
    /**
     * Downloads an image over the given channel unless something already exists at path: a request
     * of the given type with an empty body, a header giving the image length, then the blocks.
     */
    public boolean save_imageNewChannel(int type, String path,SocketChannel newChannel) throws IOException {
    int len=0;

    	File f = new File(path);
    	println("checking path="+path+" "+f.exists());
    	
    	if(f.exists()) {
    		println("Skipping download as path="+path+" Exists");
    		println("Returning true");
    		return true;
    	}
        sendTLImg(newChannel, MakeTLVImg(type, 0));
    	len=recvTLNewChannel(newChannel);
        println("save imgae len="+rcv_len+"rcv_type="+rcv_type+" len="+len);
        boolean ret =   pullImageNewChannel(path,len, newChannel);
        return ret;
    }

    /**
     * Same download as save_imageNewChannel on the primary channel, holding applock from the
     * request to the last block so no other locked request reads image bytes as its reply.
     */
    public boolean save_image(int type, String path) throws IOException {
    int len=0;
    boolean ret ;
    	File f = new File(path);
    	println("checking path="+path+" "+f.exists());
    	
    	if(f.exists()) {
    		println("Skipping download as path="+path+" Exists");
    		return true;
    		
    	}
    	AppLockNew();
    	MakeTLV(type,0);
    	sendTL();
    	len=recvTL();
        println("save imgae len="+rcv_len+"rcv_type="+rcv_type+" len="+len);
        ret =   pullImage(path,len);
        AppUnLockNew();
       return ret;
    	
    }
    /**
     * Like save_image but downloads even when the file exists, overwriting it.
     */
    public boolean save_image_replace(int type, String path) throws IOException {
        int len=0;
        boolean ret ;
        	File f = new File(path);
        	println("checking path="+path+" "+f.exists());
        	
        	AppLockNew();
        	MakeTLV(type,0);
        	sendTL();
        	len=recvTL();
            println("save imgae len="+rcv_len+"rcv_type="+rcv_type+" len="+len);
            ret =   pullImage(path,len);
            AppUnLockNew();
           return ret;
        	
        }
    /**
     * Reads a reply through the client socket's blocking stream instead of the channel: the header
     * is decoded little-endian with ByteBuffer, the body length checked against 0 to maxprealloc,
     * and the body decoded with the platform default charset into rcv_buff.
     */
    public boolean recvTLV() throws IOException {
        InputStream is = client.getInputStream();
        byte[] b = new byte[8];
        rcv_buff="";
        rcv_len=0;
        rcv_type=-1;
        is.read(b);
        ByteBuffer buf = ByteBuffer.wrap(b);
        
        
        buf.order(ByteOrder.LITTLE_ENDIAN);
        rcv_type=buf.getInt();
        rcv_len=buf.getInt();
        int bytestoRead=rcv_len-8;
        if (bytestoRead < 0 || bytestoRead > maxprealloc) {
            return false;
        }
        byte[] br = new byte[bytestoRead];
   
       
   // we got the length lets recv back full message
        is.read(br, 0, bytestoRead);
        rcv_buff=new String(br);
        return true;
    }
    
    /**
     * True only when rcv_buff as a whole matches ErrorCode# followed by any text, so ErrorCode#2
     * qualifies but a&ErrorCode#2 does not. A null reply is replaced by an empty string and, like
     * an empty reply, sets error_code 101 and returns false.
     */
    public boolean replayvalidate() {
        if( rcv_buff == null ) {
        	this.error_code = 101;
        	rcv_buff = "";
        	return false;
        }
        
        if (rcv_buff != null && rcv_buff.isEmpty() == false) {
        	
        	if ( rcv_buff != null && rcv_buff.isEmpty() == false && rcv_buff.matches("ErrorCode#(.*)")) {
        		
        		return true; 
        	}
        	
        } else {
            	this.error_code = 101;
              	return false;
  
        }
        
        
       return false; 
    }

    /**
     * Takes the code from a reply that splits on # into exactly two parts, sets error_code to it
     * and returns a message: ErrorCode#2 gives 2 and Zero Record Found. Any other split sets 0 and
     * returns Sucess; an empty or null reply sets 8. Codes outside 0 to 7 set error_code but
     * return an empty message.
     */
    public String  handleerror() {
        String data = "";
        if (rcv_buff == null ||  rcv_buff.isEmpty()) {
            this.error_code = 8;
            return "Unknown Error";
        }
        String[] p = rcv_buff.split("#");
      if( p.length != 2 ) { 
    	  this.error_code=0; 
    	  return "Sucess";
      }
        
      println("rcv_buff="+rcv_buff+" p[1]="+p[1]);
      
        error_code = Integer.parseInt(p[1]);
        if (error_code == 7) {
            data = "Error While Connecting,Plz Try Agian..";
        } else if (error_code == 6) {
            data = "Un-Authorized User Access.....  Please Register.....";
        } else if (error_code == 5) {
            data = "In-Active User";
        } else if (error_code == 4) {
            data = "In-Valid Input From User";
        } else if (error_code == 3) {
            data = "Error While Forming TLV";
        } else if (error_code == 2) {
            data = "Zero Record Found";
        } else if (error_code == 1) {
            data = "In-Valid Query";
        } else if (error_code == 0) {
            data = "Inserted";
        }
        return  data;
    }
    
    /**
     * Same code extraction as handleerror, but the code is returned and error_code is left alone;
     * ErrorCode#0 gives 0.
     */
    public  int handleerrorNew(String rcv_buff) {
        if (rcv_buff == null || rcv_buff.isEmpty()) return 8;	// no reply, as in handleerror
        String[] p = rcv_buff.split("#");
     
        println("rcv_buff="+rcv_buff+" p[1]="+p[1]);
        
        return Integer.parseInt(p[1]);
    }
    
    /**
     * Fills obj from a reply of key#value pairs. A pair whose text contains record starts a new
     * map at the index given by its value, and following pairs go into that map until the next
     * marker; pairs before the first valid marker are dropped. For
     * record#1&usertbl.name#bob&usertbl.age#30&record#2&usertbl.name#amy, mapsVals[1] gets name
     * and age, mapsVals[2] gets name, records_count becomes 3, and while tblname is empty it is
     * taken as usertbl.
     */
    public boolean parseStrTbl(String rcv_buff1, parsedobject obj) {
        String[] tupples = rcv_buff1.split("&");

        int len = tupples.length;
        int index=-1;

        for (int i = 0; i < len; i++) {
            String keyval[] = tupples[i].split("#");
            if (tupples[i].contains("record")) {
                index=createMap(keyval[1], obj);

            } else {
                insertIntoMap(obj, index, keyval);
                if (obj.tblname.equals("")) {
                       String[] tblname1 = keyval[0].split(delim);
                
                    obj.tblname = tblname1[0];
                    
                }
            }
        }
        return true;
    }
    
    /**
     * Splits a reply on # into a list of file names, keeping empty pieces between adjacent
     * separators.
     */
    public List GetImageFileNames(String replybuff) {
        List filenames = new ArrayList();
        String[] splt=replybuff.split("#");
        for( int i=0; i < splt.length; i++) {
            filenames.add(splt[i]);
        }
       
        
        return filenames;
    }
    
    /**
     * Starts a fresh map at slot recIndex and sets records_count to recIndex + 1, so with
     * ascending markers it ends at the highest index plus one. An index outside mapsVals, or a
     * missing mapsVals, gives −1, which makes insertIntoMap drop the following pairs; a
     * non-numeric index throws NumberFormatException.
     */
    public static int createMap(String recIndex, parsedobject obj) {
        int index = Integer.parseInt(recIndex);
        if (obj.mapsVals == null || index < 0 || index >= obj.mapsVals.length) {
            return -1;
        }
        obj.mapsVals[index] = new HashMap<String, String>();
        obj.records_count = index;
     
       
        obj.records_count++;

        return index;
    }

    /**
     * Stores the pair only when index is valid and both key and value are non-empty; the map at
     * index must already exist, as createMap ensures. Returns true in every case.
     */
    public static boolean insertIntoMap( parsedobject obj, int index, String [] kval) {
        
        if ((index != -1) &&  (kval.length == 2)   &&  (kval[0] != null && !kval[0].isEmpty() && kval[1] != null && kval[1].isEmpty() == false ) ) {
           obj.mapsVals[index].put(kval[0], kval[1]);
        } 
      
        return true;
    }

    /**
     * Creates a parsedobject with capacity r, making listParse on first use, and appends it so
     * lookups by table name can find it.
     */
    public static parsedobject createObj(int r) {
        parsedobject parse = new parsedobject(r);
        if( listParse == null )
                 listParse = new ArrayList<parsedobject>();
        listParse.add(parse);
        return parse;
    }

    public void printListFull() {
        parsedobject ob = new parsedobject(rec_req);
        for( int i = 0; i < listParse.size()-1; i++) {
            println("Object in list:" + listParse.get(i) );
            ob = listParse.get(i);
            int len = ob.records_count;
            for( int j = 1; j < len; j++) {
                PrintMapValue(ob, j);
            }
           
        }
    }

    public void PrintMapValue(parsedobject ob, int ind) {
        for (Map.Entry<String, String> entry : ob.mapsVals[ind].entrySet() ) {
                    String key =  entry.getKey();
                    String val = entry.getValue();
                    println("KEY:------>" + key + "\tVALUES:------->" + val);
            }
    }
    /**
     * Static table of up to ten table names seen by checkIfDone; it persists across replies and
     * instances, so a table keeps the slot it first received.
     */
    static String[] doneTables = new String[10];
    
    /**
     * Returns the slot of the table part of item, adding the name at the first free slot when new;
     * for usertbl.name the table is usertbl. When all ten slots hold other names, the loop ends
     * without a free slot and slot 0 is overwritten.
     */
    public int checkIfDone(String item) {
        String[] split = item.split(delim);
        int i = 0;
        int index = 0;
        for(i = 0; i < doneTables.length; i++){
            if(doneTables[i] != null && doneTables[i].equals(split[0])){
                return i;       
            }
            
           if(doneTables[i] == null){
                index = i;    
                break;
          }
        }
        doneTables[index] = split[0];
        return index;
    }

    /**
     * Groups the & pairs of a reply by the table slot from checkIfDone into a 100-slot array, each
     * group ending in &. A record marker is held back and attached to the group of the pair right
     * after it, so record#1&a.x#1&b.y#2 yields record#1&a.x#1& in a's slot and b.y#2& in b's.
     * Unused slots stay null.
     */
    public String[] splitMultipleRecords(String buff) {
        String[] parts = new String[100];
        int i=0;

        String[] split = buff.split("&");
        int r=-1, j = 0;

        for ( i = 0; i < split.length; i++) {
            
            if (split[i].contains("record")) {
                r = i;
                continue;
            }
                j=this.checkIfDone(split[i]);
                
               
                if (parts[j] == null) 
                    parts[j] = new String();
                
                if(r != -1){
                    parts[j] = parts[j] + split[r] + "&";
                    r = -1;
                }
                parts[j] = parts[j] + split[i] + "&";
          
        }
        return parts;
    }

    /**
     * Returns the last parsedobject in listParse whose tblname equals tn, or a new empty one, not
     * added to the list, when none matches.
     */
    public parsedobject GetObjectByTableName(String tn) {
        parsedobject obj = new parsedobject(rec_req);
        for(int i=0; i < listParse.size(); i++) {
            if( listParse.get(i).tblname.equals(tn)) obj= listParse.get(i);
        }
        
        println("object from utltity:"+obj);
        return obj;
    }

    public String[] splitTblnmAndField(String TableNameAndField) {
        return TableNameAndField.split(delim);
    }

    /**
     * Writes content, encoded with the platform default charset, to a fixed path, replacing
     * earlier contents; opening the FileOutputStream already creates the file.
     */
    public void WriteToFile(String content) throws FileNotFoundException, IOException {
        File file = new File("c:/newfile.txt");
        FileOutputStream fop = new FileOutputStream(file);

        if (!file.exists()) {
            file.createNewFile();
        }

        byte[] contentInBytes = content.getBytes();

        fop.write(contentInBytes);
        fop.flush();
        fop.close();
        println("Done");
    }
    
    /**
     * Deflates the UTF-8 bytes of str into zlib format with the shared deflater, draining output
     * 1024 bytes at a time until finished, then resets it so the next call starts a new stream;
     * decompress reverses it.
     */
    public byte[] compress(String str) throws IOException {
     println("Compressing...");
        byte[] data = str.getBytes("UTF-8");
        deflater.setInput(data);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        deflater.finish();
        byte[] buffer = new byte[1024];
        while (!deflater.finished()) {
            int count = deflater.deflate(buffer);
            outputStream.write(buffer, 0, count);   
        }
        outputStream.close();
        byte[] output = outputStream.toByteArray();
        
       deflater.reset();
        return output;
    }
    
    /**
     * Inflates zlib data, as compress produces with nowrap false, 1024 bytes at a time until the
     * stream ends, and decodes the result with the platform default charset.
     */
    public static String decompress (byte[] data) throws IOException, DataFormatException {
        String str = "";
        Inflater inflater = new Inflater(false);
        inflater.setInput(data, 0, data.length);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(data.length);
        
        byte[] buffer = new byte[1024];   
        while (!inflater.finished()) {
            int count = inflater.inflate(buffer);
            outputStream.write(buffer, 0, count);
        }  
      outputStream.close();  
       byte[] output1 = outputStream.toByteArray();
       str = new String(output1);
       return str;
    }
    
    /**
     * Tests for the two-byte gzip magic number, low byte first as it appears in a stream; zlib
     * output from compress starts differently and is not recognised here.
     */
    public static boolean isCompressed(final byte[] compressed) {
        return (compressed[0] == (byte) (GZIPInputStream.GZIP_MAGIC)) &&
                (compressed[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8));
    }
    
    /**
     * Scans the last parsedobject for the table part of tn, from record 1 on, for a record with
     * any value equal to val, stores that record in retmap and returns it; with several matches
     * the last wins, and with none retmap is returned unchanged.
     */
    public Map<String, String> GetMapByVal(String tn, String val) {
        
        String[] data = splitTblnmAndField(tn);
         String tablename = data[0];
        

        parsedobject obj = GetObjectByTableName(tablename);
        for (int j = 1; j < obj.records_count; j++) {
            for (Map.Entry<String, String> entry : obj.mapsVals[j].entrySet()) {
                
                String value = entry.getValue();
                    println("field:" + val + "Keys:" + value);
                    println("Map:" + obj.mapsVals[j]);
                    if (value.equals(val)) {
                        obj.retmap = obj.mapsVals[j];
                        println("Map in if else:" + obj.mapsVals[j]);

                    }
            }
        }
        return obj.retmap;
    }
    
    /**
     * Returns every value of one field from the last parsed reply. With tgVer 1 the full key, such
     * as rec.recs, is looked up in parseMap. With tgVer 0 the key splits into table and field, the
     * table's last parsedobject is found and records 1 to records_count − 1 are scanned for keys
     * equal to table.field, so usertbl.name over two records gives bob and amy. An empty rcv_buff
     * sets error_code 101 and gives null; a missing record map, or another tgVer, also gives null.
     */
    public List GetValuesFromTbl(String tblnameKey)  {
    	 if(tgVer == 1) {
          if (rcv_buff == null || rcv_buff.isEmpty() ) { this.error_code = 101; return null; }
          if ( ( parseMap == null) || (tblnameKey == null) || ( tblnameKey.trim().isEmpty() ) || (parseMap.size() == 0) ) { return null; }
          List lst = parseMap.get(tblnameKey);
          return lst;
        }
      
        if( tgVer == 0) {
        
          if ( (tblnameKey == null) || ( tblnameKey.trim().isEmpty() ) ) { return null; }
          
		List<String> addval = new ArrayList<String>();

		String[] data = splitTblnmAndField(tblnameKey);
		String tablename = data[0];
		String field = data[1];
		String fld, tbl;
		String val;

		if (rcv_buff == null || rcv_buff.isEmpty() ) { 

                   this.error_code = 101; 
                   return null;
                }
		parsedobject obj = GetObjectByTableName(tablename);
		 String key;
		for (int j = 1; j < obj.records_count; j++) {
                    
                     if( obj.mapsVals == null || obj.mapsVals[j] == null )
                     {    println("truelib returning parse error at j="+j+" obj.mapsVals="+obj.mapsVals); 
                         return null; 
                     }
			for (Map.Entry<String, String> entry : obj.mapsVals[j].entrySet()) {

				key = entry.getKey();
				String[] splitfld = key.split(delim);
				tbl = splitfld[0];
				fld = splitfld[1];

					if (tbl.equals(tablename) && (fld).equals(field)) {

					val = entry.getValue();
					addval.add(val);

				}
                                            
    			}
		}
		return addval;
                
	}
        else return null;
    }
    
    /**
     * Puts the id at index into asyncId and returns the next index, or −1 with an empty asyncId
     * when the list is exhausted or index is −1; a caller steps 0, 1, 2 and so on until −1 comes
     * back.
     */
    public int getNextAsyncId(List asyncIdList, int index) {
    	asyncId="";
    	if(asyncIdList.isEmpty() == false && (asyncIdList.size() > index) && index != -1 ) {
    	   	asyncId=asyncIdList.get(index).toString();
    	   	
    	   	return index+1;
       }
       return -1;
    }
    
    
    /**
     * Sends a type-505 request naming asyncId for this user, role and module, and reports success
     * when error_code ends at 0.
     */
    public boolean delete_async() {
        String tlv ="pasynctbl.1_asyncid_?#='"+asyncId+"'&pasynctbl.2_usrid_?$#='"+this.userid+"'&pasynctbl.3_role_?$#='"+this.Role_id+"'&pasynctbl.4_module_?$#='"+this.Module_ID+"'";
      try {
          this.performFulloperation(505, tlv.length(), tlv);
      } catch (IOException ex) {
          Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
      }
      if( this.error_code != 0 ) return false;
      println("Offline async deleted successfully");
     
      return true;
    }
    
    public boolean collect_startup_info() {
            
            return collect_version_payment_disllowed_tlv();
    }
    
    /**
     * Fetches the version and link stored for this module and role with a type-608 request whose
     * keys use a caret separator, so delim is a caret for the request, its parsing and the two
     * GetValuesFromTbl reads, and is put back to a dot on each normal return. Error code 2, no
     * record found, counts as success with version 0.
     */
    public boolean get_my_version_action() {
           skip_parsing = false;
           String tlv ="tversionctrltbl^1_version#?&tversionctrltbl^2_link#?&tversionctrltbl^1_module_?#='"+this.Module_ID+"'&tversionctrltbl^2_role_?$#='"+this.Role_id+"'";
           try {

               delim = "\\^";
               this.performFulloperation(608, tlv.length(), tlv);
           } catch (IOException ex) {
               error_code = 101;
               println("Network unreachable ");
               return false;
           }
           
           if (this.error_code == 2) {
               
               delim = "\\.";
               app_version_in_db = "0";
               this.error_code=0;
               return true;
               
            } else  if (this.error_code != 0) {
               delim = "\\.";
               return false;
           }
            app_version_in_db = this.GetValuesFromTbl("tversionctrltbl^1_version").get(0).toString();
            app_link = this.GetValuesFromTbl("tversionctrltbl^2_link").get(0).toString();
            delim = "\\.";
            return true;
    }
    
   /**
    * Sends tlv as a type-510 request with compression and parsing both off and stores the raw
    * reply, unescaped by restoreValues, in link; false when error_code is not 0.
    */
   public boolean get_link(String tlv) {
          
        this.skip_parsing = true;       //We are getting raw link
        this.skip_comp = true;          //Don't Compress the TLV
        try {
             this.performFulloperation(510, tlv.length(), tlv);
        } catch (IOException ex) {
            error_code=101;
            println("Network unreachable ");
            return false;
        }
        this.skip_parsing = false;
        this.skip_comp = false;
       
        if (this.error_code != 0) {
            return false;
        }
        this.link = restoreValues(rcv_buff);
        return true;
    }
    
    /**
     * Same raw-reply pattern as get_link with type 502, sending version as the request body.
     */
    public boolean get_my_version_link() {
          String tlv =this.version;
	  //Below Just for precaution to avoid Compressing and parsing
	  this.skip_parsing = true;       //We are getting raw link
	  this.skip_comp = true;          //Don't Compress the TLV
          
          try {
               this.performFulloperation(502, tlv.length(), tlv);
           } catch (IOException ex) {
               error_code=101;
               println("Network unreachable ");
               return false;
           }
          this.skip_parsing = false;
          this.skip_comp = false;
          if(this.error_code != 0 ) {
                 return false;
          }
          this.link=restoreValues(rcv_buff);
          println("link recieved======="+link); 
          return true;
    }
   
    /**
     * Fetches pending async entries for this user, module and role with a type-503 request and
     * fills asyncids and asyncinfos from that one reply, each in record order.
     */
    public boolean get_my_async_ids_and_info() {
           String tlv ="pasynctbl.1_asyncid#?&pasynctbl.2_info#?&pasynctbl.1_usrid_?#='"+this.userid+"'&pasynctbl.2_module_?$#='"+this.Module_ID+"'&pasynctbl.3_role_?$#='"+this.Role_id+"'";
           try {
               this.performFulloperation(503, tlv.length(), tlv);
           } catch (IOException ex) {
               error_code=101;
               println("Network unreachable ");
               return false;
           }
           
           if ( this.error_code != 0 ) { 
                 return false;
           }
            asyncids = this.GetValuesFromTbl("pasynctbl.1_asyncid");
            asyncinfos = this.GetValuesFromTbl("pasynctbl.2_info");
            return true;
    }
    
    /**
     * Sends an empty type-506 request with compression off and maps the outcome to paystat: 0
     * gives paid, 2 (no record) an empty string, anything else unpaid. Returns true once the
     * request has been attempted.
     */
    public boolean get_payment_details() {
    	
    	String tlv="";
          skip_comp=true;
         try {
             this.performFulloperation(506, tlv.length(), tlv);
         } catch (IOException ex) {
             error_code=101;
             println("Network unreachable ");
             return false;
         }
        skip_comp=false;
         
         if ( this.error_code==0) { 
                  paystat="paid";
          } else if( this.error_code != 2) {
                  paystat="unpaid";
          } else { paystat=""; }
         
          return true;
    }
    
    /**
     * Sends an empty type-500 request with compression off and collects the pasynctbl.tlvno values
     * into diss_allowd_tlv_types.
     */
    public boolean get_dissalowed_tlv_types() {
	    
    	String tlv="";
        this.skip_comp = true;          //Don't Compress the TLV
        try {
             this.performFulloperation(500, tlv.length(), tlv);
        } catch (IOException ex) {
            error_code=101;
            println("Network unreachable ");
            return false;
        }
       this.skip_comp = false;
       if ( this.error_code != 0 ) {
           return false;
       }
        diss_allowd_tlv_types = this.GetValuesFromTbl("pasynctbl.tlvno");
        this.skip_parsing = false;
        return true;
    
    }
    
    /**
     * Runs only the version query, with compression off for it.
     */
    public boolean collect_version_payment_disllowed_tlv() {
          boolean ret=false;
          
           skip_comp=true;
          	ret=get_my_version_action();
                skip_comp=false;
         
         return ret;
    }

    /**
     * Info text at index, or an empty string when the list is missing or too short.
     */
    public String getAsyncMessage(int index) {
        if( asyncinfos == null || asyncinfos.size() <= index ) return "";
        return asyncinfos.get(index).toString();
        
    }

    /**
     * Sends the paging mode as a type-405 request directly on the primary channel, without applock
     * or retry: mode 1 selects block and any other value bulk, and presist sets the presist_index
     * flag. Returns whether a normal reply came back.
     */
    public boolean setTransMode(int mode, boolean presist) {
    	
    	String tlv = "";
    	
    	if(mode == 1)
    		tlv="mode#block";
    	else
    		tlv="mode#bulk";
    	
    	if(presist == true)
    		tlv+="&presist_index#true";
    	else
    		tlv+="&presist_index#false";
    	
    	writeTLV(tlv, 405);
    	boolean status=rcvFullTlv(1);
    	
    	return status;
    	
    }
    
    /**
     * Paging state for getNextBlockGeneric, static and so shared by all instances: total records
     * and fields from the server, records per block and records still to fetch; all four return to
     * 0 once the last block is fetched.
     */
    public static int tot_recs = 0;
    public static int tot_fields = 0;
    public static int affordable = 0;
    public static int rem = 0;
    
    public boolean getNextBlock(String tlv) {
    	
    	return getNextBlockGeneric(tlv, false);
    	
    }
    public boolean getNextBlockSeq(String tlv) {
    	
    	return getNextBlockGeneric(tlv, true);
    	
    }
    
    /**
     * Fetches one block of a paged query per call. The first call, with no paging state, sets
     * block mode, sends tlv as type 606 and reads rec.recs and rec.fields; assuming 30 bytes per
     * field in a 2048-byte block, 10 fields give 2048 / 300 = 6 records per block. Each call then
     * asks for the next block with get_next_record#n and leaves it in rcv_buff, so 20 records
     * arrive as 6, 6, 6 and 2. The call that fetches the last block returns false and clears the
     * state, though its block is still in rcv_buff.
     */
    public boolean getNextBlockGeneric(String tlv, boolean mode) {
 	   
	   boolean status;    
           
	  status=false;
	    try {
                if( tot_recs == 0 && tot_fields == 0 ) {
                    setTransMode(1, mode);
                    this.performFulloperation(606, tlv.length(), tlv);
                    this.AppLockNew();
                    String recs = this.GetValuesFromTbl("rec.recs").get(0).toString();	
                    String fields = this.GetValuesFromTbl("rec.fields").get(0).toString();
                    tot_recs = Integer.parseInt(recs);
                    tot_fields = Integer.parseInt(fields);
                    println("tot_recs="+tot_recs+" tot_fields="+tot_fields);
                    int assumed_rec_len = 30;
                    int rec_len =   assumed_rec_len*tot_fields;
                    int max_block_len = 2048;
                    affordable = Math.max(1, max_block_len/rec_len);	// at least one record a block
                    rem = tot_recs;
                    this.AppUnLockNew();
                }
                if( tot_recs <= 0 || tot_fields  < 0 ) { tot_fields = 0; return false; }
                this.AppLockNew();
                       rcv_buff="";
                       if(rem < affordable) affordable = rem;
                                String rec_tlv = "get_next_record#"+affordable;
                                writeTLV(rec_tlv, 606);
                                status = rcvFullTlv(1);
                         rem = rem - affordable;
                         this.AppUnLockNew();
                         if( rem > 0 ) return status;
                         else { rem=0; affordable = 0; tot_recs=0; tot_fields=0; return false; }
	    } catch (IOException e) {
	    	return status;
	    }
		  
 }
 	
   /**
    * Fetches every block of a paged query in one call, in persisting block mode, and joins the
    * replies with & into rcv_buff; 20 records of 10 fields take four get_next_record requests of
    * 6, 6, 6 and 2. Local counters leave the static paging state untouched. Returns the status of
    * the last block, or false when the server reports no records.
    */
   public boolean performFullBlockAccumlateAll(String tlv) {
   
	   boolean status;    
           
	  status=false;
	    try {
                setTransMode(1, true);
                this.performFulloperation(606, tlv.length(), tlv);
                this.AppLockNew();
            String recs = this.GetValuesFromTbl("rec.recs").get(0).toString();	
            String fields = this.GetValuesFromTbl("rec.fields").get(0).toString();
            this.AppUnLockNew();
            if( Integer.parseInt(recs) <= 0 || Integer.parseInt(fields)  < 0 ) { return false; }
            this.AppLockNew();
                int assumed_rec_len = 30;
            int rec_len =   assumed_rec_len*Integer.parseInt(fields);
            int tot_len =   Integer.parseInt(recs)*rec_len;
            int max_block_len = 2048;
            
            int affordable = Math.max(1, max_block_len/rec_len);	// at least one record a block
            println("recs="+recs+" rec_len="+rec_len+" affordable="+affordable+" len="+tot_len);
            int rem = Integer.parseInt(recs);
                       rcv_buff="";
            String rcv_buff_new = "";
             
             while( rem > 0 ) {
                       if(rem < affordable) affordable = rem;
                                String rec_tlv = "get_next_record#"+affordable;
                                writeTLV(rec_tlv, 606);
                                status = rcvFullTlv(1);
                         rem = rem - affordable;
                         rcv_buff_new += (rcv_buff_new.isEmpty() ? "" : "&") + rcv_buff;
                 }
                        rcv_buff = rcv_buff_new;
            this.AppUnLockNew();
	    } catch (IOException e) {
	    }
		  return status;
 }
 
   /**
    * Swaps the primary and secondary channels so later requests use the other connection; does
    * nothing until createAltChannel has made a secondary.
    */
   public void switch_channel() {
       SocketChannel tmpChnl = socketChannel;
       
       if(secondaryChannel == null ) {
           println(" Secondary Channel needs to be connected with "+alt_HostName);
           return;
       }
       socketChannel = secondaryChannel;
       secondaryChannel = tmpChnl;
   }
  
/**
 * Closes and forgets the secondary channel, if there is one.
 */
public void destroyAltChannel() {

      if(secondaryChannel == null ) {
      return;
    }
   
    try {
     secondaryChannel.close();
     secondaryChannel = null;
    } catch (IOException ex) {
          Logger.getLogger(JalveTro.class.getName()).log(Level.SEVERE, null, ex);
    }
   
}
   /**
    * Connects a second channel to alt_HostName, which must be host:port like the other Hostnames
    * entries, by putting it in Hostnames[0] for one connect call and then restoring both
    * Hostnames[0] and the primary channel. If that host fails, connect goes on to the remaining
    * entries, so the secondary may end up on one of them. Does nothing when a secondary already
    * exists.
    */
   public void createAltChannel() {
        SocketChannel tmp_old = null;
        println(" existing Channel ="+socketChannel+" secondaryChannel="+secondaryChannel);

        if(secondaryChannel != null ) return;
        tmp_old = socketChannel;

        connect_status = 0;
        String oldHostName = Hostnames[0];
        Hostnames[0] = alt_HostName;
        connect();
        Hostnames[0] = oldHostName;
        secondaryChannel = socketChannel;
        socketChannel = tmp_old;
        println(" existing Channel ="+socketChannel+" secondaryChannel="+secondaryChannel);
   }


    public boolean executeOffLineAsyncTlv() {
       throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * Sizes a parsedobject from the last record marker: for record#0&a.x#1&record#3&a.x#2 the tail
     * record#3&a.x#2 gives 3, returned as 4 so slot 3 fits. Gives 501 when the last occurrence of
     * record is at position 0 or there is none, and also 501 when that occurrence is not itself a
     * record key.
     */
    private int get_total_records(String rcv_buff) {
       int r = rcv_buff.lastIndexOf("record");
       if( r <= 0) return 501;
       String l = rcv_buff.substring(r);
       String split[] = l.split("#");
       int rec_no=0;
       if( split[0].equalsIgnoreCase("record")) {
          String split1[] = split[1].split("&");
          rec_no = Integer.parseInt(split1[0]);
       }
       else rec_no=500;

        return (rec_no+1);
    }

    /**
     * For a#1&a#2&b the map becomes a with 1 and 2 and b with NA; empty pieces are skipped and
     * keys are trimmed when stored.
     */
    private void parseRcvBuffV2() { // split by & and #, collecting the values of each key

        if ( rcv_buff == null || rcv_buff.isEmpty() ) return;
        String split[] = rcv_buff.split("&");
        String ele;
        String split1[] = null;
        String key="",v="";
        List lst = null;
        for( int i=0;i < split.length; i++ ) {
            ele = split[i];
            if( ele == null || ele.isEmpty() ) continue;
            split1 = ele.split("#");
            if( split1 == null || split1.length < 1  ) continue;

              if( split1.length == 1 )  v="NA";
              else if( split1.length == 2 )  v=split1[1];
              key = split1[0];
              
              lst = parseMap.get(key);
              if( lst == null ) lst = new ArrayList<String>();
              lst.add(v);
              parseMap.put(key.trim(), lst);

	      if(split1.length == 2)	{
	       	  split1[0] = null;
                  split1[1] = null;

	      }
	      if(split1.length==1)	{
		  split1[0] = null;
              }
              split[i] = null;
        }
        return;
    }
}
