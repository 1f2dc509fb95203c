/*
 * Holds the parsed arguments; the constructor starts the list empty so callers can add and check
 * size without a null check.
 */
package app.sdk.config.model;

import java.util.ArrayList;
import java.util.List;

public class Sdk {
    public List<Argument> arguments;

    public Sdk() {
        this.arguments = new ArrayList<>();
    }

    @Override
    public String toString() {
        return "SDK{" +
                "arguments=" + this.arguments +
                '}';
    }
}
