package net.zalmebex.blockmemory;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import standin.StandInServer;

/**
 * The mod on the host stand-in, started as start.sh starts it, fed input lines as a user types them.
 * The mod itself is loaded once per test JVM (surefire forks one per test class), with its config folder
 * in the first session's folder.
 */
public final class ServerSession implements AutoCloseable {
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    public final StandInServer server;
    private boolean stopped;

    public ServerSession(Path folder) {
        server = StandInServer.start(folder, new PrintStream(printed, true, StandardCharsets.UTF_8));
    }

    /** Runs the lines in order and returns what they printed. */
    public String run(String... lines) {
        printed.reset();
        for (String line : lines) {
            stopped |= !server.run(line);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    @Override
    public void close() {
        if (!stopped) {
            run("stop");
        }
    }
}
