/*
 * Loads translation templates for each registered module from bundled class-path resources, a
 * cloud mirror folder and server-side override files, then renders them as Adventure components
 * through MiniMessage. Each registration or reload rebuilds the whole module, locale and key map
 * and publishes it through one volatile field, so readers see either the old map or the new one. A
 * lookup walks from the client locale through the configured default to English, and every
 * rendered message can use a prefix tag taken from the core module. Methods that change the module
 * set are synchronized, while rendering reads the published map without locking.
 */
package de.sysabex.staffcore.core.i18n;

import de.sysabex.staffcore.core.config.ConfigFiles;
import de.sysabex.staffcore.core.platform.PluginLogger;
import de.sysabex.staffcore.core.platform.Sender;
import de.sysabex.staffcore.libs.configurate.ConfigurationNode;
import de.sysabex.staffcore.libs.configurate.yaml.YamlConfigurationLoader;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;

public final class MessageService {
    public static final String FALLBACK_LOCALE = "en";
    public static final String CORE_MODULE = "core";

    /**
     * Folder inside {@code lang/} holding cloud translations. Files kept directly in
     * {@code lang/<module>/} override them.
     */
    public static final String CLOUD_FOLDER = "_cloud";

    /** Locales whose bundled language files are looked up for every module. */
    private static final List<String> KNOWN_LOCALES = Collections.unmodifiableList(Arrays.asList(
            "en", "de", "fr", "es", "it", "nl", "pl", "pt", "pt_br", "ru", "tr",
            "cs", "sk", "sv", "da", "fi", "no", "hu", "ro", "uk", "el",
            "zh", "zh_tw", "ja", "ko"
    ));

    /**
     * Root under which the lang/ override, _defaults and _cloud folders are resolved.
     */
    private final Path dataDirectory;
    private final PluginLogger logger;
    private final MiniMessage miniMessage = MiniMessage.miniMessage();
    /**
     * Guarded by the instance lock. It keeps registration order, so reload and bundledCatalog
     * visit modules in that order, and registering a name again replaces its class loader without
     * moving it.
     */
    private final Map<String, ClassLoader> modules = new LinkedHashMap<>();

    /** module -> locale -> flattened key -> MiniMessage template. */
    private volatile Map<String, Map<String, Map<String, String>>> messages = Collections.emptyMap();

    /** Missing keys are reported once, not once per message that tries to use them. */
    private final Set<String> reportedMissing = ConcurrentHashMap.newKeySet();

    /**
     * Held in normalized form, so "de-DE" is stored as "de_de"; lookupChain and toLocale depend on
     * that form.
     */
    private volatile String defaultLocale = FALLBACK_LOCALE;
    private volatile boolean useClientLocale = true;

    public MessageService(Path dataDirectory, PluginLogger logger) {
        this.dataDirectory = dataDirectory;
        this.logger = logger;
    }

    /**
     * Nothing is reloaded here: both values take effect on the next lookup, because templates are
     * resolved at render time. A null default becomes "en" through normalize.
     */
    public void configure(String defaultLocale, boolean useClientLocale) {
        this.defaultLocale = normalize(defaultLocale);
        this.useClientLocale = useClientLocale;
    }

    /**
     * Every registration reloads all modules registered so far, not only the new one.
     */
    public synchronized void registerModule(String module, ClassLoader classLoader) {
        this.modules.put(module, classLoader);
        reload();
    }

    /**
     * The full map is built before it is assigned, so a concurrent render never sees a half-filled
     * catalog. Clearing reportedMissing afterwards means a key that is still missing after the
     * reload gets warned about once more.
     */
    public synchronized void reload() {
        Map<String, Map<String, Map<String, String>>> loaded = new LinkedHashMap<>();

        for (Map.Entry<String, ClassLoader> entry : this.modules.entrySet()) {
            loaded.put(entry.getKey(), loadModule(entry.getKey(), entry.getValue()));
        }

        this.messages = loaded;
        this.reportedMissing.clear();
    }

    /** Cloud mirror directory; see {@link #CLOUD_FOLDER}. */
    public Path cloudDirectory() {
        return this.dataDirectory.resolve("lang").resolve(CLOUD_FOLDER);
    }

    /**
     * Returns a copy, so callers can iterate it without holding the lock.
     */
    public synchronized List<String> modules() {
        return new ArrayList<>(this.modules.keySet());
    }

