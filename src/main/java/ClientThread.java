/*
 * Sends one file event to the server over a socket and data streams that the caller opened and
 * shares with other threads. run first sends the event kind and then the file name, and reads one
 * server reply after each. For a created, original or modified file it then sends the file's
 * instructions as JSON, one at a time, and reads one reply for each. If the server answers an
 * instruction with its block-problem message, the instruction is resent as a new block that
 * carries its contents, and one more reply is read. The exchange for a file ends with the reply to
 * its EndUpdate instruction.
 */
import filesync.CopyBlockInstruction;
import filesync.Instruction;
import filesync.NewBlockInstruction;
import filesync.SynchronisedFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.Socket;

/**
 * Every instance reads and writes the same streams, so two running at once would interleave their
 * messages. The callers join each thread before they start another.
 */
public class ClientThread implements Runnable {

    /**
     * Used only on the create, original and modify paths, so it may be null for a delete.
     */
    SynchronisedFile fromFile;
    /**
     * Used only to print connection details when an exception is caught; all traffic goes through
     * in and out.
     */
    Socket s;
    /**
     * Sent as the second message. The server joins it to its own folder and refuses names that
     * land outside that folder.
     */
    String fromfilename;
    /**
     * Sent as the first message, and it also picks the branch in run.
     */
    String whathappened;
    DataInputStream in;
    DataOutputStream out;

    public ClientThread(SynchronisedFile ff, Socket socket, String wh,String ffn,DataInputStream i, DataOutputStream o) {
        this.fromFile = ff;
        this.s = socket;
        this.whathappened=wh;
        this.fromfilename = ffn;
        this.in = i;
        this.out = o;
    }

    public void run() {
        try {
            System.out.println("thread begining");

            // The server handles Original exactly like a create.
            if(whathappened.equals("ENTRY_CREATE")||whathappened.equals("Original")){

                System.out.println("[Client: I have created a file.]");

                out.writeUTF(whathappened);
                out.flush();
                // Each readUTF here waits for the server's acknowledgement, so every message sent
                // gets exactly one reply before the next one goes out.
                System.out.println(in.readUTF());

                out.writeUTF(fromfilename);
                out.flush();
                System.out.println(in.readUTF());

                // Called before NextInstruction is polled; the loop then sends instructions until
                // it reaches EndUpdate.
                fromFile.CheckFileState();
                Instruction inst;

                while ((inst = fromFile.NextInstruction()) != null) {

                    // After the single reply to EndUpdate the method returns, so nothing more is
                    // sent for this event.
                    if (inst.Type().equals("EndUpdate")) {
                        String msg = inst.ToJSON();
                        System.err.println("Sending: " + msg);
                        out.writeUTF(msg);
                        out.flush();
                        System.out.println("[Server: " + in.readUTF() + "]");
                        return;
                    } else {
                        String msg = inst.ToJSON();
                        System.err.println("Sending: " + msg);
                        out.writeUTF(msg);
                        out.flush();
                        // the server lacks the referenced block, so resend it with its contents
                        if(in.readUTF().equals("I have some problem with this block.")){
                            // Only a copy instruction refers to a block the server might lack, so
                            // the rejected instruction is cast in order to build its replacement.
                            Instruction upgraded = new NewBlockInstruction((CopyBlockInstruction) inst);
                            String msg2 = upgraded.ToJSON();
                            System.out.println("[Client: turn the CopyBlock to NewBlock.]");
                            System.err.println("Sending: " + msg2);
                            out.writeUTF(msg2);
                            out.flush();
                            // This extra reply acknowledges the replacement, and the loop then
                            // moves on to the next instruction.
                            System.out.println("[Server: " + in.readUTF());
                        }
                    }
                }
            }

            else if(whathappened.equals("ENTRY_DELETE")){
                // A delete sends only the event kind and the name. fromFile is never read here,
                // which is why the caller may pass null.
                System.out.println("[Client: I have deleted a file.]");
                out.writeUTF(whathappened);
                out.flush();
                System.out.println("send what happened");
                System.out.println(in.readUTF());


                out.writeUTF(fromfilename);
                out.flush();
                System.out.println("send filename");
                System.out.println(in.readUTF());
            }

            else if(whathappened.equals("ENTRY_MODIFY")){
                // Same exchange as a create; the server differs only in not making an empty file
                // first.
                System.out.println("I have modified a file.");

                out.writeUTF(whathappened);
                out.flush();
                System.out.println(in.readUTF());


                out.writeUTF(fromfilename);
                out.flush();
                System.out.println(in.readUTF());


                fromFile.CheckFileState();
                Instruction inst;
                while ((inst = fromFile.NextInstruction()) != null) {
                    if (inst.Type().equals("EndUpdate")) {
                        String msg = inst.ToJSON();
                        System.err.println("Sending: " + msg);
                        out.writeUTF(msg);
                        out.flush();
                        System.out.println("[Server: " + in.readUTF() + "]");
                        return;
                    } else {
                        String msg = inst.ToJSON();
                        System.err.println("Sending: " + msg);
                        out.writeUTF(msg);
                        out.flush();
                        // the server lacks the referenced block, so resend it with its contents
                        if(in.readUTF().equals("I have some problem with this block.")){
                            Instruction upgraded = new NewBlockInstruction((CopyBlockInstruction) inst);
                            String msg2 = upgraded.ToJSON();
                            System.out.println("[Client: turn the CopyBlock to NewBlock.]");
                            System.err.println("Sending: " + msg2);
                            out.writeUTF(msg2);
                            out.flush();
                            System.out.println("[Server: " + in.readUTF());
                        }
                    }
                }
            }
            else{
                // An unknown event kind sends nothing, so the streams stay in step with the
                // server.
                System.out.println("I have no idea about what happened.");
            }

        }catch(Exception e) {
            System.out.println("can u see me");
            System.out.println(s.isClosed());
            System.out.println("Socket:" + e.getMessage());
            System.out.println(s.getPort());
            System.out.println(s.isConnected());
            boolean isAA=(s==null);

            System.out.println("i AM A"+isAA);
            // The server is left waiting in the middle of this exchange, so the shared streams
            // cannot carry another event: the client stops here.
            System.exit(-1);
        }
    }
}
