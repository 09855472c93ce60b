/*
 * Runs one proxy session per start command on its own thread. The session parses ProxyUrl into a
 * node host, port and AES key, loads domain and IP-range rules, opens a loopback HTTP proxy on a
 * free port and establishes a VPN interface whose HTTP proxy points at it. For each accepted
 * client, a pool thread reads the request head, isProxy chooses between the Shadowsocks node and a
 * direct connection, a log row is saved, and two pipe calls copy data each way, encrypted by
 * StreamCipher when proxied. The static IsRunning and the current session field together end the
 * accept loop. Listeners receive status and log lines on the main thread.
 */
package com.weltario.extremspeedup.ss.core;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ProxyInfo;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.config.AppInfoManager;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LogRepository;
import com.weltario.extremspeedup.entity.ProxyLogInfo;
import com.weltario.extremspeedup.http.model.AppInfoPassVPNResponse;
import com.weltario.extremspeedup.utils.FileUtils;
import com.weltario.extremspeedup.utils.LogUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本地VPN服务：读取 ProxyUrl(method:password@host:port)，建立VPN接口，在127.0.0.1上运行HTTP代理
 * (作为VPN的HTTP代理)，按规则文件或全局模式经Shadowsocks节点或直连转发，并记录到代理记录表(proxy_log)。
 * IsRunning 置为false即停止。
 */
public class LocalVpnService extends VpnService {

    /**
     * Polled by the accept loop at each 100 ms timeout, so clearing it stops the session within
     * about that time. onRevoke also clears it.
     */
    public static boolean IsRunning = false;
    /**
     * Read once at the start of each session's run, so a later change only affects the next start.
     */
    public static String ProxyUrl;
    /** 本地HTTP代理端口(127.0.0.1)，连接成功后有效 */
    public static int ProxyPort;

    private static final Charset LATIN1 = Charset.forName("ISO-8859-1");
    /**
     * Used as a concurrent set, with the values ignored. Listeners can be added or removed while
     * the main thread iterates keySet without a ConcurrentModificationException.
     */
    private static final ConcurrentHashMap<onStatusChangedListener, Object> statusListeners = new ConcurrentHashMap<>();

    private Handler handler;
    /**
     * Volatile so an older session thread sees when a newer start has replaced it. Each Session
     * compares itself with this field to decide whether it still owns the service.
     */
    private volatile Session session;

    public interface onStatusChangedListener {
        void onStatusChanged(String status, Boolean isRunning);

        void onLogReceived(String logString);
    }

    /** 添加状态监听 */
    public static void addOnStatusChangedListener(onStatusChangedListener listener) {
        // Adding the same listener twice keeps a single entry, so it is notified once per event.
        statusListeners.put(listener, 1);
    }

    /** 移除状态监听 */
    public static void removeOnStatusChangedListener(onStatusChangedListener listener) {
        statusListeners.remove(listener);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Session and client threads call onStatusChanged and writeLog; posting through this
        // handler moves every listener callback onto the main thread.
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        IsRunning = true;
        // A repeated start replaces the field, so the earlier Session leaves its loop at its next
        // check and skips its final status report.
        session = new Session(startId);
        session.start();
        // With START_NOT_STICKY the system does not recreate the service after the process is
        // killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Only clears the flag, and the session shuts down at its next accept timeout. Because
        // IsRunning is already false by then, the revocation is not recorded as an interruption.
        IsRunning = false;
    }

