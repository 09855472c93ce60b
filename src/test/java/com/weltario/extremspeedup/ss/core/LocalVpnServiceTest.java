/*
 * Runs LocalVpnService under Robolectric against a local Shadowsocks node and a JDK HttpServer,
 * and drives the service's local proxy port with a raw socket and with HttpURLConnection. Status
 * changes reach the test through a listener that records each isRunning value. waitStatus turns
 * the main looper until the wanted value shows up, and tearDown stops a running service by
 * clearing the static IsRunning flag and waiting for the false status. Another test checks the
 * stream cipher against a fixed ciphertext, and a third checks that a malformed proxy URL ends not
 * running with the interrupted flag stored.
 */
package com.weltario.extremspeedup.ss.core;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.weltario.extremspeedup.App;
import com.weltario.extremspeedup.config.DatabaseHelper;
import com.weltario.extremspeedup.config.LogRepository;
import com.weltario.extremspeedup.entity.ProxyLogInfo;
import com.weltario.extremspeedup.stub.ss.ShadowsocksNode;
import com.weltario.extremspeedup.utils.FileUtils;
import com.weltario.extremspeedup.utils.SPUtils;
import com.weltario.extremspeedup.utils.StaticStateUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The VPN service against a Shadowsocks node and a web server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class LocalVpnServiceTest {

    /**
     * Each isRunning value the service reports, in order. start() clears it, so a test only sees
     * the statuses from its own start.
     */
    private final List<Boolean> statuses = new ArrayList<>();
    /**
     * Registered in start() and removed in tearDown(). Log lines are ignored.
     */
    private final LocalVpnService.onStatusChangedListener listener = new LocalVpnService.onStatusChangedListener() {
        @Override
        public void onStatusChanged(String status, Boolean isRunning) {
            statuses.add(isRunning);
        }

        @Override
        public void onLogReceived(String logString) {
        }
    };

    @After
    public void tearDown() throws Exception {
        // The service is stopped through its static flag, and the test waits for the false status
        // so that the stop has been reported before the listener is removed.
        if (LocalVpnService.IsRunning) {
            LocalVpnService.IsRunning = false;
            waitStatus(false);
        }
        LocalVpnService.removeOnStatusChangedListener(listener);
    }

    @Test
    public void ruleHostsGoThroughTheNodeAndOthersDirectEachLogged() throws Exception {
        // Port 0 lets the system choose a free port, which is read back later through
        // getAddress().
        HttpServer web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        web.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The reply echoes the request URI, so the test can tell which request reached the
                // server and through which route.
                byte[] body = ("hi " + exchange.getRequestURI()).getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        web.start();
        ShadowsocksNode node = new ShadowsocksNode(0, "aes-256-cfb", "stub-node-pass").start();
        try {
            // Smart mode: the rule file of the current mode sends "localhost" through the node
            String rules = App.isDomesticMode() ? StaticStateUtils.targetFilePath_d2o : StaticStateUtils.targetFilePath_o2d;
            // The rules file is chosen to match App.isDomesticMode, so "localhost" is a rule host
            // whichever mode the app is in.
            FileUtils.writeFileFromIS(rules, new ByteArrayInputStream("localhost\r\n".getBytes()), false);
            // The proxy URL has the form method:password@host:port and points at the node's chosen
            // port.
            start("aes-256-cfb:stub-node-pass@127.0.0.1:" + node.getPort());
            // waitStatus returns null if no true status arrives within 10 s, so this assert fails
            // instead of hanging.
            assertEquals(true, waitStatus(true));

            int port = web.getAddress().getPort();
            // An HTTPS-style tunnel (CONNECT) to the rule host, then a plain HTTP request to another host
            Socket tunnel = new Socket("127.0.0.1", LocalVpnService.ProxyPort);
            // The tunnel is asked for by host name, so the service can match "localhost" against
            // the rule file and send it through the node.
            tunnel.getOutputStream().write(("CONNECT localhost:" + port + " HTTP/1.1\r\n\r\n").getBytes());
            BufferedReader in = new BufferedReader(new InputStreamReader(tunnel.getInputStream()));
            // The proxy answers CONNECT with a status line containing " 200 ". The next read takes
            // the line that follows it, so that the tunnel's own bytes start cleanly.
            assertTrue(in.readLine().contains(" 200 "));
            in.readLine();
            // An HTTP/1.0 request is sent inside the tunnel. The loop below skips the response
            // headers up to the blank line, and the line after that is the body.
            tunnel.getOutputStream().write("GET /a?b=1 HTTP/1.0\r\n\r\n".getBytes());
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
            }
            assertEquals("hi /a?b=1", in.readLine());
            tunnel.close();
            assertEquals("hi /direct", get("http://127.0.0.1:" + port + "/direct"));
            // A fresh DatabaseHelper reads the same log table the service wrote to. The tunnelled
            // host is logged first with proxy 1, and the direct request second with proxy 0.
            List<ProxyLogInfo> log = new LogRepository(new DatabaseHelper(App.getContext())).queryLogs(null);
            assertEquals(2, log.size());
            assertEquals("localhost", log.get(0).host);
            assertEquals(1, log.get(0).proxy);
            assertEquals("127.0.0.1", log.get(1).host);
            assertEquals(0, log.get(1).proxy);
        } finally {
            web.stop(0);
            node.stop();
        }
    }

    @Test
    public void theNodeStreamIsOpenSslsAes256Cfb() throws Exception {
        // openssl enc -aes-256-cfb -k stub-node-pass -md md5 -nosalt -iv 000102030405060708090a0b0c0d0e0f
        byte[] iv = new byte[16];
        // IV bytes 0 to 15, matching the -iv argument in the openssl command.
        for (int i = 0; i < 16; i++) {
            iv[i] = (byte) i;
        }
        byte[] data = "GET / HTTP/1.1\r\nHost: example.org\r\n\r\n".getBytes();
        // passwordToKey turns the password into a 32-byte key for AES-256.
        StreamCipher cipher = new StreamCipher(LocalVpnService.passwordToKey("stub-node-pass", 32), iv, true);
        // Encrypts in place in two pieces (5 bytes, then the remaining 32), so the expected value
        // also checks that the cipher carries its stream position from one update to the next.
        cipher.update(data, 0, 5);
        cipher.update(data, 5, data.length - 5);
        // The data is 37 bytes (16 + 19 + 2), which is 74 hex digits. The %074x width keeps any
        // leading zero bytes.
        assertEquals("c0dba5264e8fbf84fed7f82866281fed82c542c9a5480df726c09a7c73f608b83f2af9d212",
                String.format("%074x", new BigInteger(1, data)));
    }

    @Test
    public void aBadProxyUrlReportsNotRunning() throws Exception {
        // "bad" has none of the method:password@host:port parts.
        start("bad");
        // Succeeds only if a false status arrives. A true status, or none at all, fails the
        // assert.
        assertEquals(false, waitStatus(false));
        assertFalse(LocalVpnService.IsRunning);
        // Not stopped by the user: the main screen will offer to continue.
        assertTrue(new SPUtils("config").getBoolean("use_interrupted", false));
    }

    /**
     * ProxyUrl is a static field, so it is set before the service is created and started (flags 0,
     * start id 1).
     */
    private void start(String proxyUrl) {
        statuses.clear();
        LocalVpnService.addOnStatusChangedListener(listener);
        LocalVpnService.ProxyUrl = proxyUrl;
        Robolectric.buildService(LocalVpnService.class).create().startCommand(0, 1);
    }

    /** Runs the main looper until the service reports the given state (10 s at most). */
    private Boolean waitStatus(boolean running) throws Exception {
        // At most 200 rounds of 50 ms each, 10 s in all. Each round runs the main looper's pending
        // work so that callbacks posted to it reach the listener.
        for (int i = 0; i < 200 && !statuses.contains(running); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Returns the wanted value once it has been seen, otherwise null.
        return statuses.contains(running) ? running : null;
    }

    private static String get(String url) throws Exception {
        // Sends a plain HTTP request through the service's local port used as an HTTP proxy, and
        // returns only the first line of the body.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(
                new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", LocalVpnService.ProxyPort)));
        return new BufferedReader(new InputStreamReader(c.getInputStream())).readLine();
    }
}
