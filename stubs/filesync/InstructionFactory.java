package filesync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Base64;

/**
 * Replacement for the filesync library, written from this project's callers: turns the JSON of
 * Instruction.ToJSON() back into the instruction.
 */
public class InstructionFactory {

    public Instruction FromJSON(String msg) {
        JsonObject json = JsonParser.parseString(msg).getAsJsonObject();
        String type = json.get("Type").getAsString();
        switch (type) {
            case "CopyBlock":
                return new CopyBlockInstruction(json.get("hash").getAsString(), null);
            case "NewBlock":
                return new NewBlockInstruction(Base64.getDecoder().decode(json.get("bytes").getAsString()));
            default:
                return new Instruction(type);
        }
    }
}
