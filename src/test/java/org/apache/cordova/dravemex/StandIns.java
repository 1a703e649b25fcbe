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
 * GatewayProcess, which makes this JVM trust it and keeps it for the JVM), the reader and the
 * merchant API, each on a free port of 127.0.0.1.
 */
public class StandIns {

    public final String gatewayUrl;
    public final int readerPort;
    public final String merchantUrl;
    private final List<Process> processes = new ArrayList<>();

    public StandIns(boolean merchantApi) throws Exception {
        gatewayUrl = GatewayProcess.url();
        readerPort = GatewayProcess.freePort();
        start("ReaderStandIn.java", Integer.toString(readerPort));
        if (merchantApi) {
            int port = GatewayProcess.freePort();
            File state = new File(Files.createTempDirectory("merchant").toFile(), "state.txt");
            start("MerchantApiStandIn.java", Integer.toString(port), state.getPath(), gatewayUrl);
            merchantUrl = "http://127.0.0.1:" + port;
        } else {
            merchantUrl = null;
        }
    }

    /** Starts java stubs/servers/FILE ARGS and waits for its first line of output (it is listening then). */
    private void start(String file, String... args) throws Exception {
        List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("stubs/servers/" + file);
        for (String arg : args) {
            command.add(arg);
        }
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        processes.add(process);
        CountDownLatch listening = new CountDownLatch(1);
        Thread output = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    System.out.println(file + ": " + line);
                    listening.countDown();
                }
            } catch (Exception e) {
                // the process has ended
            }
        });
        output.setDaemon(true);
        output.start();
        if (!listening.await(60, TimeUnit.SECONDS) || !process.isAlive()) {
            stop();
            throw new IllegalStateException(file + " did not start");
        }
    }

    public void stop() {
        for (Process process : processes) {
            process.destroy();
        }
    }
}