    /** 在主线程通知状态 */
    private void onStatusChanged(final String status, final boolean isRunning) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (onStatusChangedListener listener : statusListeners.keySet()) {
                    listener.onStatusChanged(status, isRunning);
                }
            }
        });
    }

    /** 在主线程输出日志 */
    private void writeLog(final String log) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (onStatusChangedListener listener : statusListeners.keySet()) {
                    listener.onLogReceived(log);
                }
            }
        });
    }

    /** 一次连接：从启动到 IsRunning 为false(或被新的启动取代) */
    private class Session extends Thread {
        private final int startId;
        /**
         * Tracks every open client and remote socket so teardown can close them all, which
         * unblocks pool threads waiting in read.
         */
        private final Set<Socket> sockets = Collections.newSetFromMap(new ConcurrentHashMap<Socket, Boolean>());
        /**
         * Each connection uses one pool thread for handleClient and one more for the upstream
         * pipe, so the thread count grows with the number of open connections.
         */
        private final ExecutorService executor = Executors.newCachedThreadPool();
        private final List<String> rules = new ArrayList<>();
        private String nodeHost;
        private int nodePort;
        /**
         * Length is 16, 24 or 32 bytes, depending on the AES size in the method part of the URL.
         */
        private byte[] key;
        private boolean global;
        private LogRepository logRepository;

        Session(int startId) {
            super("LocalVpnService");
            this.startId = startId;
        }

        @Override
        public void run() {
            ServerSocket serverSocket = null;
            ParcelFileDescriptor vpnInterface = null;
            String status = "disconnected";
            try {
                // A URL that does not match throws here and jumps straight to teardown with an
                // error status.
                parseProxyUrl(ProxyUrl);
                int mode = new SPUtils("config").getInt("vpn_button_stauts", 1);
                // Mode 3 proxies everything and mode 2 restricts the VPN to whitelisted apps. Any
                // other value, including the default 1, uses the rule list for all apps.
                global = mode == 3;
                // If the read returns null, rules stay empty, so only global mode sends anything
                // through the node.
                List<String> lines = FileUtils.readFile2List(App.isDomesticMode() ? StaticStateUtils.targetFilePath_d2o : StaticStateUtils.targetFilePath_o2d, "utf-8");
                if (lines != null) {
                    for (String line : lines) {
                        if (line.trim().length() > 0) {
                            // Trimmed and lowercased so they compare directly with the lowercased
                            // host in isProxy.
                            rules.add(line.trim().toLowerCase(Locale.US));
                        }
                    }
                }
                logRepository = new LogRepository(new DatabaseHelper(LocalVpnService.this));
                serverSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
                // Without this timeout, accept would block indefinitely and the loop could not
                // recheck IsRunning and session.
                serverSocket.setSoTimeout(100);
                // Must be set before establishVPN, which writes this port into the VPN's HTTP
                // proxy setting.
                ProxyPort = serverSocket.getLocalPort();
                vpnInterface = establishVPN(mode == 2);
                if (vpnInterface == null) {
                    // establish returns null when the app has not been prepared for VPN use, so
                    // the session ends with an error status.
                    throw new IllegalStateException("VPN permission not granted");
                }
                onStatusChanged(nodeHost + ":" + nodePort + " connected", true);
                while (IsRunning && session == this) {
                    try {
                        final Socket client = serverSocket.accept();
                        sockets.add(client);
                        executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                handleClient(client);
                            }
                        });
                    } catch (SocketTimeoutException e) {
                        // check IsRunning again
                    }
                }
            } catch (Exception e) {
                LogUtils.e("LocalVpnService: " + e);
                status = "error: " + e.getMessage();
            }
            // Teardown runs on both the normal and the exception path. Closing the server socket
            // and every tracked socket unblocks pool threads before shutdownNow interrupts them.
            closeQuietly(serverSocket);
            for (Socket socket : sockets) {
                closeQuietly(socket);
            }
            executor.shutdownNow();
            closeQuietly(vpnInterface);
            if (logRepository != null) {
                logRepository.close();
            }
            // A session replaced by a newer start ends silently; one that ends while still running
            // was not stopped by the user, so the main screen offers to continue
            if (session == this) {
                if (IsRunning) {
                    new SPUtils("config").put("use_interrupted", true);
                }
                IsRunning = false;
                onStatusChanged(status, false);
            }
            // stopSelf with a start id stops the service only if that id is the latest start, so a
            // replaced session does not stop its successor.
            stopSelf(startId);
        }

        /** 解析 method:password@host:port，目前支持 aes-128/192/256-cfb */
        private void parseProxyUrl(String url) throws Exception {
            // Example: aes-128-cfb:pw@node:8388 gives a key of 128/8 = 16 bytes, host node and
            // port 8388. The greedy password group makes the split happen at the last @, and the
            // host ends at the last colon followed by digits.
            Matcher matcher = Pattern.compile("^aes-(128|192|256)-cfb:(.*)@(.+):(\\d+)$").matcher(url == null ? "" : url.trim());
            if (!matcher.matches()) {
                throw new IllegalArgumentException("bad proxy url: " + url);
            }
            key = passwordToKey(matcher.group(2), Integer.parseInt(matcher.group(1)) / 8);
            nodeHost = matcher.group(3);
            nodePort = Integer.parseInt(matcher.group(4));
        }

        /** 建立VPN接口：本地HTTP代理，分应用模式只放行白名单中的应用 */
        private ParcelFileDescriptor establishVPN(boolean perApp) throws Exception {
            Builder builder = new Builder();
            builder.setSession(nodeHost);
            // No route is added, so no packets are routed into the interface; apps reach the local
            // proxy through the HTTP proxy setting below.
            builder.addAddress(InetAddress.getByName("10.8.0.2"), 32);
            builder.setHttpProxy(ProxyInfo.buildDirectProxy("127.0.0.1", ProxyPort));
            if (perApp) {
                AppInfoManager manager = new AppInfoManager(new DatabaseHelper(LocalVpnService.this));
                List<AppInfoPassVPNResponse.BaseBean> apps = manager.queryAll();
                // The apps are already read into the list, so closing the manager before the loop
                // is fine.
                manager.close();
                for (AppInfoPassVPNResponse.BaseBean app : apps) {
                    try {
                        // A package that is not installed throws and is only logged, so the
                        // remaining apps are still added. If none is added, the VPN applies to all
                        // apps.
                        builder.addAllowedApplication(app.getPackageName());
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtils.e("LocalVpnService: app not installed " + app.getPackageName());
                    }
                }
            }
            return builder.establish();
        }

        /** 处理一个代理请求(CONNECT 或 普通HTTP)，选择代理或直连并转发 */
        private void handleClient(Socket client) {
            Socket remote = null;
            try {
                InputStream clientIn = new BufferedInputStream(client.getInputStream());
                OutputStream clientOut = client.getOutputStream();
                // Null means the client closed before sending a full header; the finally block
                // then closes the socket.
                String head = readHead(clientIn);
                if (head == null) {
                    return;
                }
                String[] lines = head.split("\r\n");
                // The request line splits into method, target and version. CONNECT targets are
                // host:port, while other requests carry an absolute URI.
                String[] requestLine = lines[0].split(" ");
                boolean connect = "CONNECT".equalsIgnoreCase(requestLine[0]);
                String host;
                int port;
                byte[] request = null;
                if (connect) {
                    // Example: example.com:443 gives host example.com and port 443, split at the
                    // last colon.
                    int colon = requestLine[1].lastIndexOf(':');
                    host = requestLine[1].substring(0, colon);
                    port = Integer.parseInt(requestLine[1].substring(colon + 1));
                } else {
                    URI uri = URI.create(requestLine[1]);
                    host = uri.getHost();
                    // Port defaults to 80 when the URI has none, and an empty path becomes /.
                    port = uri.getPort() == -1 ? 80 : uri.getPort();
                    String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
                    StringBuilder builder = new StringBuilder(requestLine[0] + " " + path
                            + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery()) + " " + requestLine[2] + "\r\n");
                    for (int i = 1; i < lines.length; i++) {
                        String lower = lines[i].toLowerCase(Locale.US);
                        // Connection headers are dropped and replaced by Connection: close, so
                        // each connection carries one request and the pipes end when the server
                        // closes.
                        if (!lower.startsWith("proxy-connection:") && !lower.startsWith("connection:")) {
                            builder.append(lines[i]).append("\r\n");
                        }
                    }
                    // Latin-1 turns each char back into the byte readHead read, so header bytes
                    // pass through unchanged.
                    request = builder.append("Connection: close\r\n\r\n").toString().getBytes(LATIN1);
                }
                host = host.toLowerCase(Locale.US);
                String ip = "";
                try {
                    // The lookup only feeds IP-range rules and the log. On failure ip stays empty,
                    // ipv4 returns -1 for it, and only domain rules can match.
                    ip = InetAddress.getByName(host).getHostAddress();
                } catch (IOException e) {
                    LogUtils.e("LocalVpnService: " + e);
                }
                boolean proxy = isProxy(host, ip);
                // Timestamp is whole seconds since the epoch, cast to int.
                logRepository.saveLogs(new ProxyLogInfo(0, host, ip, port, proxy ? 1 : 0, (int) (System.currentTimeMillis() / 1000)));
                writeLog((proxy ? "proxy " : "direct ") + host + ":" + port);

                remote = new Socket();
                sockets.add(remote);
                // protect exempts this socket from the VPN so its own traffic does not loop back
                // into the interface.
                protect(remote);
                StreamCipher encrypt = null;
                try {
                    // A proxied connection goes to the node, and the real target is sent inside
                    // the encrypted stream. The connect timeout is 10 seconds.
                    remote.connect(proxy ? new InetSocketAddress(nodeHost, nodePort) : new InetSocketAddress(host, port), 10000);
                } catch (IOException e) {
                    if (connect) {
                        // Only CONNECT clients receive an error reply; a plain HTTP client just
                        // sees its connection closed.
                        clientOut.write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(LATIN1));
                    }
                    throw e;
                }
                final OutputStream remoteOut = remote.getOutputStream();
                InputStream remoteIn = remote.getInputStream();
                if (proxy) {
                    // Shadowsocks stream: IV, then the encrypted target address (type 3 = domain name) and data
                    byte[] iv = new byte[16];
                    new SecureRandom().nextBytes(iv);
                    encrypt = new StreamCipher(key, iv, true);
                    byte[] hostBytes = host.getBytes(LATIN1);
                    // Example: for example.com:443 the address bytes are 3, 11, the 11 name bytes,
                    // then 0x01 and 0xBB, 11 + 4 = 15 bytes in all.
                    byte[] address = new byte[hostBytes.length + 4];
                    address[0] = 3;
                    address[1] = (byte) hostBytes.length;
                    System.arraycopy(hostBytes, 0, address, 2, hostBytes.length);
                    address[address.length - 2] = (byte) (port >> 8);
                    address[address.length - 1] = (byte) port;
                    // update encrypts in place, so address holds ciphertext when written after the
                    // plaintext IV. The same cipher continues through the request and later pipe
                    // data, keeping a single CFB stream.
                    encrypt.update(address, 0, address.length);
                    remoteOut.write(iv);
                    remoteOut.write(address);
                }
                if (request != null) {
                    if (encrypt != null) {
                        encrypt.update(request, 0, request.length);
                    }
                    remoteOut.write(request);
                } else {
                    // A CONNECT client waits for this 200 reply before starting its own protocol.
                    // A plain request has already been forwarded, so it gets no local reply.
                    clientOut.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(LATIN1));
                }
                clientOut.flush();
                remoteOut.flush();

                final InputStream upIn = clientIn;
                final StreamCipher upCipher = encrypt;
                final Socket upSocket = remote;
                // Upstream copying runs on a pool thread while this thread handles downstream.
                // From here on only that pool thread uses the encrypt cipher.
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        pipe(upIn, remoteOut, upCipher, upSocket);
                    }
                });
                StreamCipher decrypt = null;
                if (proxy) {
                    byte[] iv = new byte[16];
                    // The node's reply starts with its own 16-byte IV; readFully blocks until all
                    // 16 bytes arrive or throws at end of stream.
                    new DataInputStream(remoteIn).readFully(iv);
                    decrypt = new StreamCipher(key, iv, false);
                }
                // Returns when the server side ends. The finally block then closes both sockets,
                // which also ends the upstream pipe if it is still reading.
                pipe(remoteIn, clientOut, decrypt, client);
            } catch (Exception e) {
                LogUtils.e("LocalVpnService: " + e);
            } finally {
                closeQuietly(client);
                closeQuietly(remote);
                sockets.remove(client);
                if (remote != null) {
                    sockets.remove(remote);
                }
            }
        }

        /** 全局模式全部走代理；否则规则文件中的域名(含子域名)或IP段走代理 */
        private boolean isProxy(String host, String ip) {
            if (global) {
                return true;
            }
            for (String rule : rules) {
                int slash = rule.indexOf('/');
                if (slash > 0) {
                    long net = ipv4(rule.substring(0, slash));
                    long addr = ipv4(ip);
                    long prefix = ipv4("0.0.0." + rule.substring(slash + 1));
                    long mask = (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
                    if (net >= 0 && addr >= 0 && prefix >= 0 && prefix <= 32 && (net & mask) == (addr & mask)) {
                        return true;
                    }
                } else if (host.equals(rule) || host.endsWith("." + rule)) {
                    return true;
                }
            }
            return false;
        }
    }

    /** 单向转发，读到结尾后关闭对端的输出 */
    private static void pipe(InputStream in, OutputStream out, StreamCipher cipher, Socket target) {
        // Each chunk is flushed at once so small interactive writes are not held back. At normal
        // end only the target's output is shut down, a half-close that lets the other direction
        // finish; any error closes the target outright.
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (cipher != null) {
                    // The cipher transforms the buffer in place before it is written.
                    cipher.update(buffer, 0, n);
                }
                out.write(buffer, 0, n);
                out.flush();
            }
            target.shutdownOutput();
        } catch (Exception e) {
            closeQuietly(target);
        }
    }

    /** 读取HTTP请求头(到空行为止) */
    private static String readHead(InputStream in) throws IOException {
        StringBuilder builder = new StringBuilder();
        int c;
        while ((c = in.read()) != -1) {
            builder.append((char) c);
            // Reading one byte at a time consumes nothing past the blank line, so any body bytes
            // stay in the stream for pipe. Each byte becomes one char, matching the Latin-1
            // encoding used later.
            if (builder.length() >= 4 && builder.lastIndexOf("\r\n\r\n") == builder.length() - 4) {
                return builder.toString();
            }
        }
        return null;
    }

    /** IPv4地址转数字，不是IPv4返回-1 */
    private static long ipv4(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return -1;
        }
        long value = 0;
        try {
            for (String part : parts) {
                value = value << 8 | Integer.parseInt(part);
            }
        } catch (NumberFormatException e) {
            return -1;
        }
        return value;
    }

    /** 由密码生成密钥(EVP_BytesToKey, MD5) */
    static byte[] passwordToKey(String password, int keyLength) throws Exception {
        // Example for a 32-byte key: D1 = MD5(password) and D2 = MD5(D1 + password), so the key is
        // D1 followed by D2. A 16-byte key uses only D1, and a 24-byte key uses D1 plus the first
        // 8 bytes of D2.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] key = new byte[keyLength];
        byte[] digest = new byte[0];
        for (int n = 0; n < keyLength; n += digest.length) {
            md5.update(digest);
            digest = md5.digest(password.getBytes("UTF-8"));
            System.arraycopy(digest, 0, key, n, Math.min(digest.length, keyLength - n));
        }
        return key;
    }

    /**
     * Only an IOException from close is swallowed, and null is accepted, so teardown can pass
     * sockets that were never opened.
     */
    private static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // already closed
        }
    }
}
