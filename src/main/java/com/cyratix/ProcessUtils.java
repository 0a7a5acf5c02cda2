package com.cyratix;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;

public class ProcessUtils {
    private static final int BUFFER_SIZE = 4096;

    /**
     * Runs a process using the supplied command line.
     * @param commandline the command line to launch
     * @param output a pre-initialized StringBuilder instance that command output will be appended to.
     * @return the return code
     */
    public static int runCmd(final String commandline, final StringBuilder output) {
        if (null == commandline || null == output) {
            throw new IllegalArgumentException("unexpected null input");
        }

        try {
            // The command line is split at white space into the program and its arguments.
            final ProcessBuilder builder = new ProcessBuilder(commandline.trim().split("\\s+"));
            // Stderr is merged into stdout so one reader drains both. Otherwise a full stderr pipe
            // could block the child.
            builder.redirectErrorStream(true);
            final Process p = builder.start();
            return readOutput(p, output);
        }
        catch (Exception e) {
            throw new RuntimeException("failed to launch" + commandline, e);
        }
    }

    public static int runCmd(String[] commandline, StringBuilder output) {
        if (null == commandline || null == output) {
            throw new IllegalArgumentException("unexpected null input");
        }

        try {
            final ProcessBuilder builder = new ProcessBuilder(commandline);
            builder.redirectErrorStream(true);
            final Process p = builder.start();
            return readOutput(p, output);
        }
        catch (Exception e) {
            throw new RuntimeException("failed to launch" + Arrays.toString(commandline), e);
        }

    }

    /**
     * Output is read to end of stream before waitFor. Waiting first could hang once the child
     * fills its output pipe. Each line is appended with "\n" whatever terminator it had, decoded
     * with the platform default charset.
     */
    private static int readOutput(final Process p, final StringBuilder output) {
        try {
            final BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()), BUFFER_SIZE);
            String line = reader.readLine();
            while (null != line) {
                output.append(line).append("\n");
                line = reader.readLine();
            }
            return p.waitFor();
        }
        catch (Exception e) {
            throw new RuntimeException("error while reading output", e);
        }
    }
}
