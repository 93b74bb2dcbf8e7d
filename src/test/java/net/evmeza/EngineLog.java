/*
 * Reads the file named by LUNA_ENGINE_LOG and returns only the lines added since construction. It
 * counts the existing lines at creation and slices them off later; a missing file counts as empty.
 */
package net.evmeza;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/** The lines that the engine stand-in wrote to LUNA_ENGINE_LOG since this was made. */
final class EngineLog {
    private final Path path = Paths.get(System.getenv("LUNA_ENGINE_LOG"));
    private final int skip;

    EngineLog() throws Exception {
        skip = all().size();
    }

    private List<String> all() throws Exception {
        return Files.exists(path) ? Files.readAllLines(path) : List.of();
    }

    List<String> lines() throws Exception {
        List<String> all = all();
        return all.subList(skip, all.size());
    }
}
