package filesync;

import com.google.gson.JsonObject;

/**
 * Replacement for the filesync library, written from this project's callers: names a block by
 * its hash. Only the hash travels; the bytes stay here, so that a NewBlockInstruction can be made
 * when the receiver lacks the block.
 */
public class CopyBlockInstruction extends Instruction {

    final String hash;
    final byte[] bytes;

    CopyBlockInstruction(String hash, byte[] bytes) {
        super("CopyBlock");
        this.hash = hash;
        this.bytes = bytes;
    }

    @Override
    void addFields(JsonObject json) {
        json.addProperty("hash", hash);
    }
}
