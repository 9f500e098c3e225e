/*
 * Keeps at most one server child process in a static field. restart stops any previous one,
 * launches FleetServer.java from source with the data file, port 80 and the address, and appends
 * its output to the log under target. It returns once a TCP connection to that address succeeds. A
 * JVM shutdown hook calls stop, so the server does not outlive the tests.
 */
package com.syvozo.gmobile;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Runs the stand-in fleet server of stubs/server as its own process, on the address its hosts
 * file maps the app's server names to, with the data file's contents fresh at each restart.
 */
public final class StandInServer {
    private static Process process;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(StandInServer::stop));
    }

    private StandInServer() {
    }

    public static synchronized void restart() throws Exception {
        stop();
        // Takes the first whitespace-separated token of the hosts file's first line, which in
        // hosts format is the address before the names.
        String address = Files.readAllLines(Paths.get("stubs/server/hosts")).get(0).trim().split("\\s+")[0];
        process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "stubs/server/FleetServer.java", "stubs/server/data.json", "80", address)
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/stand-in-server.log")))
                .start();
        // Polls every 100 ms for up to 60 seconds, and gives up early if the process has already
        // exited.
        long deadline = System.currentTimeMillis() + 60_000;
        while (true) {
            try (Socket ignored = new Socket(address, 80)) {
                return;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("stand-in server did not start, see target/stand-in-server.log");
                }
                Thread.sleep(100);
            }
        }
    }

    public static synchronized void stop() {
        if (process != null) {
            process.destroy();
            try {
                // Waiting for the exit frees port 80 before a following restart binds it again; an
                // interrupt only ends the wait.
                process.waitFor();
            } catch (InterruptedException ignored) {
            }
            process = null;
        }
    }
}
