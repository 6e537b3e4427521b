package de.sysabex.staffcore.module.cloud;

import de.sysabex.staffcore.api.PlatformType;
import de.sysabex.staffcore.core.BuildInfo;
import de.sysabex.staffcore.core.module.ModuleContext;
import de.sysabex.staffcore.core.platform.PlatformPlayer;
import de.sysabex.staffcore.core.premium.LicenseCrypto;
import de.sysabex.staffcore.core.premium.LicensedModules;
import de.sysabex.staffcore.core.util.Json;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.CodeSource;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;

/**
 * Downloads a signed plugin update from the cloud, verifies it and stages it so the server picks
 * it up on the next restart.
 */
final class PluginUpdater {

  static final String PERMISSION = "staffcore.command.update";
  /**
   * Generous timeout because the whole jar arrives Base64-encoded in a single response.
   */
  private static final int DOWNLOAD_TIMEOUT_MILLIS = 120_000;

  /**
   * ok is true only for staged(), whose code is always "restart_required". Failure codes are later
   * mapped through reasonKey.
   */
  static final class Result {

    final boolean ok;
    final String code;
    final String version;
    final Path file;

    private Result(boolean ok, String code, String version, Path file) {
      this.ok = ok;
      this.code = code;
      this.version = version;
      this.file = file;
    }

    static Result staged(String version, Path file) {
      return new Result(true, "restart_required", version, file);
    }

    static Result failed(String code) {
      return new Result(false, code, null, null);
    }

    static Result failed(String code, String version) {
      return new Result(false, code, version, null);
    }
  }

  /** The last update answer from the cloud, as delivered by the heartbeat. */
  static final class Info {

    final boolean available;
    final String version;
    final String channel;
    final String changelogUrl;

    Info(boolean available, String version, String channel, String changelogUrl) {
      this.available = available;
      this.version = version;
      this.channel = channel;
      this.changelogUrl = changelogUrl;
    }
  }

  private final ModuleContext context;
  private final CloudConnection connection;
  private final Path stateFile;

  /** Public key for verifying release signatures. Null disables updating. */
  String publicKey;
  /** Distribution of this build, null when unknown. */
  String distribution;
  /** This build's version, taken from BuildInfo. */
  String currentVersion;
  /** The currently running plugin jar. */
  Path jar;
  /** Bukkit update folder. Non-null selects the update folder method. */
  Path updateFolder;
  /** Whether the swap hook is registered for a regular shutdown. */
  boolean registerShutdownHook = true;

  /**
   * Volatile so heartbeat, join and install callers see the latest value without taking a lock.
   */
  private volatile Info info;
  private volatile String announced;
  private volatile Thread shutdownHook;

  PluginUpdater(ModuleContext context, CloudConnection connection, Path stateFile) {
    this.context = context;
    this.connection = connection;
    this.stateFile = stateFile;
    this.distribution = BuildInfo.distribution();
    this.currentVersion = BuildInfo.version();
    // A null key makes enabled() false and every install fail with "updates_disabled".
    this.publicKey = LicensedModules.bundledPublicKey(PluginUpdater.class.getClassLoader());

    // Only Bukkit gets an update folder; elsewhere updateFolder stays null and install stages in
    // "replace" mode.
    if (context.platform().type() == PlatformType.BUKKIT) {
      updateFolder = bukkitUpdateFolder();
    }
    jar = locateJar(context.platform().getClass());
  }

  /**
   * Start-up housekeeping: announce a completed update and discard its marker file, or remember
   * to install an already staged jar on shutdown.
   */
  void start() {
    Map<String, Object> state = readState();
    if (state == null) {
      return;
    }
    String version = string(state, "version");
    // The running version equals the recorded one, so the swap or update folder took effect and
    // the marker is no longer needed.
    if (version != null && version.equals(currentVersion)) {
      context.logger().info("StaffCore was updated to " + version);
      deleteState();
      return;
    }
    String staged = string(state, "staged");
    Path stagedFile = staged == null ? null : Paths.get(staged);
    if (stagedFile == null || !Files.isRegularFile(stagedFile)) {
      // The staged jar is gone; nothing left to install, so clean up.
      deleteState();
      return;
    }
    // Update-folder mode needs nothing here, because the platform applies the staged jar on its
    // own. Without a located jar no swap can be scheduled and the state is kept.
    if ("replace".equals(string(state, "mode")) && jar != null) {
      // The swap scheduled for the last stop did not run; schedule it again for the next stop.
      context.logger().warn("StaffCore update " + version + " is still waiting"
          + " (server stopped without a regular shutdown, or the jar could not be replaced)."
          + " It is installed on the next stop; otherwise replace " + jar.getFileName()
          + " with " + stagedFile.getFileName() + " while the server is stopped.");
      registerSwap(stagedFile, version);
    }
  }

