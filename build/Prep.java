/*
 * Prepares what an Android app needs to compile and test on a plain JVM: it unpacks AAR archives,
 * copies sources, runs aapt and writes a test config. main turns its three arguments into the
 * static paths, which the path-building helpers then read, so nothing else may run before main has
 * set them. Unpacking comes first because each main AAR's res folder and R.txt symbols feed the
 * aapt command and the per-library R classes. aapt runs after the source copy because it writes
 * R.java into the same gen-src folder.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;

/**
 * Build step run by Maven at generate-sources (see pom.xml).
 * 1. Unpacks the classes of every AAR dependency into target/classes (test-only AARs into target/test-classes).
 * 2. Copies the app's sources (src/main/java less left-out.txt, and stubs/app) into target/gen-src.
 * 3. Runs Debian's aapt over src/main/res and the AARs' res: R for com.fensatra.lite, one R per library package,
 *    target/resources.ap_ and the config Robolectric reads.
 */
public class Prep {
    /**
     * Set only in main, made absolute so later resolve calls do not depend on the working
     * directory.
     */
    static Path base, target, leftOutFile;

    public static void main(String[] args) throws Exception {
        // args[0] is the project base, args[1] the build output folder and args[2] the left-out
        // list; with fewer than three arguments this throws ArrayIndexOutOfBoundsException.
        base = Paths.get(args[0]).toAbsolutePath();
        target = Paths.get(args[1]).toAbsolutePath();
        leftOutFile = Paths.get(args[2]).toAbsolutePath();
        List<String> mainAars = aars("cp-main.txt");
        List<String> testAars = new ArrayList<>(aars("cp-test.txt"));
        // An AAR on both classpaths is unpacked only into classes; removeAll compares the path
        // strings exactly.
        testAars.removeAll(mainAars);
        Path classes = Files.createDirectories(target.resolve("classes"));
        Path testClasses = Files.createDirectories(target.resolve("test-classes"));
        List<Path> resDirs = new ArrayList<>();
        // The TreeMap keeps library packages sorted, so R files come out in a stable order; each
        // value gathers "type name" keys from that library's R.txt.
        Map<String, Set<String>> libSymbols = new TreeMap<>();
        // Only main AARs add res folders and symbols; test AARs pass null, which makes unpack
        // return an empty list.
        for (String aar : mainAars) resDirs.addAll(unpack(aar, classes, libSymbols));
        for (String aar : testAars) unpack(aar, testClasses, null);
        Path gen = target.resolve("gen-src");
        // Wiped each run so sources deleted or newly left out since the last run do not linger.
        deleteTree(gen);
        Files.createDirectories(gen);
        Set<String> leftOut = leftOut();
        copySources(base.resolve("src/main/java"), gen, leftOut);
        // Stubs are copied with no exclusions; since Files.copy is called without
        // REPLACE_EXISTING, a stub at the same relative path as a copied main source throws
        // FileAlreadyExistsException.
        copySources(base.resolve("stubs/app"), gen, Collections.emptySet());
        aapt(gen, resDirs, libSymbols);
        writeTestConfig(testClasses);
    }

    /**
     * Splits the classpath file on the platform path separator and keeps the .aar entries, so
     * "a.jar:b.aar" on Unix yields ["b.aar"]; a missing file gives an empty list.
     */
    static List<String> aars(String file) throws IOException {
        Path p = target.resolve(file);
        List<String> out = new ArrayList<>();
        if (!Files.exists(p)) return out;
        // trim drops the trailing newline so the last entry still ends in .aar.
        for (String s : Files.readString(p).trim().split(File.pathSeparator)) if (s.endsWith(".aar")) out.add(s);
        return out;
    }

    /**
     * Each non-blank line not starting with # contributes its first whitespace-separated token, so
     * "util/Foo.java  old" becomes "util/Foo.java"; a missing file leaves nothing out.
     */
    static Set<String> leftOut() throws IOException {
        Set<String> out = new HashSet<>();
        Path p = leftOutFile;
        if (!Files.exists(p)) return out;
        for (String line : Files.readAllLines(p)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            out.add(line.split("\\s+")[0]);
        }
        return out;
    }

