/*
 * Starts TCPServer.main once for the whole class, on a daemon thread, with a free port and a
 * temporary server folder kept in static fields that every test reads. Tests then reach it over
 * real sockets in one of three ways: by running ClientThread directly through send, by writing raw
 * UTF strings, or by starting TCPClient or TCPServer as a separate JVM. Each test checks the
 * result only on disk or in process output. Because the server is started asynchronously, every
 * connection goes through connect, which retries until the server listens.
 */
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import filesync.SynchronisedFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/**
 * Runs TCPServer.main on a free port and a temporary folder, and sends it files over real
 * sockets, as ClientThread or as a TCPClient process.
 */
public class SyncTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    static int port;
    static Path server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed before the server thread
        // starts so that the server can bind the same port.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server = tmp.newFolder("server").toPath();
        Thread thread = new Thread(() -> {
            try {
                // The folder is passed with a trailing separator; the wrong-arguments test uses
                // the same folder and port settings in other forms.
                TCPServer.main(new String[] {"-f", server + File.separator, "-p", String.valueOf(port)});
            } catch (Exception e) {
                // An uncaught exception only ends this thread, so a server that fails to start
                // shows up as connect giving up.
                throw new RuntimeException(e);
            }
        });
        // A daemon thread does not keep the JVM alive once the tests finish.
        thread.setDaemon(true);
        thread.start();
    }

    static Socket connect() throws Exception {
        // There are 101 attempts 100 ms apart, so the server gets about ten seconds to start
        // listening.
        for (int tries = 0; ; tries++) {
            try {
                Socket socket = new Socket("localhost", port);
                // A twenty-second read timeout makes a silent server fail the test instead of
                // blocking it.
                socket.setSoTimeout(20000);
                return socket;
            } catch (IOException e) {
                if (tries == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    static byte[] randomBytes(int length) {
        byte[] bytes = new byte[length];
        // Seeding with the length means equal lengths give equal bytes, so two calls to
        // randomBytes(10) return the same array.
        new Random(length).nextBytes(bytes);
        return bytes;
    }

    /** Sends one event for the file as ClientThread does, on a connection of its own. */
    static void send(String event, Path file) throws Exception {
        try (Socket socket = connect()) {
            // run is called on this thread, so send returns only after the whole exchange; the try
            // then closes the socket.
            new ClientThread(new SynchronisedFile(file.toString()), socket, event, file.getFileName().toString(),
                    new DataInputStream(socket.getInputStream()), new DataOutputStream(socket.getOutputStream())).run();
        }
    }

    /** A client that connects now creates the file: the server's copy has the same bytes. */
    static void assertNextClientIsServed(String name) throws Exception {
        // A fresh folder for each call keeps client files apart from each other and from the
        // server folder.
        Path file = tmp.newFolder().toPath().resolve(name);
        Files.write(file, randomBytes(10));
        send("ENTRY_CREATE", file);
        assertArrayEquals(Files.readAllBytes(file), Files.readAllBytes(server.resolve(name)));
    }

    /** A TCPClient or TCPServer process on this test's class path. */
    static ProcessBuilder program(String... mainAndArgs) {
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path")));
        command.addAll(Arrays.asList(mainAndArgs));
        // Merging stderr into stdout lets one stream be read for the usage text.
        return new ProcessBuilder(command).redirectErrorStream(true);
    }

    /** Waits, with a bound, until the file holds these bytes, or is gone when they are null. */
    static void awaitContents(Path file, byte[] expected) throws Exception {
        byte[] actual = null;
        // The bound is 600 tries of 100 ms, about one minute; the final assert reports the last
        // value read.
        for (int tries = 0; tries < 600; tries++) {
            try {
                actual = Files.readAllBytes(file);
            } catch (NoSuchFileException e) {
                // An absent file reads as null, and Arrays.equals(null, null) is true, so
                // expecting null waits for deletion.
                actual = null;
            }
            if (Arrays.equals(expected, actual)) {
                return;
            }
            Thread.sleep(100);
        }
        assertArrayEquals(expected, actual);
    }

    @Test
    public void wrongArgumentsPrintTheUsageLineAndExit() throws Exception {
        String[][] wrong = {
            {"TCPServer", "-f", server.toString(), "-p", "0"}, {"TCPServer", "-f", server + "/"},
            {"TCPClient", "-f", server.toString(), "-h", "localhost"}};
        for (String[] args : wrong) {
            Process process = program(args).start();
            assertTrue(process.waitFor(20, TimeUnit.SECONDS));
            String output = new String(process.getInputStream().readAllBytes());
            assertTrue(output, output.startsWith("Please enter"));
            assertNotEquals(0, process.exitValue());
        }
    }

    @Test
    public void originalFileReplacesTheServersOlderCopy() throws Exception {
        byte[] contents = randomBytes(5000);
        Path file = tmp.newFolder().toPath().resolve("original.bin");
        Files.write(file, contents);
        // With 1024-byte blocks, the old copy shares blocks 0 and 1 with the new contents, and
        // block 2 (bytes 2048 to 3071) differs through the flip at 2500 and the cut at 3000.
        byte[] older = Arrays.copyOf(contents, 3000);
        older[2500] ^= 1;
        Files.write(server.resolve("original.bin"), older);

        send("Original", file);

        assertArrayEquals(contents, Files.readAllBytes(server.resolve("original.bin")));
    }

    @Test
    public void serverServesTheNextClientAfterOneQuits() throws Exception {
        // This client connects and leaves without sending anything.
        connect().close();
        assertNextClientIsServed("next.txt");
    }

    @Test
    public void namesOutsideTheServerFolderEndTheConnectionAndTouchNothing() throws Exception {
        Path outside = server.resolveSibling("victim.txt");
        Files.write(outside, randomBytes(10));
        String[][] requests = {
            {"ENTRY_CREATE", "../outside.txt"}, {"ENTRY_DELETE", "../victim.txt"}, {"ENTRY_DELETE", "."}};
        for (String[] request : requests) {
            try (Socket socket = connect()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                out.writeUTF(request[0]);
                // The server's reply to the event is read and ignored before the name is sent.
                in.readUTF();
                out.writeUTF(request[1]);
                // The server closes the connection, so readUTF fails with an IOException such as
                // EOFException.
                assertThrows(IOException.class, in::readUTF);
            }
        }
        assertFalse(Files.exists(server.resolveSibling("outside.txt")));
        assertTrue(Files.exists(outside));
        assertTrue(Files.isDirectory(server));
        assertNextClientIsServed("after-refusal.txt");
    }

    @Test
    public void clientSendsExistingFilesThenCreatesModificationsAndDeletes() throws Exception {
        Path client = tmp.newFolder("client").toPath();
        byte[] contents = randomBytes(4000);
        for (String name : new String[] {"one.bin", "two.bin", "three.bin"}) {
            Files.write(client.resolve(name), contents);
        }
        Files.createDirectory(client.resolve("folder"));
        // The client sends the files in the folder's own order. While it pauses after file k,
        // that file is deleted, and file k + 1, which comes next, must still be sent.
        File[] existing = client.toFile().listFiles();
        int k = 0;
        // The loop finds two files next to each other. With four entries and one directory: a
        // directory at 0 gives k = 1, at 1 gives k = 2, and at 2 or 3 gives k = 0.
        while (existing[k].isDirectory() || existing[k + 1].isDirectory()) {
            k++;
        }
        Process process = program("TCPClient", "-f", client.toString(), "-h", "localhost", "-p", String.valueOf(port))
                .redirectOutput(new File("target/client.log")).start();
        try {
            awaitContents(server.resolve(existing[k].getName()), contents);
            Files.delete(existing[k].toPath());
            awaitContents(server.resolve(existing[k + 1].getName()), contents);
            awaitContents(server.resolve(existing[k].getName()), null);

            Files.createDirectory(client.resolve("made"));
            Files.write(client.resolve("created.txt"), "text\n".getBytes());
            awaitContents(server.resolve("created.txt"), "text\n".getBytes());

            // Byte 1500 lies in block 1; padding to 4100 with zeros also changes block 3 and adds
            // block 4.
            contents[1500] ^= 1;
            byte[] modified = Arrays.copyOf(contents, 4100);
            Files.write(existing[k + 1].toPath(), modified);
            awaitContents(server.resolve(existing[k + 1].getName()), modified);
        } finally {
            // Waiting after destroy keeps the client from outliving the test and its temporary
            // folders.
            process.destroy();
            process.waitFor();
        }
    }
}