    /**
     * All bundled translations per module and locale, flattened, with lists kept as lists.
     * Cloud files and overrides are not applied.
     */
    public synchronized Map<String, Map<String, Map<String, Object>>> bundledCatalog() {
        // Reads the class-path resources again instead of using the loaded map, which is why cloud
        // and override layers are absent. Locales with no resource or with no keys are left out,
        // and so are modules with no locales at all. A read error on one file is logged, and only
        // that locale is skipped.
        Map<String, Map<String, Map<String, Object>>> result = new LinkedHashMap<>();

        for (Map.Entry<String, ClassLoader> module : this.modules.entrySet()) {
            Map<String, Map<String, Object>> locales = new LinkedHashMap<>();

            for (String locale : KNOWN_LOCALES) {
                String resource = "lang/" + module.getKey() + "/" + locale + ".yml";

                try {
                    ConfigurationNode node = ConfigFiles.loadResource(module.getValue(), resource);

                    if (node == null) {
                        continue;
                    }

                    Map<String, Object> flat = new LinkedHashMap<>();
                    flattenKeepingLists(node, "", flat);

                    if (!flat.isEmpty()) {
                        locales.put(locale, flat);
                    }
                } catch (IOException ex) {
                    this.logger.warn("Could not load bundled language file " + resource, ex);
                }
            }

            if (!locales.isEmpty()) {
                result.put(module.getKey(), locales);
            }
        }
        return result;
    }

    public Messages forModule(String module) {
        return new Messages(this, module);
    }

    /**
     * A missing template does not fail the call: the raw "module:key" text is returned, so the gap
     * is visible to the player.
     */
    public Component render(Locale locale, String module, String key, TagResolver... resolvers) {
        String template = template(locale, module, key);

        if (template == null) {
            // Set.add returns false for a pair that was already reported, which keeps the log to
            // one warning per key until the next reload.
            if (this.reportedMissing.add(module + ":" + key)) {
                this.logger.warn("Missing message " + module + ":" + key);
            }

            return Component.text(module + ":" + key);
        }

        // Every message can use <prefix>; the prefix template is resolved through the same
        // locale chain.
        TagResolver.Builder builder = TagResolver.builder().resolvers(resolvers);
        String prefix = template(locale, CORE_MODULE, "prefix");
        // Placeholder.parsed inserts the prefix as MiniMessage, so tags inside it are parsed too.
        // A missing prefix renders as nothing instead of failing.
        builder.resolver(Placeholder.parsed("prefix", prefix == null ? "" : prefix));

        return this.miniMessage.deserialize(template, builder.build());
    }

    /**
     * Renders a possibly multi-line message as individual lines. Newlines inside the template
     * become separate components.
     */
    public List<Component> renderLines(Locale locale, String module, String key, TagResolver... resolvers) {
        String template = template(locale, module, key);

        if (template == null) {
            // Reuses render so a missing key is warned about and shown in the same way, as a
            // single line.
            return Collections.singletonList(render(locale, module, key, resolvers));
        }

        TagResolver.Builder builder = TagResolver.builder().resolvers(resolvers);
        String prefix = template(locale, CORE_MODULE, "prefix");
        builder.resolver(Placeholder.parsed("prefix", prefix == null ? "" : prefix));
        TagResolver resolver = builder.build();

        List<Component> lines = new ArrayList<>();

        // The limit of -1 keeps trailing empty strings, so "a\n" yields the lines "a" and "". Each
        // line is parsed on its own, so a tag left open on one line does not carry into the next.
        for (String line : template.split("\n", -1)) {
            lines.add(this.miniMessage.deserialize(line, resolver));
        }

        return lines;
    }

    public void send(Sender sender, String module, String key, TagResolver... resolvers) {
        sender.sendMessage(render(localeOf(sender), module, key, resolvers));
    }

    /**
     * Falls back to the configured default when client locales are turned off or the sender
     * reports none. For example, a default of "pt_br" gives Locale("pt", "br").
     */
    public Locale localeOf(Sender sender) {
        if (this.useClientLocale) {
            Locale locale = sender.locale();

            if (locale != null) {
                return locale;
            }
        }
        return toLocale(this.defaultLocale);
    }

    /** Template for a key walking the fallback chain, or null when it exists nowhere. */
    public String template(Locale locale, String module, String key) {
        // The volatile field is read once, so the whole lookup uses a single snapshot even if a
        // reload swaps the map during the loop.
        Map<String, Map<String, String>> moduleMessages = this.messages.get(module);

        if (moduleMessages == null) {
            return null;
        }

        // The first locale in the chain that has this key wins. The fallback is per key, so a key
        // missing from "de" still resolves from the default or from "en".
        for (String candidate : lookupChain(locale)) {
            Map<String, String> localeMessages = moduleMessages.get(candidate);

            if (localeMessages != null) {
                String template = localeMessages.get(key);

                if (template != null) {
                    return template;
                }
            }
        }
        return null;
    }

