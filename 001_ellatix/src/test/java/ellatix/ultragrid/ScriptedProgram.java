package ellatix.ultragrid;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A quick bash program in place of uv or hd-rum-transcode: with --capabilities it prints the
 * given text (and exits 3 if told to fail); otherwise it records its arguments as one line
 * "[arg][arg]...", connects back to its control port, answers each command "200 OK" and records
 * it as "<last argument> <command>"; "exit" ends it.
 */
final class ScriptedProgram {

    /**
     * The third argument is read as "<port>:1" with ":1" cut off to get the control port, so the
     * control port must come third, as after "--verbose --control-port". ${!#} is the last
     * argument and prefixes each recorded command. The connection uses bash's /dev/tcp.
     */
    private static final String SCRIPT = "#!/bin/bash\n"
            + "dir=$(dirname \"$0\")\n"
            + "if [ \"$1\" = --capabilities ]; then cat \"$dir/caps\"; [ -e \"$dir/fail\" ] && exit 3; exit 0; fi\n"
            + "printf '[%s]' \"$@\" >> \"$dir/arguments\"; echo >> \"$dir/arguments\"\n"
            + "exec 3<>\"/dev/tcp/127.0.0.1/${3%:1}\"\n"
            + "while read -r line <&3; do\n"
            + "    echo \"${!#} $line\" >> \"$dir/commands\"\n"
            + "    [ \"$line\" = exit ] && exit 0\n"
            + "    echo \"200 OK\" >&3\n"
            + "done\n";

    final Path dir;
    final String path;

    /**
     * Each instance has its own temporary directory, so the files and paths of two programs never
     * mix.
     */
    ScriptedProgram(String capabilities) throws IOException {
        dir = Files.createTempDirectory("ug-program");
        Files.writeString(dir.resolve("caps"), capabilities);
        Path program = dir.resolve("program");
        Files.writeString(program, SCRIPT);
        program.toFile().setExecutable(true);
        path = program.toString();
    }

    /** This program's processes started by the test's JVM. */
    List<ProcessHandle> running() {
        // Matched on the path within the command line. A process whose command line can't be read
        // counts as not matching.
        return ProcessHandle.current().descendants().filter(p -> p.info().commandLine().orElse("").contains(path))
                .collect(Collectors.toList());
    }

    /**
     * Later --capabilities runs still print, then exit 3.
     */
    void failCapabilities() throws IOException {
        Files.createFile(dir.resolve("fail"));
    }

    List<String> arguments() throws IOException {
        return read("arguments");
    }

    List<String> commands() throws IOException {
        return read("commands");
    }

    private List<String> read(String file) throws IOException {
        Path p = dir.resolve(file);
        // A file not yet written means the program never ran or never got a command, and reads as
        // an empty list.
        return Files.exists(p) ? Files.readAllLines(p) : Collections.<String>emptyList();
    }
}
