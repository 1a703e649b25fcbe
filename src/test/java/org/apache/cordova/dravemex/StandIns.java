package org.apache.cordova.dravemex;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.tellalix.GatewayProcess;

/**
 * The stand-ins of stubs/servers started as child processes for the tests: the gateway (through
 * GatewayProcess, which makes this JVM trust it and keeps it for the JVM), and a reader and a
 * merchant API of the test class's own, each on a free port of 127.0.0.1.
 */
public class StandIns {

    public final String gatewayUrl;
    public final int readerPort;
    public final String merchantUrl;
    private final List<Process> processes = new ArrayList<>();

    public StandIns(boolean merchantApi) throws Exception {
        gatewayUrl = GatewayProcess.url();
        readerPort = GatewayProcess.freePort();
        try {
            processes.add(start("ReaderStandIn.java", Integer.toString(readerPort)));
            if (merchantApi) {
                int port = GatewayProcess.freePort();
                // A file in a new temporary directory, so each StandIns starts with no merchant
                // state from earlier runs.
                File state = new File(Files.createTempDirectory("merchant").toFile(), "state.txt");
                processes.add(start("MerchantApiStandIn.java", Integer.toString(port), state.getPath(), gatewayUrl));
                merchantUrl = "http://127.0.0.1:" + port;
            } else {
                // Null when no merchant API was asked for.
                merchantUrl = null;
            }
        } catch (Exception e) {
            // Destroys whatever had already started, then rethrows the original error.
            stop();
            throw e;
        }
    }

    /**
     * Starts java stubs/servers/FILE ARGS and waits for its "listening" line. Its output is copied
     * to System.out: were it this JVM's own stdout, it would mix with surefire's event stream. It
     * is destroyed at the latest when this JVM exits.
     */
    public static Process start(String file, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        // The same java as this JVM, launching a single source file. The stubs/servers path is
        // relative to the working directory.
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("stubs/servers/" + file);
        for (String arg : args) {
            command.add(arg);
        }
        // stderr is merged into stdout, so error output is copied too and can never be the only
        // output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        CountDownLatch listening = new CountDownLatch(1);
        Thread output = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println(file + ": " + line);
                    // The first line containing "listening" releases the wait. Later lines are
                    // still copied.
                    if (line.contains("listening")) {
                        listening.countDown();
                    }
                }
            } catch (Exception e) {
                // the process has ended
            }
        });
        // A daemon thread, so the copying thread never keeps the JVM alive.
        output.setDaemon(true);
        output.start();
        // Fails if no listening line comes within 60 s, or if the process has exited since
        // printing it.
        if (!listening.await(60, TimeUnit.SECONDS) || !process.isAlive()) {
            process.destroy();
            throw new IllegalStateException(file + " did not start");
        }
        return process;
    }

    public void stop() {
        for (Process process : processes) {
            // destroy only asks each process to end; it does not wait for it.
            process.destroy();
        }
    }
}
