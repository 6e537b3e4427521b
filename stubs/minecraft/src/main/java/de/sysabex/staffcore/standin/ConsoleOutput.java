// Stand-in server support (not a Minecraft class): every line the stand-in server prints, kept
// for tests and echoed to a stream.
package de.sysabex.staffcore.standin;

import java.io.PrintStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Predicate;

public final class ConsoleOutput implements Consumer<String> {
    private final PrintStream echo;
    private final List<String> lines = new CopyOnWriteArrayList<>();

    /** {@code echo} may be null to keep the lines only. */
    public ConsoleOutput(PrintStream echo) {
        this.echo = echo;
    }

    @Override
    public void accept(String line) {
        lines.add(line);
        if (echo != null) echo.println(line);
    }

    public List<String> lines() {
        return lines;
    }

    /** The index the next line gets, to wait for output after a given point. */
    public int mark() {
        return lines.size();
    }

    /** The first line from {@code from} on that matches, waiting up to {@code millis}; null if none came. */
    public String await(int from, Predicate<String> match, long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            for (int i = from; i < lines.size(); i++) if (match.test(lines.get(i))) return lines.get(i);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
        } while (System.currentTimeMillis() < end);
        return null;
    }
}
