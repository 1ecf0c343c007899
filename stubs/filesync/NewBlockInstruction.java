package filesync;

import com.google.gson.JsonObject;

import java.util.Base64;

/**
 * Replacement for the filesync library, written from this project's callers: a block sent with
 * its bytes, in Base64.
 */
public class NewBlockInstruction extends Instruction {

    final byte[] bytes;

    public NewBlockInstruction(CopyBlockInstruction copy) {
        this(copy.bytes);
    }

    NewBlockInstruction(byte[] bytes) {
        super("NewBlock");
        this.bytes = bytes;
    }

    @Override
    void addFields(JsonObject json) {
        json.addProperty("bytes", Base64.getEncoder().encodeToString(bytes));
    }
}
