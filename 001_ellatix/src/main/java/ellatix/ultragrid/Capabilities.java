/*
 * Holds the outcome of a capabilities query: either an error message or a map from names to lists
 * of strings, never both, since each constructor sets one field and leaves the other null. Callers
 * check succeeded() or call getCapabilities(), which turns the error case into an IOException.
 */
package ellatix.ultragrid;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Capabilities
implements Serializable {

    private final String errorMessage;
    private final HashMap<String, LinkedList<String>> capabilities;

    Capabilities(String errorMessage) {
        if (errorMessage == null) {
            throw new NullPointerException("Cannot set null error message");
        }
        this.errorMessage = errorMessage;
        capabilities = null;
    }

    /**
     * Each list is copied into a new LinkedList, so later changes to the caller's lists do not
     * show here; a null map throws NullPointerException at the loop.
     */
    Capabilities(Map<String, List<String>> capabilities) {
        errorMessage = null;
        HashMap<String, LinkedList<String>> copy = new HashMap<>();
        for (Map.Entry<String, List<String>> entry : capabilities.entrySet()) {
            copy.put(entry.getKey(), new LinkedList<>(entry.getValue()));
        }
        this.capabilities = copy;
    }

    public Map<String, LinkedList<String>> getCapabilities() throws IOException {
        if (capabilities == null) {
            throw new IOException(errorMessage);
        }
        return capabilities;
    }

    public boolean succeeded() {
        return capabilities != null;
    }

    public String getError() {
        if (capabilities != null) {
            return "Operation successfull";
        }
        return errorMessage;
    }

    @Override
    public String toString() {
        if (capabilities != null) {
            StringBuilder sb = new StringBuilder("Capabilities: ");
            for (Map.Entry<String, LinkedList<String>> entry : capabilities.entrySet()) {
                sb.append(entry.getKey() + "(" + entry.getValue().size() + "), ");
            }
            // Removes the trailing ", " after the last entry, so {"a": [x, y]} gives
            // "Capabilities: a(2)", while an empty map leaves just "Capabilities".
            sb.delete(sb.length() - 2, sb.length());
            return sb.toString();
        } else {
            return "Error: " + getError();
        }
    }
}
