package ellatix.ultragrid;

import com.fasterxml.jackson.databind.node.ObjectNode;

import ellatix.core.ApplicationFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Base of the factories starting UltraGrid programs. Configuration keys: "path" (the program)
 * and "arguments" (added to the command line of every application).
 */
public abstract class UltraGridApplicationFactory implements ApplicationFactory {

    private static final Logger logger = Logger.getLogger(UltraGridApplicationFactory.class);

    protected final String name;
    protected String path = null;
    protected String args = "";

    protected UltraGridApplicationFactory(String name) {
        this.name = name;
    }

    @Override
    public void setConfiguration(ObjectNode config) {
        // Every call resets both fields. A missing key sets path back to null and the arguments
        // back to empty text, even if an earlier call set them.
        path = config.get("path") == null ? null : config.get("path").asText();
        // asText("") returns the default for a JSON null, so "arguments": null gives empty text
        // rather than "null".
        args = config.get("arguments") == null ? "" : config.get("arguments").asText("");
    }

    @Override
    public String getName() {
        return name;
    }

    /**
     * @param config an application configuration, as made from {@link #newTemplate()}
     * @return what the program offers when started with this configuration
     */
    public abstract Capabilities readCapabilities(ObjectNode config);

    /**
     * Runs the command (program first) with "--capabilities" after the program, and reads each
     * "[cap] Key:" line followed by "[cap] (entry)" lines as the list of entries under Key.
     *
     * @return the capabilities, or the error if the program could not be run or failed
     */
    protected Capabilities readCapabilities(String command) {
        List<String> cmd = UltraGridController.parseArgs(command);
        // Index 1 puts the flag right after the program and before its other arguments, e.g.
        // [prog, --capabilities, -d, x]. The list needs at least the program name.
        cmd.add(1, "--capabilities");
        logger.debug("Reading capabilities: " + cmd);
        try {
            // Merging stderr into the read stream keeps error output in the parsed text. It also
            // keeps the process from blocking on a full, unread error pipe.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            Map<String, List<String>> map = new HashMap<>();
            List<String> section = null;
            try (BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    // 7 is the length of "[cap] (", so "[cap] (1920x1080)" gives the entry
                    // "1920x1080". An entry before any header line is dropped.
                    if (line.startsWith("[cap] (") && line.endsWith(")")) {
                        if (section != null) {
                            section.add(line.substring(7, line.length() - 1));
                        }
                    } else if (line.startsWith("[cap] ") && line.endsWith(":")) {
                        section = new LinkedList<>();
                        // 6 is the length of "[cap] ", so "[cap] codecs:" gives the key "codecs".
                        // A repeated header replaces the earlier list.
                        map.put(line.substring(6, line.length() - 1), section);
                    } else if (line.startsWith("[cap] ")) {
                        // Any other "[cap] " line ends the section. Lines without the prefix are
                        // skipped and leave the section open.
                        section = null;
                    }
                }
            }
            // The wait comes only after the output has been read to its end. Waiting first could
            // stall on a full output pipe.
            int exit = p.waitFor();
            if (exit != 0) {
                return new Capabilities("Reading capabilities exited with code " + exit + " (" + cmd + ")");
            }
            return new Capabilities(map);
        } catch (IOException | InterruptedException ex) {
            logger.warn("Failed to read capabilities of " + cmd, ex);
            return new Capabilities("Failed to read capabilities: " + ex);
        }
    }
}
