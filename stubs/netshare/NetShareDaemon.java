/*
 * Stand-in for the phone's netshare daemon, a root service of the system that cannot be had here.
 * It listens on the local socket /dev/socket/netshare and answers each command read from a
 * connection with one reply, keeping the connection open:
 *   mount iocharset=utf8,username=U,pass=P IP SHARE  -> SUCCESS, ERROR2 (user or password
 *       refused by the SMB server), ERROR (other failures). The share's folders and files are
 *       copied through jcifs to /data/local_neighbour/IP/SHARE; an empty user is a guest.
 *   umount IP SHARE -> SUCCESS once that folder is removed.
 * Run on its own with main(), or started and stopped by the tests that need it.
 */
package netshare;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

public class NetShareDaemon {
    public static final String SOCKET = "/dev/socket/netshare";
    public static final String MOUNT_ROOT = "/data/local_neighbour/";

    private static ServerSocketChannel sServer;
    private static final Set<SocketChannel> sClients = ConcurrentHashMap.newKeySet();

    public static void main(String[] args) throws Exception {
        start().join();
    }

    public static synchronized Thread start() throws IOException {
        Path path = Path.of(SOCKET);
        Files.createDirectories(path.getParent());
        Files.deleteIfExists(path);
        final ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        sServer = server;
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    SocketChannel client = server.accept();
                    sClients.add(client);
                    new Thread(() -> serve(client), "netshare-client").start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }, "netshare-accept");
        accept.setDaemon(true);
        accept.start();
        return accept;
    }

    public static synchronized void stop() throws IOException {
        if (sServer != null) {
            sServer.close();
            sServer = null;
        }
        for (SocketChannel client : sClients) {
            client.close();
        }
        sClients.clear();
        Files.deleteIfExists(Path.of(SOCKET));
    }

    private static void serve(SocketChannel client) {
        ByteBuffer buf = ByteBuffer.allocate(1024);
        try (SocketChannel c = client) {
            while (c.read(buf) > 0) {
                String reply = handle(new String(buf.array(), 0, buf.position(), StandardCharsets.UTF_8).trim());
                buf.clear();
                c.write(ByteBuffer.wrap(reply.getBytes(StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // client went away
        }
    }

    static String handle(String command) {
        String[] parts = command.split(" ");
        try {
            if (parts.length == 4 && parts[0].equals("mount")) {
                String user = "";
                String pass = "";
                for (String option : parts[1].split(",")) {
                    if (option.startsWith("username=")) {
                        user = option.substring("username=".length());
                    } else if (option.startsWith("pass=")) {
                        pass = option.substring("pass=".length());
                    }
                }
                return mount(user, pass, parts[2], parts[3]);
            } else if (parts.length == 3 && parts[0].equals("umount")) {
                delete(new File(MOUNT_ROOT + parts[1] + "/" + parts[2]));
                return "SUCCESS";
            }
            return "ERROR";
        } catch (SmbAuthException e) {
            return "ERROR2";
        } catch (IOException e) {
            return "ERROR";
        }
    }

    private static String mount(String user, String pass, String ip, String share) throws IOException {
        NtlmPasswordAuthentication auth = user.isEmpty()
                ? new NtlmPasswordAuthentication(null, "GUEST", "")
                : new NtlmPasswordAuthentication(null, user, pass);
        SmbFile remote = new SmbFile("smb://" + ip + "/" + share + "/", auth);
        File local = new File(MOUNT_ROOT + ip + "/" + share);
        remote.listFiles(); // the server checks the user here
        delete(local);
        copy(remote, local);
        return "SUCCESS";
    }

    private static void copy(SmbFile remote, File local) throws IOException {
        if (remote.isDirectory()) {
            local.mkdirs();
            for (SmbFile child : remote.listFiles()) {
                copy(child, new File(local, child.getName().replace("/", "")));
            }
        } else {
            try (InputStream in = remote.getInputStream(); OutputStream out = new FileOutputStream(local)) {
                in.transferTo(out);
            }
        }
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
