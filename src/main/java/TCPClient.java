/*
 * Command-line client that mirrors one local folder onto a server over a single TCP connection. It
 * first sends every file already in the folder, then loops forever: it waits for a change reported
 * by the directory watcher and hands each change to a new ClientThread. All threads share the one
 * socket and its two data streams. Each thread is joined before the next starts, so only one
 * exchange is on the wire at a time.
 */
import filesync.SynchronisedFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TCPClient {
    public static String  IP_ADDR = "localhost";
    public static int PORT = 4444;
    static String path= "/Users/exampleuser/DS/Client";

    /**
     * Expects exactly six arguments and reads them by position: args[1] is the folder, args[3] the
     * host and args[5] the port. args[0], args[2] and args[4] are not examined. Any other count
     * prints usage and exits.
     */
    public static void main(String args[]) throws InterruptedException, IOException {

        if (args.length != 6) {
            usage();
        }
        else {

            IP_ADDR = args[3];
            path = args[1];
            PORT =  Integer.valueOf(args[5]);

        }


        File ClientDirectory = new File(path);
        Path pathdir = Paths.get(path);

        // The connection opens before the watcher is created and stays open for the client's whole
        // life; a refused connection throws out of main.
        Socket s= new Socket(IP_ADDR, PORT);
        WatchDirectory one = new WatchDirectory(pathdir);

        DataInputStream in = new DataInputStream(s.getInputStream());
        DataOutputStream out = new DataOutputStream(s.getOutputStream());


        // Every file already in the folder is sent as "Original". The 10 second pause before
        // starting the next file's thread spaces out the threads that share the same streams.
        // The folder is listed once, so that a file deleted meanwhile shifts no other file out of
        // the loop. Subfolders are not sent: only the files directly in this folder are.
        File[] existedFiles = ClientDirectory.listFiles(File::isFile);
        for(int i=0; i<existedFiles.length;i++){
            System.out.println("[Client: I am going to synchronise the existed files. It may take a long time, please be patient.]");
            SynchronisedFile fromFile = new SynchronisedFile(existedFiles[i].getAbsolutePath());
            Thread b = new Thread(new ClientThread(fromFile,s,"Original",existedFiles[i].getName(),in,out));
            System.out.println("print the file name!"+fromFile.getFilename());
            b.start();
            b.join();
            Thread.sleep(10000);

        }

        System.out.println("[Client: I have finished synchronising all the existed files. Now you can create, delete, or modify a file.]");

        while(true){
            System.out.println("[Client: I'm preparing for another transmission.]");

            // Asks the watcher for the next change. After this call, its fields hold the file
            // name, the full path and the event kind for that change.
            one.processEvents();
            System.out.println(one.changedFileName);
            System.out.println(one.eventHappened);
            // Changes to subfolders are skipped, which matches the startup pass that sends only
            // plain files.
            if (new File(one.changedFilePath).isDirectory()) {
                continue;
            }

            if(one.eventHappened.equals("ENTRY_CREATE")){

                SynchronisedFile fromFile = new SynchronisedFile(one.changedFilePath);
                fromFile.CheckFileState();

                Thread b = new Thread(new ClientThread(fromFile,s,one.eventHappened, one.changedFileName,in,out));
                b.start();
                b.join();
                System.out.println("Connection Established!");

            }
            else if(one.eventHappened.equals("ENTRY_DELETE")) {

                // A delete needs no file content, so the thread gets null in place of a
                // SynchronisedFile.
                SynchronisedFile fromFile =null;
                Thread c = new Thread(new ClientThread(fromFile,s,one.eventHappened, one.changedFileName,in,out));
                c.start();
                c.join();
                System.out.println("Connection Established!");
            }

            else if(one.eventHappened.equals("ENTRY_MODIFY")) {

                SynchronisedFile fromFile = new SynchronisedFile(one.changedFilePath);
                fromFile.CheckFileState();

                Thread d = new Thread(new ClientThread(fromFile,s,one.eventHappened, one.changedFileName,in,out));
                d.start();
                d.join();
                System.out.println("Connection Established!");

            }
            else
                System.out.println("What has happened?");

        }

    }

    public static void usage() {
        System.err.println("Please enter -f folder-path -h hostname [-p port]");
        System.exit(-1);
    }
}
