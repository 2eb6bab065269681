import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.zip.*;

/**
 * Minimal AAR/aapt helper for plain Maven (JDK source launcher: java AarTool.java ...).
 *
 *   classes   --aar-list FILE --out DIR
 *       unzips classes.jar (+ libs/*.jar) of every AAR into DIR.
 *   resources --aar-list FILE --manifest FILE --res DIR --assets DIR --framework APK
 *             --work DIR --gen DIR --apk FILE --test-config FILE [--aapt aapt] [--extra-packages P1:P2]
 *       unzips res/ of every AAR, applies the 3 rewrites that aapt (1) needs for the 2021
 *       AndroidX set, runs aapt package (R.java for the app and, via --extra-packages, for every
 *       library with resources), writes Robolectric's test_config.properties.
 *
 * FILE for --aar-list is what dependency:build-classpath -Dmdep.includeTypes=aar writes.
 */
public class AarTool {
  public static void main(String[] args) throws Exception {
    Map<String, String> o = new HashMap<>();
    for (int i = 1; i + 1 < args.length; i += 2) o.put(args[i].substring(2), args[i + 1]);
    List<Path> aars = new ArrayList<>();
    for (String s : Files.readString(Path.of(o.get("aar-list"))).strip().split(File.pathSeparator))
      if (s.endsWith(".aar")) aars.add(Path.of(s.strip()));
    if (args[0].equals("classes")) classes(aars, Path.of(o.get("out")));
    else resources(aars, o);
  }

  static void classes(List<Path> aars, Path out) throws IOException {
    delete(out);
    for (Path aar : aars)
      try (ZipFile z = new ZipFile(aar.toFile())) {
        for (ZipEntry e : Collections.list(z.entries()))
          if (e.getName().equals("classes.jar") || e.getName().matches("libs/[^/]+\\.jar"))
            unzip(z.getInputStream(e), out, n -> !n.startsWith("META-INF/MANIFEST.MF") && !n.endsWith("module-info.class"));
      }
  }

  static void resources(List<Path> aars, Map<String, String> o) throws Exception {
    Path work = Path.of(o.get("work")).toAbsolutePath();
    Path gen = Path.of(o.get("gen")).toAbsolutePath();
    delete(work);
    delete(gen);
    List<String> cmd = new ArrayList<>(List.of(o.getOrDefault("aapt", "aapt"), "package", "-f",
        "--auto-add-overlay", "--no-version-vectors", "-M", o.get("manifest"), "-I", o.get("framework"),
        "-F", o.get("apk"), "-m", "-J", gen.toString()));
    // app res first (highest priority), then the AARs in Maven's order
    Path appRes = work.resolve("app/res");
    copy(Path.of(o.get("res")), appRes);
    List<Path> resDirs = new ArrayList<>(List.of(appRes));
    Set<String> libPackages = new LinkedHashSet<>();
    if (o.containsKey("extra-packages")) libPackages.addAll(List.of(o.get("extra-packages").split(":")));
    for (Path aar : aars) {
      Path dir = work.resolve(aar.getFileName().toString());
      unzip(new FileInputStream(aar.toFile()), dir, n -> n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"));
      Path rTxt = dir.resolve("R.txt");
      if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res"));
      if (Files.exists(rTxt) && Files.size(rTxt) > 0) {
        String m = Files.readString(dir.resolve("AndroidManifest.xml"));
        libPackages.add(m.replaceFirst("(?s).*?<manifest\\b[^>]*?\\bpackage=\"([^\"]+)\".*", "$1"));
      }
    }
    for (Path r : resDirs) rewrite(r);
    for (Path r : resDirs) { cmd.add("-S"); cmd.add(r.toString()); }
    if (!libPackages.isEmpty()) { cmd.add("--extra-packages"); cmd.add(String.join(":", libPackages)); }
    if (Files.isDirectory(Path.of(o.get("assets")))) { cmd.add("-A"); cmd.add(o.get("assets")); }
    Files.createDirectories(gen);
    Files.createDirectories(Path.of(o.get("apk")).toAbsolutePath().getParent());
    Files.writeString(work.resolve("aapt-command.txt"), String.join(" ", cmd) + "\n");
    Process p = new ProcessBuilder(cmd).inheritIO().start();
    if (p.waitFor() != 0) throw new IllegalStateException("aapt failed (command in " + work.resolve("aapt-command.txt") + ")");

    Properties t = new Properties(); // read by Robolectric (binary resources mode)
    t.setProperty("android_merged_manifest", Path.of(o.get("manifest")).toAbsolutePath().toString());
    t.setProperty("android_resource_apk", Path.of(o.get("apk")).toAbsolutePath().toString());
    t.setProperty("android_custom_package",
        Files.readString(Path.of(o.get("manifest"))).replaceFirst("(?s).*?<manifest\\b[^>]*?\\bpackage=\"([^\"]+)\".*", "$1"));
    Path tc = Path.of(o.get("test-config"));
    Files.createDirectories(tc.toAbsolutePath().getParent());
    try (Writer w = Files.newBufferedWriter(tc)) { t.store(w, null); }
  }

  /** What aapt2 accepts in these AARs and aapt (1) does not. */
  static void rewrite(Path res) throws IOException {
    try (var files = Files.walk(res)) {
      for (Path f : files.filter(f -> f.toString().endsWith(".xml")).toList()) {
        String s = Files.readString(f), orig = s;
        if (f.getParent().getFileName().toString().startsWith("values")) {
          // <id name="x"/> (lifecycle 2.3, savedstate 1.1)  ->  <item type="id" name="x"/>
          s = s.replaceAll("<id\\s+name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
          // <attr format="dimension" name="android:translationX"/> in a styleable (constraintlayout 2.x):
          // aapt reads it as a redefinition of the framework attr
          s = s.replaceAll("<attr\\s+format=\"[^\"]*\"\\s+name=\"(android:[^\"]+)\"\\s*/>", "<attr name=\"$1\"/>");
        } else {
          // @id/x before the @+id/x that declares it (material 1.3/1.4 time picker): aapt needs @+id
          s = s.replace("\"@id/", "\"@+id/");
        }
        if (!s.equals(orig)) Files.writeString(f, s);
      }
    }
  }

  interface Filter { boolean keep(String name); }

  static void unzip(InputStream in, Path out, Filter f) throws IOException {
    out = out.toAbsolutePath().normalize();
    try (ZipInputStream z = new ZipInputStream(in)) {
      for (ZipEntry e; (e = z.getNextEntry()) != null; ) {
        Path t = out.resolve(e.getName()).normalize();
        if (e.isDirectory() || !f.keep(e.getName()) || !t.startsWith(out)) continue;
        Files.createDirectories(t.getParent());
        Files.copy(z, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }

  static void delete(Path p) throws IOException {
    if (Files.exists(p))
      try (var s = Files.walk(p)) { for (Path f : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(f); }
  }

  static void copy(Path from, Path to) throws IOException {
    try (var files = Files.walk(from)) {
      for (Path f : files.filter(Files::isRegularFile).toList()) {
        Path t = to.resolve(from.relativize(f).toString());
        Files.createDirectories(t.getParent());
        Files.copy(f, t, StandardCopyOption.REPLACE_EXISTING);
      }
    }
  }
}