    static void copySources(Path from, Path to, Set<String> leftOut) throws IOException {
        if (!Files.isDirectory(from)) return;
        try (var walk = Files.walk(from)) {
            for (Path p : (Iterable<Path>) walk::iterator) {
                if (!Files.isRegularFile(p)) continue;
                // Separators become / so left-out entries written with / also match on Windows.
                String rel = from.relativize(p).toString().replace('\\', '/');
                String name = p.getFileName().toString();
                if (!(name.endsWith(".java") || name.endsWith(".kt"))) continue;
                // B.java is copied while B.10.java is not.
                if (name.matches(".*\\.\\d+\\.(kt|java)")) continue; // pieces such as A.2.kt
                if (isLeftOut(rel, leftOut)) continue;
                Path dest = to.resolve(rel);
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest, StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    /**
     * An entry matches its exact relative path or, when it ends with /, every path below it:
     * "util/" leaves out "util/a/B.java", while "util" without the slash matches only a file named
     * exactly util.
     */
    static boolean isLeftOut(String rel, Set<String> leftOut) {
        if (leftOut.contains(rel)) return true;
        for (String l : leftOut) if (l.endsWith("/") && rel.startsWith(l)) return true;
        return false;
    }

    /** Unpacks an AAR; returns its res folder (rewritten for aapt v1) when it has one. */
    static List<Path> unpack(String aar, Path classesDir, Map<String, Set<String>> libSymbols) throws IOException {
        // replace removes every ".aar" in the name, not only the suffix; the result names both the
        // unpack folder and the marker.
        String name = Paths.get(aar).getFileName().toString().replace(".aar", "");
        Path dir = target.resolve("aar").resolve(name);
        // The marker sits in the classes folder, so wiping that folder makes the jars unzip again
        // even when the unpacked AAR is reused.
        Path marker = classesDir.resolve(".aar-" + name);
        // .done is created only after extraction and rewriting finish, so a run that failed
        // halfway starts this folder over.
        if (!Files.exists(dir.resolve(".done"))) {
            deleteTree(dir);
            Files.createDirectories(dir);
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory()) continue;
                    Path out = dir.resolve(e.getName()).normalize();
                    // Entries whose normalized path leaves dir, such as ../x, are skipped.
                    if (!out.startsWith(dir)) continue;
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) { Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING); }
                }
            }
            // Rewriting happens once, at extraction; later runs reuse the rewritten copy.
            rewriteRes(dir.resolve("res"));
            Files.createFile(dir.resolve(".done"));
        }
        if (!Files.exists(marker)) {
            List<Path> jars = new ArrayList<>();
            if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
            if (Files.isDirectory(dir.resolve("libs")))
                try (var s = Files.list(dir.resolve("libs"))) { s.filter(f -> f.toString().endsWith(".jar")).forEach(jars::add); }
            for (Path jar : jars) unzipClasses(jar, classesDir);
            Files.createFile(marker);
        }
        List<Path> res = new ArrayList<>();
        // Null means a test-only AAR, for which no symbols are gathered and no res folder is
        // returned.
        if (libSymbols != null) {
            Path rtxt = dir.resolve("R.txt");
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                // The package is the first package="..." found anywhere in the manifest text.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find() && Files.exists(rtxt)) {
                    // Libraries that share a package merge into one symbol set.
                    Set<String> syms = libSymbols.computeIfAbsent(m.group(1), k -> new LinkedHashSet<>());
                    for (String line : Files.readAllLines(rtxt)) {
                        // A line such as "int id title 0x7f0a0001" gives the key "id title", the
                        // same form aapt uses for the merged table.
                        String[] f = line.split(" ");
                        if (f.length >= 3) syms.add(f[1] + " " + f[2]);
                    }
                }
            }
            // The res folder is returned even when the manifest or R.txt is missing.
            if (Files.isDirectory(dir.resolve("res"))) res.add(dir.resolve("res"));
        }
        return res;
    }

    static void unzipClasses(Path jar, Path to) throws IOException {
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // && binds tighter than ||, so directories are always skipped, and META-INF .SF
                // signature files are skipped too.
                if (e.isDirectory() || e.getName().startsWith("META-INF/") && e.getName().endsWith(".SF")) continue;
                Path out = to.resolve(e.getName()).normalize();
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // Copying from the ZipInputStream reads only the current entry, up to its end.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** aapt v1 (API 29) rejects some newer library resource forms. */
    static void rewriteRes(Path res) throws IOException {
        if (!Files.isDirectory(res)) return;
        List<Path> drop = new ArrayList<>();
        try (var s = Files.list(res)) {
            for (Path d : (Iterable<Path>) s::iterator) {
                Matcher m = Pattern.compile("-v(\\d+)$").matcher(d.getFileName().toString());
                // Only the ending is checked: values-v31 and values-night-v31 are dropped,
                // values-v21 stays.
                if (m.find() && Integer.parseInt(m.group(1)) > 29) drop.add(d);
            }
        }
        for (Path d : drop) deleteTree(d);
        Set<String> declared = new HashSet<>();
        List<Path> xmls = new ArrayList<>();
        try (var w = Files.walk(res)) { w.filter(p -> p.toString().endsWith(".xml")).forEach(xmls::add); }
        for (Path p : xmls) {
            Matcher m = Pattern.compile("@\\+id/(\\w+)").matcher(Files.readString(p));
            while (m.find()) declared.add(m.group(1));
        }
        for (Path p : xmls) {
            String t = Files.readString(p), o = t;
            // A standalone <id name="x"/> element becomes the equivalent <item type="id"
            // name="x"/>.
            t = t.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            // android:lStar is newer than API 29: a plain attribute of that name keeps the same R field.
            t = t.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
            // In each attr opening tag naming an android: attribute, any format attribute is
            // removed; quoteReplacement keeps $ and \ in the tag literal.
            Matcher am = Pattern.compile("<attr\\b[^>]*name=\"android:[^>]*>").matcher(t);
            StringBuilder ab = new StringBuilder();
            while (am.find()) am.appendReplacement(ab, Matcher.quoteReplacement(am.group().replaceAll("\\s+format=\"[^\"]*\"", "")));
            am.appendTail(ab);
            t = ab.toString();
            // In layout folders the first "@id/x" of each id in a file becomes "@+id/x" so aapt
            // creates the id; two "@id/title" give "@+id/title" then "@id/title".
            if (p.getParent().getFileName().toString().startsWith("layout")) {
                Matcher m = Pattern.compile("\"@id/(\\w+)\"").matcher(t);
                StringBuilder sb = new StringBuilder();
                Set<String> seen = new HashSet<>();
                while (m.find()) {
                    boolean first = seen.add(m.group(1));
                    m.appendReplacement(sb, first ? "\"@+id/$1\"" : "$0");
                }
                m.appendTail(sb);
                t = sb.toString();
            }
            // A file is written only when a rewrite changed its text.
            if (!t.equals(o)) Files.writeString(p, t);
        }
    }

    /**
     * The command adds the app's res folder, then each library res folder, and the assets folder
     * when present; -J sends R.java to gen, -F writes resources.ap_, and the merged R.txt lands in
     * target/rtxt.
     */
    static void aapt(Path gen, List<Path> libRes, Map<String, Set<String>> libSymbols) throws Exception {
        Path rtxtDir = Files.createDirectories(target.resolve("rtxt"));
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(),
                "-I", "/usr/share/android-framework-res/framework-res.apk"));
        if (Files.isDirectory(base.resolve("src/main/res"))) { cmd.add("-S"); cmd.add(base.resolve("src/main/res").toString()); }
        for (Path r : libRes) { cmd.add("-S"); cmd.add(r.toString()); }
        if (Files.isDirectory(base.resolve("src/main/assets"))) { cmd.add("-A"); cmd.add(base.resolve("src/main/assets").toString()); }
        cmd.addAll(List.of("-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(), "--output-text-symbols", rtxtDir.toString()));
        // inheritIO shows aapt's output on this console; a non-zero exit stops the build.
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // symbols of the merged table
        Map<String, String> values = new HashMap<>();
        // The limit of 4 keeps a styleable value "{ 0x..., 0x... }" in one piece, so "int id title
        // 0x7f0a0001" maps "id title" to "int|0x7f0a0001".
        for (String line : Files.readAllLines(rtxtDir.resolve("R.txt"))) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) values.put(f[1] + " " + f[2], f[0] + "|" + f[3]);
        }
        for (Map.Entry<String, Set<String>> lib : libSymbols.entrySet()) {
            // The app's own package is skipped because aapt -J already wrote its R.
            if (lib.getKey().equals("com.fensatra.lite")) continue;
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String sym : lib.getValue()) {
                String v = values.get(sym);
                // A library symbol missing from the merged table gets no field.
                if (v == null) continue;
                String[] tv = v.split("\\|", 2);
                String[] tn = sym.split(" ");
                String decl = tv[0].equals("int[]") ? "int[] " + tn[1] + " = " + tv[1] : "int " + tn[1] + " = " + tv[1];
                types.computeIfAbsent(tn[0], k -> new StringBuilder())
                        .append("    public static ").append(decl).append(";\n");
            }
            // Each library R holds one nested class per resource type, sorted by name, with values
            // taken from the merged table so library code uses the same ids as the app.
            StringBuilder src = new StringBuilder("package " + lib.getKey() + ";\n\npublic final class R {\n");
            for (Map.Entry<String, StringBuilder> t : types.entrySet())
                src.append("  public static final class ").append(t.getKey()).append(" {\n").append(t.getValue()).append("  }\n");
            src.append("}\n");
            Path out = gen.resolve(lib.getKey().replace('.', '/')).resolve("R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, src.toString());
        }
    }

    static void writeTestConfig(Path testClasses) throws IOException {
        // Placed under test-classes so the file is on the test classpath; it names the app
        // manifest, the resources.ap_ aapt produced and the app package.
        Path cfg = testClasses.resolve("com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        Files.writeString(cfg, "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
                + "android_resource_apk=" + target.resolve("resources.ap_") + "\n"
                + "android_custom_package=com.fensatra.lite\n");
    }

    /**
     * walk lists parents before children, so the reversed list deletes each folder after its
     * contents; a missing path does nothing.
     */
    static void deleteTree(Path p) throws IOException {
        if (!Files.exists(p)) return;
        try (var w = Files.walk(p)) {
            List<Path> all = new ArrayList<>();
            w.forEach(all::add);
            Collections.reverse(all);
            for (Path f : all) Files.delete(f);
        }
    }
}
