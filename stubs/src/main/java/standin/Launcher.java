// Host stand-in: starts the stand-in server with the mods on the class path, in the current folder, and feeds it
// the lines read from standard input until stop (or the end of input, which stops it too).
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = StandInServer.start(Path.of("").toAbsolutePath(), System.out);
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); ; line = input.readLine()) {
            if (line == null) {
                server.stop();
                return;
            }
            if (!server.run(line)) {
                return;
            }
        }
    }
}