  /** Evaluates the update answer from the heartbeat. Only reports, never installs. */
  void onHeartbeat(Object update) {
    if (!(update instanceof Map)) {
      // Anything that is not a map clears the info, which also stops the reminders in onJoin.
      info = null;
      return;
    }
    Map<?, ?> map = (Map<?, ?>) update;
    Info current = new Info(Boolean.TRUE.equals(map.get("available")),
        str(map.get("version")), str(map.get("channel")), str(map.get("changelog_url")));
    info = current;
    // Each version is announced at most once per run, and never when it is already staged.
    if (current.available && current.version != null
        && !current.version.equals(announced) && !current.version.equals(pendingVersion())) {
      announced = current.version;
      context.notify(PERMISSION, "update.available", Placeholder.unparsed("version", current.version),
          Placeholder.unparsed("current", currentVersion),
          Placeholder.unparsed("url", orDash(current.changelogUrl)));
    }
  }

  /** Reminds a joining operator about an update that is already known but not yet installed. */
  void onJoin(PlatformPlayer player) {
    Info current = info;
    if (current == null || !current.available || current.version == null
        || !player.hasPermission(PERMISSION) || current.version.equals(pendingVersion())) {
      return;
    }
    context.messages().send(player, "update.available", Placeholder.unparsed("version", current.version),
        Placeholder.unparsed("current", currentVersion),
        Placeholder.unparsed("url", orDash(current.changelogUrl)));
  }

  /** The last reported update info, or null before any heartbeat. */
  Info info() {
    return info;
  }

  String currentVersion() {
    return currentVersion;
  }

  /** The version that the next restart will install, or null when nothing is staged. */
  String pendingVersion() {
    // Reads the state file from disk on every call, including each heartbeat and each join.
    Map<String, Object> state = readState();
    return state == null ? null : string(state, "version");
  }

  /** Whether automatic updates are possible in this build at all (public key bundled). */
  boolean enabled() {
    return publicKey != null;
  }

