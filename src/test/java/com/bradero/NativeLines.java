package com.bradero;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Collects the lines that the native stand-in prints through System.out, and passes every line on.
 */
public final class NativeLines extends PrintStream {
    private static final String PREFIX = "[native] ";
    private static NativeLines installed;
    private final List<String> lines = new ArrayList<>();

    private NativeLines(PrintStream console) {
        super(console, true);
    }

    /** Starts a new collection, forgetting the lines before it. */
    public static synchronized NativeLines start() {
        if (System.out != installed) {
            installed = new NativeLines(System.out);
            System.setOut(installed);
        }
        installed.clear();
        return installed;
    }

    @Override
    public void println(String line) {
        if (line.startsWith(PREFIX)) {
            synchronized (lines) {
                lines.add(line.substring(PREFIX.length()));
            }
        }
        super.println(line);
    }

    public List<String> lines() {
        synchronized (lines) {
            return new ArrayList<>(lines);
        }
    }

    /** The lines that start with a native method's name. */
    public List<String> of(String name) {
        List<String> found = new ArrayList<>();
        for (String line : lines())
            if (line.startsWith(name + "("))
                found.add(line);
        return found;
    }

    public void clear() {
        synchronized (lines) {
            lines.clear();
        }
    }
}
