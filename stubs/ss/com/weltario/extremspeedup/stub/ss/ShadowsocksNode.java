/*
 * Stand-in for a Shadowsocks node (the servers the API hands out can't be had; this is not their
 * software). A small plain-Java server: accepts TCP, reads the stream-cipher header (IV, then the
 * encrypted address: type 1 IPv4 / 3 domain / 4 IPv6, host, port), connects to the asked host and
 * relays both ways. Cipher: aes-128/192/256-cfb (CFB with 128-bit feedback), key from the password by
 * EVP_BytesToKey(MD5). Start: new ShadowsocksNode(port, method, password).start() in tests (port 0 =
 * any free port, see getPort()), or main([port [method [password]]]), defaults 8388 aes-256-cfb
 * stub-node-pass (the ss_node of the API stub's stub-data.json).
 */
package com.weltario.extremspeedup.stub.ss;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps a Shadowsocks stream-cipher TCP relay inside the same process. start() opens the listening
 * socket and an acceptor thread, and each accepted client gets its own daemon thread running
 * serve(). serve() decrypts the address header with a Cfb keyed by bytesToKey, connects to the
 * target, sends back a fresh IV of its own, then pumps both directions through relay(). getPort()
 * and stop() read serverSocket, so they need start() first.
 */
public class ShadowsocksNode {
    private final int port;
    private final byte[] key;
    private ServerSocket serverSocket;

    public ShadowsocksNode(int port, String method, String password) throws GeneralSecurityException {
        // Only the three AES-CFB stream methods pass this check. A real Shadowsocks server also
        // accepts other methods, such as the AEAD ciphers, which here throw
        // IllegalArgumentException.
        if (!method.matches("aes-(128|192|256)-cfb")) {
            throw new IllegalArgumentException("unsupported method " + method);
        }
        this.port = port;
        this.key = bytesToKey(password, Integer.parseInt(method.substring(4, 7)) / 8);
    }

    public ShadowsocksNode start() throws IOException {
        // Binds to the loopback address only, whatever port is given, so only the same host can
        // reach the node. A real server listens on its configured address.
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket client = serverSocket.accept();
                        daemon(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        });
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    private void serve(Socket client) {
        Socket target = null;
        try {
            DataInputStream in = new DataInputStream(client.getInputStream());
            byte[] iv = new byte[16];
            in.readFully(iv);
            final Cfb decrypt = new Cfb(key, iv, false);
            int type = readByte(in, decrypt);
            String host;
            if (type == 3) {
                byte[] name = readBytes(in, decrypt, readByte(in, decrypt));
                host = new String(name, StandardCharsets.ISO_8859_1);
            } else if (type == 1 || type == 4) {
                host = InetAddress.getByAddress(readBytes(in, decrypt, type == 1 ? 4 : 16)).getHostAddress();
            } else {
                throw new IOException("bad address type " + type);
            }
            int targetPort = (readByte(in, decrypt) << 8) | readByte(in, decrypt);
            target = new Socket(host, targetPort);
            System.out.println("[ss-node] " + host + ":" + targetPort);

            byte[] replyIv = new byte[16];
            new SecureRandom().nextBytes(replyIv);
            final OutputStream clientOut = client.getOutputStream();
            clientOut.write(replyIv);
            clientOut.flush();
            final Cfb encrypt = new Cfb(key, replyIv, true);
            final Socket up = target;
            final InputStream clientIn = in;
            Thread upstream = daemon(new Runnable() {
                @Override
                public void run() {
                    relay(clientIn, up, decrypt);
                }
            });
            relay(target.getInputStream(), client, encrypt);
            upstream.join();
        } catch (Exception e) {
            System.out.println("[ss-node] " + e);
        } finally {
            close(client);
            close(target);
        }
    }

    /** Copies in -> to's output through the cipher; at the end half-closes the receiving side. */
    private static void relay(InputStream in, Socket to, Cfb cipher) {
        byte[] buffer = new byte[8192];
        try {
            OutputStream out = to.getOutputStream();
            int n;
            while ((n = in.read(buffer)) != -1) {
                cipher.apply(buffer, 0, n);
                out.write(buffer, 0, n);
                out.flush();
            }
            to.shutdownOutput();
        } catch (Exception e) {
            close(to);
        }
    }

    private static int readByte(DataInputStream in, Cfb cipher) throws Exception {
        return readBytes(in, cipher, 1)[0] & 0xFF;
    }

    private static byte[] readBytes(DataInputStream in, Cfb cipher, int length) throws Exception {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        cipher.apply(bytes, 0, length);
        return bytes;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        thread.start();
        return thread;
    }

    private static void close(Socket socket) {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            // ignore
        }
    }

    /** EVP_BytesToKey with MD5 and no salt: D1 = MD5(pw), Di = MD5(Di-1 + pw), key = D1 D2 ... */
    static byte[] bytesToKey(String password, int length) throws GeneralSecurityException {
        byte[] pw = password.getBytes(StandardCharsets.UTF_8);
        byte[] key = new byte[length];
        byte[] block = new byte[0];
        int filled = 0;
        while (filled < length) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(block);
            block = md5.digest(pw);
            int count = Math.min(block.length, length - filled);
            System.arraycopy(block, 0, key, filled, count);
            filled += count;
        }
        return key;
    }

    /** AES in CFB mode with full-block feedback, byte by byte (a stream, never waits for a whole block). */
    static class Cfb {
        private final Cipher aes;
        private final byte[] shift;
        private final byte[] pad = new byte[16];
        private final boolean encrypting;
        private int index;

        Cfb(byte[] key, byte[] iv, boolean encrypting) throws GeneralSecurityException {
            aes = Cipher.getInstance("AES/ECB/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            shift = iv.clone();
            this.encrypting = encrypting;
        }

        void apply(byte[] data, int offset, int length) throws GeneralSecurityException {
            for (int i = offset; i < offset + length; i++) {
                if (index == 0) {
                    aes.doFinal(shift, 0, 16, pad, 0);
                }
                byte cipherByte = encrypting ? (byte) (data[i] ^ pad[index]) : data[i];
                data[i] ^= pad[index];
                shift[index] = cipherByte;
                index = (index + 1) % 16;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8388;
        String method = args.length > 1 ? args[1] : "aes-256-cfb";
        String password = args.length > 2 ? args[2] : "stub-node-pass";
        ShadowsocksNode node = new ShadowsocksNode(port, method, password).start();
        System.out.println("Shadowsocks stub node on 127.0.0.1:" + node.getPort() + " (" + method + ")");
        Thread.currentThread().join();
    }
}