  /**
   * Downloads, verifies and stages the update. {@code requested} null takes the version the
   * cloud reported most recently. Only stages; the running jar is replaced on restart at the
   * earliest.
   */
  synchronized Result install(String requested, boolean allowDowngrade) {
      if (connection.credentials() == null) {
          return Result.failed("not_linked");
      }
    if (publicKey == null) {
      return Result.failed("updates_disabled");
    }
    if (distribution == null) {
      return Result.failed("unknown_distribution");
    }
    String version = requested;
    if (version == null) {
      Info current = info;
      if (current == null || !current.available || current.version == null) {
        return Result.failed("up_to_date");
      }
      version = current.version;
    }
    // valid() limits length to 32 and the characters to digits, letters, ".", "-" and "+".
    if (!Versions.valid(version)) {
      // The version ends up in a file name, so validate before use.
      return Result.failed("invalid_version", version);
    }
    // Numeric comparison, so 1.10.0 ranks above 1.9.0.
    int comparison = Versions.compare(version, currentVersion);
    if (comparison == 0) {
      return Result.failed("already_installed", version);
    }
    if (comparison < 0 && !allowDowngrade) {
      return Result.failed("downgrade_refused", version);
    }
    Map<String, Object> state = readState();
    // The same version is already staged and its file still exists, so the download is skipped and
    // success is reported.
    if (state != null && version.equals(string(state, "version"))
        && string(state, "staged") != null && Files.isRegularFile(Paths.get(string(state, "staged")))) {
      // Already downloaded and awaiting the restart.
      return Result.staged(version, Paths.get(string(state, "staged")));
    }
    byte[] data;
    String sha256;
    if (jar == null) {
      return Result.failed("jar_not_found", version);
    }
    try {
      Map<String, Object> body = new LinkedHashMap<String, Object>();
      body.put("platform", distribution);
      body.put("version", version);
      AgentClient.Response response = connection.postSigned("update/download", body, DOWNLOAD_TIMEOUT_MILLIS);
      // Every response is passed to the connection before its status is inspected.
      connection.handleResponse(response);
      if (!response.ok()) {
        // 404 maps to unknown_release and 422 to platform_mismatch; anything else becomes e.g.
        // "download_failed: HTTP 500". reasonKey maps all of those to
        // update.reason.download-failed.
        return Result.failed(response.status == 404 ? "unknown_release"
            : response.status == 422 ? "platform_mismatch" : "download_failed: HTTP " + response.status,
            version);
      }
      if (!distribution.equals(str(response.body.get("platform")))
          || !version.equals(str(response.body.get("version")))) {
        // Served for the wrong release.
        return Result.failed("platform_mismatch", version);
      }
      // Malformed Base64 throws IllegalArgumentException, which is reported below as "invalid
      // response".
      data = Base64.getDecoder().decode(String.valueOf(response.body.get("data")));
      sha256 = LicenseCrypto.sha256(data);
      if (!sha256.equals(str(response.body.get("sha256")))) {
        // Transport corruption; the signature below covers the checksum as well.
        return Result.failed("checksum_mismatch", version);
      }
      byte[] signature = Base64.getDecoder().decode(String.valueOf(response.body.get("signature")));
      // The signature covers "platform|version|sha256", so the checked hash ties these exact bytes
      // to the signed release.
      if (!LicenseCrypto.verify(publicKey, signedData(distribution, version, sha256), signature)) {
        return Result.failed("signature_invalid", version);
      }
    } catch (IOException ex) {
      return Result.failed("download_failed: " + ex.getMessage(), version);
    } catch (IllegalArgumentException ex) {
      return Result.failed("download_failed: invalid response", version);
    }
    // distributionOf returns null for an unreadable jar or one without the marker entry, so those
    // are refused too.
    if (!distribution.equals(distributionOf(data))) {
      // Signed for the right distribution, but the payload is something else; never stage that.
      return Result.failed("jar_mismatch", version);
    }
    try {
      Path staged;
      String mode;
      if (updateFolder != null) {
        Files.createDirectories(updateFolder);
        // In the update folder the staged file carries the running jar's file name, since Bukkit
        // matches update files to plugins by file name on start.
        staged = updateFolder.resolve(jar.getFileName().toString());
        mode = "update-folder";
      } else {
        // Replace mode stages "<jar>.update" next to the running jar; the shutdown hook swaps it
        // in.
        staged = jar.resolveSibling(jar.getFileName() + ".update");
        mode = "replace";
      }
      // The jar is written before the state file, so the state only ever names a fully written
      // file.
      writeAtomically(staged, data);
      Map<String, Object> newState = new LinkedHashMap<String, Object>();
      newState.put("version", version);
      newState.put("platform", distribution);
      newState.put("sha256", sha256);
      newState.put("mode", mode);
      newState.put("jar", jar.toString());
      newState.put("staged", staged.toString());
      newState.put("from", currentVersion);
      newState.put("created_at", System.currentTimeMillis());
      Files.createDirectories(stateFile.getParent());
      writeAtomically(stateFile, Json.write(newState).getBytes(StandardCharsets.UTF_8));
      // Only replace mode needs the hook; update-folder mode relies on the platform.
      if ("replace".equals(mode)) {
        registerSwap(staged, version);
      }
      context.logger().info("StaffCore " + version + " downloaded and verified (" + staged
          + "); it is installed on the next restart");
      return Result.staged(version, staged);
    } catch (IOException ex) {
      return Result.failed("write_failed: " + ex.getMessage(), version);
    }
  }

  /** Runs an update order from the web. The update is only staged; the server is not restarted. */
  CommandExecutor.Outcome executeCommand(Map<String, Object> payload, String issuedBy) {
    Object platform = payload.get("platform");
    // A missing platform is accepted; a given one must match this build.
    if (platform != null && !platform.toString().equals(distribution)) {
      return CommandExecutor.Outcome.failed("platform_mismatch");
    }
    Object version = payload.get("version");
    // Orders from the web never allow a downgrade.
    Result result = install(version == null ? null : version.toString(), false);
    if (!result.ok) {
      return CommandExecutor.Outcome.failed(result.code);
    }
    context.notify(PERMISSION, "update.staged-web", Placeholder.unparsed("version", result.version),
        Placeholder.unparsed("user", issuedBy == null ? "Web" : issuedBy));
    CommandExecutor.Outcome outcome = CommandExecutor.Outcome.ok("state", "restart_required");
    outcome.result.put("version", result.version);
    return outcome;
  }

