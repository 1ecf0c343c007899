import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayDeque;
import java.util.Queue;

import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

/**
 * Watches one folder for created, deleted and modified files and hands the events out one at a
 * time, in the order they happened.
 */
public class WatchDirectory {

    public String eventHappened;
    public String changedFileName;
    public String changedFilePath;

    private final Path dir;
    private final WatchService watcher;
    private final Queue<WatchEvent<?>> pending = new ArrayDeque<>();

    public WatchDirectory(Path dir) throws IOException {
        this.dir = dir;
        this.watcher = dir.getFileSystem().newWatchService();
        dir.register(watcher, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
    }

    /**
     * Waits for the next event and records its kind, file name and full path. Events that arrive
     * together are kept for the following calls.
     */
    public void processEvents() throws InterruptedException {
        // A key can carry only overflows, or nothing, so wait again until at least one named event
        // is queued.
        while (pending.isEmpty()) {
            WatchKey key = watcher.take();
            for (WatchEvent<?> event : key.pollEvents()) {
                // An overflow names no file: it only says that events were lost.
                if (event.kind() != OVERFLOW) {
                    pending.add(event);
                }
            }
            // Without reset the key is not queued again, and no later events for the folder
            // arrive.
            key.reset();
        }
        WatchEvent<?> event = pending.remove();
        Path name = (Path) event.context();
        // The fields hold the kind's name, such as ENTRY_CREATE, and a context that is a name
        // relative to dir.
        eventHappened = event.kind().name();
        changedFileName = name.toString();
        changedFilePath = dir.resolve(name).toString();
    }
}
