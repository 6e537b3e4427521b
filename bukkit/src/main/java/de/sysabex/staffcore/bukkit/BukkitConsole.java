package de.sysabex.staffcore.bukkit;

import java.lang.reflect.Method;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

// Dispatches console commands; where the server offers createCommandSender, the feedback of the
// command is captured as plain text
final class BukkitConsole {

    // Adventure classes of the server, looked up reflectively
    static final String PLAIN_SERIALIZER = serverAdventure("text.serializer.plain.PlainTextComponentSerializer");
    static final String COMPONENT = serverAdventure("text.Component");

    private final Method createCommandSender;
    private final Object plainSerializer;
    private final Method serialize;

    BukkitConsole() {
        Method create = null;
        Object serializer = null;
        Method serializeMethod = null;
        try {
            create = Bukkit.getServer().getClass().getMethod("createCommandSender", Consumer.class);
            // The server's class loader supplies the server's own Adventure classes.
            Class<?> plain = Class.forName(PLAIN_SERIALIZER, true, Bukkit.getServer().getClass().getClassLoader());
            serializer = plain.getMethod("plainText").invoke(null);
            Class<?> component = Class.forName(COMPONENT, true, plain.getClassLoader());
            serializeMethod = plain.getMethod("serialize", component);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError noFeedback) {
            // Any failure disables capture entirely. With create null, the serializer fields are
            // never used.
            create = null;
        }
        this.createCommandSender = create;
        this.plainSerializer = serializer;
        this.serialize = serializeMethod;
    }

    // full class name of a class in the net.kyori.adventure package
    static String serverAdventure(String path) {
        // Example: "text.Component" gives "net.kyori.adventure.text.Component".
        return String.join(".", "net", "kyori", "adventure", path);
    }

    boolean capturesOutput() {
        return createCommandSender != null;
    }

    // Dispatches as a console sender that passes its feedback to output, or as the plain console
    // where that is not available; returns Bukkit's dispatch result
    boolean dispatch(String command, Consumer<String> output) {
        CommandSender sender = Bukkit.getConsoleSender();
        if (this.createCommandSender != null) {
            try {
                // Each feedback component reaches output as plain text, in the order the command
                // produces it.
                Consumer<Object> feedback = (Object component) -> output.accept(plain(component));
                sender = (CommandSender) this.createCommandSender.invoke(Bukkit.getServer(), feedback);
            } catch (ReflectiveOperationException | RuntimeException ex) {
                // If creating the sender fails, the plain console runs the command and its
                // feedback is not captured.
                sender = Bukkit.getConsoleSender();
            }
        }
        return Bukkit.dispatchCommand(sender, command);
    }

    // plain text of a component, or its string form if serializing fails
    private String plain(Object component) {
        try {
            // Reached only when createCommandSender was found, and then serialize and
            // plainSerializer were set as well.
            return String.valueOf(this.serialize.invoke(this.plainSerializer, component));
        } catch (ReflectiveOperationException | RuntimeException broken) {
            return String.valueOf(component);
        }
    }

    // Dispatches through the scheduler's sync task and completes with the dispatch result
    CompletableFuture<Boolean> run(BukkitScheduler scheduler, String command,
                                   Consumer<String> output) {
        CompletableFuture<Boolean> result = new CompletableFuture<>();
        scheduler.runSync(() -> {
            try {
                // An exception completes the future exceptionally instead of leaving it pending.
                result.complete(dispatch(command, output));
            } catch (RuntimeException ex) {
                result.completeExceptionally(ex);
            }
        });
        // Returned at once; it completes only after the sync task has run.
        return result;
    }
}