  /** Exactly the string the cloud signs: platform, version and checksum. */
  static byte[] signedData(String platform, String version, String sha256) {
    // E.g. distribution "fabric", version "1.4.0" signs "fabric|1.4.0|<sha256>". Changing the
    // order or separator invalidates every existing signature.
    return (platform + "|" + version + "|" + sha256).getBytes(StandardCharsets.UTF_8);
  }

  /** The distribution a plugin jar was built for, or null when it is not one of ours. */
  static String distributionOf(byte[] jar) {
    // Returns the property from the first matching entry. Any read failure, including non-zip
    // data, yields null.
    try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(jar))) {
      ZipEntry entry;
      while ((entry = in.getNextEntry()) != null) {
        if (!"staffcore-distribution.properties".equals(entry.getName())) {
          continue;
        }
        Properties properties = new Properties();
        properties.load(in);
        return properties.getProperty("distribution");
      }
    } catch (IOException ex) {
      // not a readable jar
    }
    return null;
  }

  private synchronized void registerSwap(Path staged, String version) {
    // At most one hook at a time, and none when registerShutdownHook is false. A later staging
    // replaces the hook, so it installs the newest staged version.
    if (!registerShutdownHook) {
      return;
    }
    if (shutdownHook != null) {
      Runtime.getRuntime().removeShutdownHook(shutdownHook);
    }
    Thread hook = new Thread(new Swap(jar, staged, distribution, currentVersion, version),
        "StaffCore update");
    Runtime.getRuntime().addShutdownHook(hook);
    shutdownHook = hook;
  }

  /**
   * Shutdown hook that swaps the staged jar for the running one. Reports only to stdout and
   * stderr and never throws.
   */
  static final class Swap implements Runnable {

    private final Path jar;
    private final Path staged;
    private final String distribution;
    private final String oldVersion;
    private final String newVersion;

    Swap(Path jar, Path staged, String distribution, String oldVersion, String newVersion) {
      this.jar = jar;
      this.staged = staged;
      this.distribution = distribution;
      this.oldVersion = oldVersion;
      this.newVersion = newVersion;
    }

    @Override
    public void run() {
      try {
        // Null means the staged file was gone, so nothing is printed.
        Path installed = apply(jar, staged, distribution, oldVersion, newVersion);
        if (installed != null) {
          System.out.println("[StaffCore] Installed update " + newVersion + " as "
              + installed.getFileName() + " (previous jar kept as " + jar.getFileName() + ".bak)");
        }
      } catch (IOException | RuntimeException ex) {
        System.err.println("[StaffCore] Could not install update " + newVersion + ": " + ex
            + " – replace " + jar.getFileName() + " with " + staged.getFileName()
            + " while the server is stopped");
      }
    }
  }

  /**
   * Swaps the staged jar for the running one, keeping the old one as {@code .bak}.
   *
   * <p>When the old jar still carries the version in its file name
   * ({@code StaffCore-<distribution>-<version>.jar}) it is renamed to the new name. All other
   * names are left untouched.
   */
  static Path apply(Path jar, Path staged, String distribution, String oldVersion,
      String newVersion) throws IOException {
    // A missing staged file leaves the jar untouched.
    if (!Files.isRegularFile(staged)) {
      return null;
    }
    String name = jar.getFileName().toString();
    // E.g. "StaffCore-fabric-1.2.0.jar" updating from 1.2.0 to 1.3.0 becomes
    // "StaffCore-fabric-1.3.0.jar", and the backup is "StaffCore-fabric-1.2.0.jar.bak".
    String expected = "StaffCore-" + distribution + "-" + oldVersion + ".jar";
    Path target = name.equals(expected)
        ? jar.resolveSibling("StaffCore-" + distribution + "-" + newVersion + ".jar") : jar;
    Path backup = jar.resolveSibling(name + ".bak");
    // Backup first, so a failed second move can restore the original jar.
    move(jar, backup);
    try {
      move(staged, target);
      return target;
    } catch (IOException ex) {
      move(backup, jar); // roll back, the server should not end up without a plugin
      throw ex;
    }
  }

  private static void move(Path from, Path to) throws IOException {
    try {
      Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
    } catch (AtomicMoveNotSupportedException ex) {
      Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
    }
  }

  private static void writeAtomically(Path file, byte[] data) throws IOException {
    // The temporary file sits in the same directory so the final move can usually be atomic and
    // readers never see a half-written file.
    Path temp = file.resolveSibling(file.getFileName() + ".tmp");
    Files.write(temp, data);
    move(temp, file);
  }

  /**
   * The jar the plugin runs from: asked from the mod loader first, then taken from the code
   * source of {@code anchor}.
   */
  static Path locateJar(Class<?> anchor) {
    // The loader is asked first because a CodeSource cannot point at a nested jar.
    Path fromLoader = modLoaderJar();
    if (fromLoader != null) {
      return fromLoader;
    }
    try {
      CodeSource source = anchor.getProtectionDomain().getCodeSource();
      return source == null ? null : jarPath(source.getLocation());
    } catch (SecurityException ex) {
      return null;
    }
  }

  /** The jar a code source points at, or null for anything that is not a plugin jar. */
  static Path jarPath(URL url) {
    if (url == null) {
      return null;
    }
    try {
      String text = url.toString();
      // E.g. "jar:file:/srv/mods/a.jar!/x/Y.class" becomes "file:/srv/mods/a.jar".
      if (text.startsWith("jar:")) {
        text = text.substring(4);
        int bang = text.indexOf("!/");
        text = bang < 0 ? text : text.substring(0, bang);
      }
      Path path;
      if (text.startsWith("union:")) {
        // Cut the "#" suffix (possibly escaped as %23) and any path inside the jar before
        // turning the rest into a file path.
        String raw = text.substring("union:".length());
        int cut = raw.indexOf("%23");
        if (cut >= 0) {
          raw = raw.substring(0, cut);
        } else {
          cut = raw.indexOf('#');
          raw = cut < 0 ? raw : raw.substring(0, cut);
        }
        int bang = raw.indexOf("!/");
        raw = bang < 0 ? raw : raw.substring(0, bang);
        path = Paths.get(URI.create("file://" + raw));
      } else if (text.startsWith("file:")) {
        // A malformed URI throws IllegalArgumentException, caught below as a RuntimeException.
        path = Paths.get(URI.create(text));
      } else {
        return null; // not a file
      }
      // Only a regular .jar file counts.
      return Files.isRegularFile(path) && path.getFileName().toString().endsWith(".jar")
          ? path : null;
    } catch (RuntimeException ex) { // garbled URLs, odd character encodings
      return null;
    }
  }

  /**
   * The Fabric and NeoForge loader view of this mod: its own container knows its physical origin,
   * which CodeSource cannot express for a nested jar. Only a single origin path counts (a multi
   * file mod cannot be replaced by one jar).
   */
  @SuppressWarnings("unchecked")
  private static Path modLoaderJar() {
    try {
      // Fabric: FabricLoader.getModContainer("staffcore").getOrigin().getPaths()
      Class<?> loaderClass = Class.forName("net.fabricmc.loader.api.FabricLoader");
      Object loader = loaderClass.getMethod("getInstance").invoke(null);
      Object container = ((Optional<?>) loaderClass.getMethod("getModContainer", String.class)
          .invoke(loader, "staffcore")).orElse(null);
      // No container, or an origin that is not exactly one path, falls through to the NeoForge
      // lookup.
      if (container != null) {
        Object origin = container.getClass().getMethod("getOrigin").invoke(container);
        Object paths = origin.getClass().getMethod("getPaths").invoke(origin);
        if (paths instanceof Collection && ((Collection<?>) paths).size() == 1) {
          Path path = (Path) ((Collection<?>) paths).iterator().next();
          return Files.isRegularFile(path) ? path : null;
        }
      }
    } catch (ClassNotFoundException none) {
      // not Fabric; ask the next loader
    } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
      // the code source lookup takes over
      return null;
    }
    // Reached only when Fabric is absent or gave no single-path origin; a reflective failure on
    // Fabric has already returned null.
    try {
      // NeoForge: ModList.get().getModFileById("staffcore").getFile().getFilePath()
      Class<?> modList = Class.forName("net.neoforged.fml.ModList");
      Object list = modList.getMethod("get").invoke(null);
      Object info = list == null ? null
          : modList.getMethod("getModFileById", String.class).invoke(list, "staffcore");
      if (info == null) {
        return null;
      }
      Object file = info.getClass().getMethod("getFile").invoke(info);
      Object path = file.getClass().getMethod("getFilePath").invoke(file);
      return path instanceof Path && Files.isRegularFile((Path) path) ? (Path) path : null;
    } catch (ClassNotFoundException none) {
      return null; // not NeoForge either
    } catch (ReflectiveOperationException | RuntimeException | LinkageError failed) {
      // no further loader to ask
      return null;
    }
  }

  private static Path bukkitUpdateFolder() {
    try {
      Class<?> bukkit = Class.forName("org.bukkit.Bukkit");
      Object folder = bukkit.getMethod("getUpdateFolderFile").invoke(null);
      return folder instanceof File ? ((File) folder).toPath() : null;
    } catch (ReflectiveOperationException | RuntimeException | LinkageError notBukkit) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> readState() {
    // Null for a missing or unreadable file; callers treat that as nothing staged.
    if (!Files.isRegularFile(stateFile)) {
      return null;
    }
    try (InputStream in = Files.newInputStream(stateFile)) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      int read;
      while ((read = in.read(buffer)) != -1) {
        out.write(buffer, 0, read);
      }
      return Json.parseObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
    } catch (IOException | IllegalArgumentException ex) {
      // unreadable; the next download rewrites it
      return null;
    }
  }

  private void deleteState() {
    try {
      Files.deleteIfExists(stateFile);
    } catch (IOException ex) {
      context.logger().warn("Could not delete " + stateFile + ": " + ex.getMessage());
    }
  }

  private static String string(Map<String, Object> map, String key) {
    return str(map.get(key));
  }

  private static String str(Object value) {
    return value == null ? null : value.toString();
  }

  private static String orDash(String value) {
    return value == null ? "-" : value;
  }

  /**
   * Semantic versioning: {@code MAJOR.MINOR.PATCH}, optionally with a pre-release (stable
   * outranks pre-release, pre-releases are ordered as in the specification) and build metadata
   * (ignored when comparing).
   */
  static final class Versions {

    private Versions() {
    }

    static boolean valid(String version) {
      // E.g. "1.4.0-beta.2+build.7" is valid, while "v1.4.0" and "1.4" are not.
      return version != null && version.length() <= 32
          && version.matches("\\d+\\.\\d+\\.\\d+(?:-[0-9A-Za-z.-]+)?(?:\\+[0-9A-Za-z.-]+)?");
    }

    static int compare(String a, String b) {
      boolean validA = valid(a);
      boolean validB = valid(b);
      if (validA && validB) {
        // Build metadata is cut first. Splitting on "-" with limit 2 keeps hyphens inside the
        // pre-release, e.g. "1.0.0-rc-1" gives core "1.0.0" and pre-release "rc-1".
        String[] left = a.split("\\+", 2)[0].split("-", 2);
        String[] right = b.split("\\+", 2)[0].split("-", 2);
        String[] coreA = left[0].split("\\.");
        String[] coreB = right[0].split("\\.");
        for (int i = 0; i < 3; i++) {
          int c = Long.compare(Long.parseLong(coreA[i]), Long.parseLong(coreB[i]));
          if (c != 0) {
            return c;
          }
        }
        boolean preA = left.length > 1;
        boolean preB = right.length > 1;
        if (preA && preB) {
          String[] partsA = left[1].split("\\.");
          String[] partsB = right[1].split("\\.");
          for (int i = 0; i < Math.min(partsA.length, partsB.length); i++) {
            // Numeric identifiers rank below alphanumeric ones: "1.0.0-1" < "1.0.0-alpha" <
            // "1.0.0-beta".
            boolean numA = partsA[i].matches("\\d+");
            boolean numB = partsB[i].matches("\\d+");
            int c;
            if (numA && numB) {
              c = Long.compare(Long.parseLong(partsA[i]), Long.parseLong(partsB[i]));
            } else if (numA != numB) {
              c = numA ? -1 : 1;
            } else {
              c = Integer.signum(partsA[i].compareTo(partsB[i]));
            }
            if (c != 0) {
              return c;
            }
          }
          // When all shared parts are equal the shorter list ranks lower: "alpha" < "alpha.1".
          return Integer.compare(partsA.length, partsB.length);
        }
        // E.g. "1.0.0-rc.1" < "1.0.0".
        return Boolean.compare(!preA, !preB); // pre-release sits below the stable version of its core
      }
      // Two invalid versions compare as equal.
      return Boolean.compare(validA, validB); // valid versions rank above invalid ones
    }
  }

  /** Maps the agent reason keys (underscores) to their message keys (hyphens). */
  static String reasonKey(String code) {
    // E.g. "download_failed: HTTP 500" gives "update.reason.download-failed", and null gives
    // "update.reason.unknown".
    String base = code == null ? "unknown" : code.split(":", 2)[0].trim().toLowerCase(Locale.ROOT);
    return "update.reason." + base.replace('_', '-');
  }
}
