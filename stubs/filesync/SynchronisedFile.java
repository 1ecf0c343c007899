package filesync;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;

/**
 * Replacement for the filesync library, written from this project's callers. A file is cut into
 * blocks of BLOCK_SIZE bytes, each named by a hash. The sending side turns the file's current
 * contents into instructions; the receiving side rebuilds the contents from them, taking a
 * CopyBlock from the blocks the file held when this object was made. A missing file counts as
 * empty.
 */
public class SynchronisedFile {

    private static final int BLOCK_SIZE = 1024;

    private final String filename;
    private final Map<String, byte[]> blocks = new HashMap<>();
    private final Queue<Instruction> instructions = new ArrayDeque<>();
    private final ByteArrayOutputStream update = new ByteArrayOutputStream();

    public SynchronisedFile(String filename) throws IOException {
        this.filename = filename;
        for (CopyBlockInstruction block : cut(read())) {
            blocks.put(block.hash, block.bytes);
        }
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Makes the pending instructions one update that describes the file as it is now, replacing
     * any not yet taken.
     */
    public synchronized void CheckFileState() throws IOException {
        instructions.clear();
        instructions.addAll(Arrays.asList(cut(read())));
        instructions.add(new Instruction("EndUpdate"));
    }

    /** The next pending instruction, "EndUpdate" last, then null. */
    public synchronized Instruction NextInstruction() {
        return instructions.poll();
    }

    public void ProcessInstruction(Instruction inst) throws IOException, BlockUnavailableException {
        if (inst instanceof CopyBlockInstruction) {
            byte[] block = blocks.get(((CopyBlockInstruction) inst).hash);
            if (block == null) {
                throw new BlockUnavailableException();
            }
            update.writeBytes(block);
        } else if (inst instanceof NewBlockInstruction) {
            update.writeBytes(((NewBlockInstruction) inst).bytes);
        } else if (inst.Type().equals("EndUpdate")) {
            Files.write(Paths.get(filename), update.toByteArray());
            update.reset();
        }
    }

    private byte[] read() throws IOException {
        try {
            return Files.readAllBytes(Paths.get(filename));
        } catch (NoSuchFileException e) {
            return new byte[0];
        }
    }

    private static CopyBlockInstruction[] cut(byte[] contents) {
        CopyBlockInstruction[] cut = new CopyBlockInstruction[(contents.length + BLOCK_SIZE - 1) / BLOCK_SIZE];
        for (int i = 0; i < cut.length; i++) {
            byte[] block = Arrays.copyOfRange(contents, i * BLOCK_SIZE, Math.min(contents.length, (i + 1) * BLOCK_SIZE));
            cut[i] = new CopyBlockInstruction(hash(block), block);
        }
        return cut;
    }

    private static String hash(byte[] block) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(block));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