    /**
     * Union of locales over all modules, read from the current snapshot.
     */
    public Set<String> availableLocales() {
        Set<String> result = new LinkedHashSet<>();

        for (Map<String, Map<String, String>> moduleMessages : this.messages.values()) {
            result.addAll(moduleMessages.keySet());
        }
        return result;
    }

    /**
     * For client Locale("de", "AT") and default "en", this gives [de_at, de, en]; with default
     * "pt_br" it gives [de_at, de, pt_br, pt, en]. Parts are lowercased to match normalized file
     * names, and the set drops repeats while keeping order. A locale with an empty language adds
     * nothing, so the chain begins at the default.
     */
    List<String> lookupChain(Locale locale) {
        Set<String> chain = new LinkedHashSet<>();

        if (locale != null) {
            String language = locale.getLanguage().toLowerCase(Locale.ROOT);
            String country = locale.getCountry().toLowerCase(Locale.ROOT);

            if (!language.isEmpty()) {
                if (!country.isEmpty()) {
                    chain.add(language + "_" + country);
                }
                chain.add(language);
            }
        }

        chain.add(this.defaultLocale);
        int underscore = this.defaultLocale.indexOf('_');

        // Requiring an index above zero keeps a default that starts with "_" from adding an empty
        // language.
        if (underscore > 0) {
            chain.add(this.defaultLocale.substring(0, underscore));
        }
        chain.add(FALLBACK_LOCALE);
        return new ArrayList<>(chain);
    }

    /**
     * Layers are applied in order: bundled resource, then cloud file, then override file. Each
     * flatten writes into the same map, so a later layer replaces a key's value, and keys it lacks
     * keep their earlier value. A locale is stored only if some layer gave it at least one key.
     */
    private Map<String, Map<String, String>> loadModule(String module, ClassLoader classLoader) {
        Map<String, Map<String, String>> result = new LinkedHashMap<>();
        Path overrides = this.dataDirectory.resolve("lang").resolve(module);
        // The bundled file is copied here on each load; this class never reads it back.
        Path defaults = this.dataDirectory.resolve("lang").resolve("_defaults").resolve(module);
        Path cloud = cloudDirectory().resolve(module);

        // Besides the known locales, any locale with a file in the cloud or override folder is
        // loaded, so a new language can be added by placing a file there.
        // Each locale is read from the file it was found under, so "pt-BR.yml" serves "pt_br".
        Map<String, Path> cloudFiles = localesInDirectory(cloud);
        Map<String, Path> overrideFiles = localesInDirectory(overrides);
        Set<String> locales = new LinkedHashSet<>(KNOWN_LOCALES);
        locales.addAll(cloudFiles.keySet());
        locales.addAll(overrideFiles.keySet());

        for (String locale : locales) {
            Map<String, String> values = new LinkedHashMap<>();
            String resource = "lang/" + module + "/" + locale + ".yml";

            try {
                ConfigurationNode node = ConfigFiles.loadResource(classLoader, resource);

                if (node != null) {
                    flatten(node, "", values);

                    // Reference copy of the bundled file in lang/_defaults.
                    ConfigFiles.copyResource(classLoader, resource, defaults.resolve(locale + ".yml"));
                }
            } catch (IOException ex) {
                this.logger.warn("Could not load bundled language file " + resource, ex);
            }

            // Cloud translations take precedence over the bundled values.
            Path fromCloud = cloudFiles.getOrDefault(locale, cloud.resolve(locale + ".yml"));

            if (Files.isRegularFile(fromCloud)) {
                try {
                    // A parse error is logged and this layer skipped; values from the earlier
                    // layers remain.
                    flatten(ConfigFiles.loader(fromCloud).load(), "", values);
                } catch (IOException ex) {
                    this.logger.warn("Invalid language file " + fromCloud + ": " + ex.getMessage());
                }
            }

            // Overrides in lang/<module>/ win over bundled and cloud values.
            Path override = overrideFiles.getOrDefault(locale, overrides.resolve(locale + ".yml"));

            if (Files.isRegularFile(override)) {
                try {
                    flatten(ConfigFiles.loader(override).load(), "", values);
                } catch (IOException ex) {
                    this.logger.warn("Invalid language file " + override + ": " + ex.getMessage());
                }
            }

            if (!values.isEmpty()) {
                result.put(locale, values);
            }
        }
        return result;
    }

