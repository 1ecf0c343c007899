package filesync;

import com.google.gson.JsonObject;

/**
 * Replacement for the filesync library, written from this project's callers: one step of an
 * update of a file. Type() names the step and ToJSON() gives the form it travels in.
 */
public class Instruction {

    private final String type;

    Instruction(String type) {
        this.type = type;
    }

    public String Type() {
        return type;
    }

    public String ToJSON() {
        JsonObject json = new JsonObject();
        json.addProperty("Type", type);
        addFields(json);
        return json.toString();
    }

    void addFields(JsonObject json) {
    }
}
