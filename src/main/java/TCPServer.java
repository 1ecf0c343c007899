/*
 * Server side of the folder mirror. It listens on one port, serves one client connection at a time
 * and applies that client's file events to its own folder. Each event begins with its kind and the
 * file name, and each of these is acknowledged. For created, original and modified files, the
 * instructions that follow are rebuilt from JSON and applied to the server copy, with one reply
 * per instruction. A missing block is answered with a problem message, and the client's
 * replacement instruction is then read and applied.
 */
import filesync.BlockUnavailableException;
import filesync.Instruction;
import filesync.InstructionFactory;
import filesync.SynchronisedFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class TCPServer {

    public static String ServerDirectoryPath = "/Users/exampleuser/DS/Server/";
    public static String IP_ADDR = "localhost";
    public static int PORT = 4444;
    static String lastfile = "";

    public static void main(String[] args) throws IOException, InterruptedException, BlockUnavailableException {

        // Needs exactly four arguments, read by position: args[1] is the folder, which must end
        // with '/' or '\\', and args[3] is the port. usage exits the process, so the assignments
        // below run only for valid input.
        if (args.length == 4) {
            if (!args[1].endsWith("/") && !args[1].endsWith("\\")) {
                usage();
            }
            ServerDirectoryPath = args[1];
            PORT = Integer.valueOf(args[3]);
        } else {
            usage();
        }
        try (ServerSocket server = new ServerSocket(PORT)) {
            System.out.println("Server starts working...");
            // Connections are served one after another. The next accept waits until serveClient
            // throws, which for a client that disconnects is an EOFException from readUTF;
            // try-with-resources then closes the socket.
            while (true) {
                try (Socket socket = server.accept()) {
                    serveClient(socket);
                } catch (IOException e) {
                    System.out.println("[Server: the connection has ended: " + e + "]");
                }

            }

        }
    }

    private static void serveClient(Socket socket) throws InterruptedException, IOException, BlockUnavailableException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        String eventstatus;
        String fromfile;

        // Each pass handles one event. The loop has no exit of its own and ends only through an
        // exception.
        while (true) {
            System.out.println("[Server: I'am ready for receiving next transmission.]");
            eventstatus = in.readUTF();
            System.out.println("I should be the status" + eventstatus);

            if (eventstatus.equals("ENTRY_CREATE") || eventstatus.equals("Original")) {
                out.writeUTF("[Server: Okey, I know this file has been created!]");
                out.flush();
                fromfile = in.readUTF();
                // Resolved before the reply, so an out-of-folder name gets no acknowledgement: the
                // IOException ends this connection.
                File createInServer = resolveInServer(fromfile);
                out.writeUTF("[Server: You can go on. I know the file is: " + fromfile+"]");
                out.flush();

                //create that file in server side

                createInServer.createNewFile();

                //create a ServerSide file
                SynchronisedFile toFile = new SynchronisedFile(createInServer.getAbsolutePath());
                InstructionFactory instFact = new InstructionFactory();
                // flag stays 1 until EndUpdate arrives. Every other instruction gets one reply, or
                // two when a block is missing.
                int flag=1;
                while (flag == 1) {
                    String msg = in.readUTF();
                    Instruction receivedInst = instFact.FromJSON(msg);
                    if (receivedInst.Type().equals("EndUpdate")) {
                        toFile.ProcessInstruction(receivedInst);
                        out.writeUTF("I have finished receiving this file. You can continue.");
                        out.flush();
                        flag=0;

                    }
                    else {
                        try {
                            toFile.ProcessInstruction(receivedInst);
                            out.writeUTF("I have no problem with this block, you can continue!");
                            out.flush();

                        } catch (IOException e) {
                            e.printStackTrace();
                            System.exit(-1);
                        } catch (BlockUnavailableException e) {
                            try {
                                out.writeUTF("I have some problem with this block.");
                                out.flush();
                                String msg2 = in.readUTF();
                                Instruction receivedInst2 = instFact.FromJSON(msg2);
                                toFile.ProcessInstruction(receivedInst2);
                                out.writeUTF("I have received the NewBlock! Thank you!");
                                out.flush();

                            } catch (IOException e1) {
                                e1.printStackTrace();
                                System.exit(-1);
                            } catch (BlockUnavailableException e1) {
                                assert (false);
                            }
                        }
                    }
                }

            }

            else if(eventstatus.equals("ENTRY_DELETE")){
                out.writeUTF("[Server: Okey, I know this file has been deleted!]");
                out.flush();

                String fromfile2 = in.readUTF();
                // The reply goes out before the delete. A name with no matching file leaves the
                // folder unchanged, and the client gets the same reply.
                File deleteInServer = resolveInServer(fromfile2);
                out.writeUTF("[Server: You can go on.]");
                out.flush();
                deleteInServer.delete();

            }
            else if(eventstatus.equals("ENTRY_MODIFY")) {
                out.writeUTF("[Server: Okey, I know this file has been modified.!]");
                out.flush();

                String fromfile3 = in.readUTF();
                File modifyInServer = resolveInServer(fromfile3);
                out.writeUTF("[Server: You can go on.]");
                out.flush();
                // No createNewFile call is made here; the instructions are applied to whatever
                // file the name resolves to.
                SynchronisedFile toFile = new SynchronisedFile(modifyInServer.getAbsolutePath());
                InstructionFactory instFact = new InstructionFactory();

                int flag=1;
                while (flag == 1) {
                    String msg = in.readUTF();
                    Instruction receivedInst = instFact.FromJSON(msg);
                    if (receivedInst.Type().equals("EndUpdate")) {
                        toFile.ProcessInstruction(receivedInst);
                        out.writeUTF("I have finished receiving this file. You can continue.");
                        out.flush();
                        flag=0;

                    }
                    else {
                        try {
                            toFile.ProcessInstruction(receivedInst);
                            out.writeUTF("I have no problem with this block, you can continue!");
                            out.flush();

                        } catch (IOException e) {
                            e.printStackTrace();
                            System.exit(-1);
                        } catch (BlockUnavailableException e) {
                            try {
                                out.writeUTF("I have some problem with this block.");
                                out.flush();
                                String msg2 = in.readUTF();
                                Instruction receivedInst2 = instFact.FromJSON(msg2);
                                toFile.ProcessInstruction(receivedInst2);
                                out.writeUTF("I have received the NewBlock! Thank you!");
                                out.flush();

                            } catch (IOException e1) {
                                e1.printStackTrace();
                                System.exit(-1);
                            } catch (BlockUnavailableException e1) {
                                assert (false);
                            }
                        }
                    }
                }
            }
            else{
                // An unknown kind gets no reply, and the loop reads the next string as a new event
                // kind.
                System.out.println("I have no idea.");
            }
        }


    }

    /**
     * Maps a client-supplied name to a file inside the server folder. Both paths are made
     * canonical, so "..", "." and symbolic links are resolved before the check. For example, with
     * folder /srv/, "a.txt" becomes /srv/a.txt and is accepted, while "../b" becomes /b and is
     * rejected. "" or "." resolve to /srv itself and are rejected as well. The unresolved target
     * is returned.
     */
    private static File resolveInServer(String name) throws IOException {
        File target = new File(ServerDirectoryPath, name);
        File base = new File(ServerDirectoryPath).getCanonicalFile();
        File canonical = target.getCanonicalFile();
        if (canonical.equals(base) || !canonical.toPath().startsWith(base.toPath())) {
            throw new IOException("File name outside the server folder: " + name);
        }
        return target;
    }

    public static void usage() {
        System.err.println("Please enter: -f folder-path [-p port]. NOTE: please make sure your folder-path ends up with '/' or ''.");
        System.exit(-1);
    }
}
