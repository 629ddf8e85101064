package com.ibm.jsse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Runs a main class in a JVM of its own, on the test class path, and gives
 * what it printed (standard output and error together).
 */
public final class Jvm {
    private Jvm() {}

    public static String run(Class<?> main, String... propertiesAndArgs) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.add("-cp");
        cmd.add(System.getProperty("java.class.path"));
        List<String> args = new ArrayList<>();
        for (String s : propertiesAndArgs)
            (s.startsWith("-D") ? cmd : args).add(s);
        cmd.add(main.getName());
        cmd.addAll(args);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }
}