    /**
     * Normalized locale names of the .yml files in a directory, each with its file; empty if it
     * does not exist.
     */
    private static Map<String, Path> localesInDirectory(Path directory) {
        // Drops the four-character ".yml" suffix and normalizes the rest, so "pt-BR.yml" maps to
        // "pt_br". When two files normalize to the same name, which one is kept depends on the
        // directory stream's unspecified order.
        Map<String, Path> result = new LinkedHashMap<>();

        if (!Files.isDirectory(directory)) {
            return result;
        }

        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory, "*.yml")) {
            for (Path file : stream) {
                String name = file.getFileName().toString();
                result.put(normalize(name.substring(0, name.length() - 4)), file);
            }
        } catch (IOException ex) {
            // An unreadable directory contributes no locales.
        }
        return result;
    }

    /**
     * Nested keys are joined with dots, so {a: {b: x}} yields "a.b" -> "x".
     */
    static void flatten(ConfigurationNode node, String path, Map<String, String> out) {
        if (node.isMap()) {
            for (Map.Entry<Object, ? extends ConfigurationNode> child : node.childrenMap().entrySet()) {
                String key = path.isEmpty() ? String.valueOf(child.getKey()) : path + "." + child.getKey();
                flatten(child.getValue(), key, out);
            }
            return;
        }

        // A YAML list becomes one MiniMessage template whose lines are joined by newlines.
        if (node.isList()) {
            StringBuilder joined = new StringBuilder();

            for (ConfigurationNode element : node.childrenList()) {
                if (joined.length() > 0) {
                    joined.append('\n');
                }
                // An element with no string value adds an empty line.
                joined.append(element.getString(""));
            }
            out.put(path, joined.toString());
            return;
        }

        // A null scalar or a scalar at the root path adds nothing, so no key maps to a value that
        // was never set.
        if (!path.isEmpty() && node.rawScalar() != null) {
            out.put(path, node.getString(""));
        }
    }

    /**
     * Writes flattened translation values as a language file, replacing it atomically. List
     * values are written back as YAML lists.
     */
    public static void writeLanguageFile(Path file, Map<String, ?> values) throws IOException {
        // Reverses flatten: "a.b" becomes nested nodes a then b. The file is saved to a sibling
        // ".tmp" and then moved over the target, so readers never see a partly written file.
        Files.createDirectories(file.getParent());
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        YamlConfigurationLoader loader = ConfigFiles.loader(temp);
        ConfigurationNode root = loader.createNode();

        for (Map.Entry<String, ?> entry : values.entrySet()) {
            Object value = entry.getValue();
            // The cast passes the split parts as the varargs node path instead of as one array
            // element.
            ConfigurationNode node = root.node((Object[]) entry.getKey().split("\\."));

            if (value instanceof List) {
                List<String> lines = new ArrayList<>();
                for (Object line : (List<?>) value) {
                    lines.add(String.valueOf(line));
                }
                node.setList(String.class, lines);
            } else {
                // Values that are not lists are written through String.valueOf, so a null value is
                // stored as the text "null".
                node.set(String.valueOf(value));
            }
        }

        loader.save(root);
        Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** Like {@link #flatten}, but lists stay lists so they can be translated line by line. */
    static void flattenKeepingLists(ConfigurationNode node, String path, Map<String, Object> out) {
        if (node.isMap()) {
            for (Map.Entry<Object, ? extends ConfigurationNode> child : node.childrenMap().entrySet()) {
                String key = path.isEmpty() ? String.valueOf(child.getKey()) : path + "." + child.getKey();
                flattenKeepingLists(child.getValue(), key, out);
            }
            return;
        }

        if (node.isList()) {
            List<String> lines = new ArrayList<>();

            for (ConfigurationNode element : node.childrenList()) {
                lines.add(element.getString(""));
            }
            out.put(path, lines);
            return;
        }

        if (!path.isEmpty() && node.rawScalar() != null) {
            out.put(path, node.getString(""));
        }
    }

    /**
     * For example, " pt-BR " gives "pt_br", and null gives "en".
     */
    static String normalize(String locale) {
        return locale == null ? FALLBACK_LOCALE : locale.trim().replace('-', '_').toLowerCase(Locale.ROOT);
    }

    /**
     * Splits at the first underscore only: "pt_br" gives Locale("pt", "br"), "en" gives
     * Locale("en"), and anything after the first underscore becomes the country.
     */
    static Locale toLocale(String normalized) {
        int underscore = normalized.indexOf('_');

        return underscore < 0
                ? new Locale(normalized)
                : new Locale(normalized.substring(0, underscore), normalized.substring(underscore + 1));
    }
}
