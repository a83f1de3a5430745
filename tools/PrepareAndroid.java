/*
 * Prepares the Android inputs that the Robolectric tests need, in a fixed order: collect the
 * framework's attr names, unpack each main AAR's classes and res, rewrite that res, package
 * everything with aapt, then derive per-library R classes from the app's R. The frameworkAttrs set
 * filled first is read by replaceUnknownAndroidAttrs, so the dump must finish before any res is
 * rewritten. Every external command goes through run, which stops the build on a non-zero exit.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step run by the pom (java tools/PrepareAndroid.java BASEDIR FRAMEWORK_RES_APK):
 * unpacks the AARs that dependency:copy-dependencies put under target/aars (classes into
 * target/classes, test-only ones into target/test-classes), rewrites the libraries' res for
 * Debian's aapt v1, runs aapt into R sources and target/resources.ap_, and writes the
 * test_config.properties that Robolectric reads.
 */
public class PrepareAndroid {
    static Path target;
    /**
     * Names of the android attrs whose dump line carries the flags value matched in main; an
     * android: attr outside this set is treated as unknown when res is rewritten.
     */
    static Set<String> frameworkAttrs = new HashSet<>();

    public static void main(String[] args) throws Exception {
        // Made absolute so the paths written into test_config.properties do not depend on the
        // working directory.
        Path base = Paths.get(args[0]).toAbsolutePath();
        String frameworkRes = args[1];
        target = base.resolve("target");
        // Only lines matching the pattern add a name, so a dump in another format leaves the set
        // empty and every android: attr would then count as unknown.
        for (String line : run(List.of("aapt", "dump", "resources", frameworkRes)).split("\n")) {
            Matcher m = Pattern.compile("spec resource 0x\\w+ android:attr/(\\w+): flags=0x40000000").matcher(line);
            if (m.find()) frameworkAttrs.add(m.group(1));
        }
        Path resOut = target.resolve("aar-res");
        // Cleared first so rewriteRes, which edits files in place, works on fresh copies rather
        // than on res rewritten by an earlier run.
        deleteTree(resOut);
        Set<String> mainAars = new HashSet<>();
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new TreeSet<>();
        // list gives the AARs in name order, and copies use REPLACE_EXISTING, so when two AARs
        // hold the same class or res path the later name wins.
        for (Path aar : list(target.resolve("aars/main"))) {
            mainAars.add(aar.getFileName().toString());
            Path dir = resOut.resolve(aar.getFileName().toString().replace(".aar", ""));
            unpackAar(aar, target.resolve("classes"), dir);
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                // Only the first package attribute of each manifest is taken; each package found
                // gets a generated R below.
                if (m.find()) packages.add(m.group(1));
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                rewriteRes(dir.resolve("res"));
                resDirs.add(dir.resolve("res").toString());
            }
        }
        for (Path aar : list(target.resolve("aars/test"))) {
            // Test AARs that are also main ones are skipped, their classes already being in
            // target/classes; test AARs' res and manifests are never unpacked (resDir is null).
            if (!mainAars.contains(aar.getFileName().toString())) {
                unpackAar(aar, target.resolve("test-classes"), null);
            }
        }
        // Dropped because aapt writes the app's R itself, and a generated R for this package would
        // overwrite it at the same path.
        packages.remove("ru.ixsarix.wearmsg");
        Path gen = target.resolve("generated-sources/aapt");
        deleteTree(gen);
        Files.createDirectories(gen);
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        // -m writes R sources into gen (-J) and -F the packaged resources; with several -S dirs,
        // aapt gives the first match precedence, so the app's res overrides the libraries', and
        // --auto-add-overlay lets library dirs add resources the app lacks.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", frameworkRes, "-J", gen.toString(), "-F", apk.toString(),
                "-S", base.resolve("src/main/res").toString()));
        for (String r : resDirs) {
            cmd.add("-S");
            cmd.add(r);
        }
        run(cmd);
        // Each library package gets a small R whose nested classes extend the app's (the app's
        // holds every id), so library classes find their fields without a full R per package.
        Path appR = gen.resolve("ru/ixsarix/wearmsg/R.java");
        // Removing final lets the library R classes below extend the nested classes; the file is
        // rewritten in place before it is compiled.
        String r = Files.readString(appR).replace("public static final class", "public static class");
        Files.writeString(appR, r);
        // Every nested type of the app's R (id, layout, styleable and so on) gets a same-named
        // subclass; static fields are inherited, so <pkg>.R.id.list compiles to the app's
        // R.id.list.
        Matcher types = Pattern.compile("public static class (\\w+)").matcher(r);
        StringBuilder nested = new StringBuilder();
        while (types.find()) {
            nested.append("    public static class ").append(types.group(1))
                    .append(" extends ru.ixsarix.wearmsg.R.").append(types.group(1)).append(" {}\n");
        }
        for (String pkg : packages) {
            Path libR = gen.resolve(pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(libR.getParent());
            Files.writeString(libR, "package " + pkg + ";\n\npublic final class R {\n" + nested + "}\n");
        }
        Path cfg = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(cfg.getParent());
        // The manifest is the app's own, as aapt read it, and the resource apk is the one just
        // written; both paths are absolute since base was made absolute.
        Files.writeString(cfg, "android_merged_manifest=" + manifest + "\nandroid_resource_apk=" + apk
                + "\nandroid_custom_package=ru.ixsarix.wearmsg\n");
    }

    static List<Path> list(Path dir) throws IOException {
        // A missing directory gives an empty list, so a build with no test AARs skips that loop;
        // only .aar files are returned, in name order.
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Classes (classes.jar and libs/*.jar) go to classesDir; res and the manifest to resDir. */
    static void unpackAar(Path aar, Path classesDir, Path resDir) throws IOException {
        // Nested jars are read straight from the AAR's stream without being extracted; a null
        // resDir means only classes are taken.
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unpackJar(in, classesDir);
                    }
                } else if (resDir != null && (name.startsWith("res/") || name.equals("AndroidManifest.xml"))) {
                    Path out = resDir.resolve(name);
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }

    static void unpackJar(InputStream jar, Path dir) throws IOException {
        ZipInputStream in = new ZipInputStream(jar);
        // Only .class entries are copied, keeping their package paths; Files.copy reads the
        // current entry to its end, so the loop moves on entry by entry.
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
            if (e.isDirectory() || !e.getName().endsWith(".class")) continue;
            Path out = dir.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /** The rewrites that let aapt v1 with API 29's framework read the libraries' res. */
    static void rewriteRes(Path res) throws IOException {
        Map<String, String> macros = new HashMap<>();
        List<Path> dirs;
        try (Stream<Path> s = Files.list(res)) {
            dirs = s.sorted().collect(Collectors.toList());
        }
        for (Path dir : dirs) {
            // Takes the first -vNN in the folder name: values-v31 and drawable-night-v30 are
            // deleted, values-v21 stays, so no qualifier above the API 29 framework reaches aapt.
            Matcher v = Pattern.compile("-v(\\d+)").matcher(dir.getFileName().toString());
            if (v.find() && Integer.parseInt(v.group(1)) >= 30) {
                deleteTree(dir);
            }
        }
        List<Path> files;
        try (Stream<Path> s = Files.walk(res)) {
            files = s.filter(p -> p.toString().endsWith(".xml")).collect(Collectors.toList());
        }
        // Macros are collected from all files first, so a @macro reference resolves even when it
        // is defined in another file; the definitions are then removed everywhere and each
        // @macro/name is replaced by its trimmed text.
        Pattern macro = Pattern.compile("<macro name=\"([^\"]+)\">([^<]*)</macro>\\s*");
        for (Path f : files) {
            Matcher m = macro.matcher(Files.readString(f));
            while (m.find()) macros.put(m.group(1), m.group(2).trim());
        }
        for (Path f : files) {
            String text = Files.readString(f);
            String s = macro.matcher(text).replaceAll("");
            for (Map.Entry<String, String> e : macros.entrySet()) {
                s = s.replace("@macro/" + e.getKey(), e.getValue());
            }
            // Both <id name="x"/> and <id name="x"></id> become <item type="id" name="x"/>.
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            s = s.replaceAll("<id name=\"([^\"]+)\"\\s*>\\s*</id>", "<item type=\"id\" name=\"$1\"/>");
            // The format is removed from declarations of android: attrs in either attribute order,
            // e.g. <attr name="android:foo" format="string"/> becomes <attr name="android:foo"/>.
            s = s.replaceAll("(<attr name=\"android:\\w+\")\\s+format=\"[^\"]*\"", "$1")
                    .replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:)", "<attr $1");
            // A dimen whose value ends in % is written as a fraction, e.g. <dimen
            // name="d">50%</dimen> becomes <item type="dimen" format="fraction"
            // name="d">50%</item>.
            s = s.replaceAll("<dimen name=\"([^\"]+)\">([^<]*%)</dimen>",
                    "<item type=\"dimen\" format=\"fraction\" name=\"$1\">$2</item>");
            if (f.getParent().getFileName().toString().startsWith("layout")) {
                // In layouts, @id references become @+id, so aapt creates an id that no values
                // file declares.
                s = s.replace("\"@id/", "\"@+id/");
            }
            // Must run after the format rewrite above, since its first pattern only matches
            // self-closing attr declarations with no format.
            s = replaceUnknownAndroidAttrs(s);
            // Only files that changed are written back.
            if (!s.equals(text)) Files.writeString(f, s);
        }
    }

    /** android: attrs that API 29 lacks: app attrs in styleables, dropped elsewhere. */
    static String replaceUnknownAndroidAttrs(String s) {
        StringBuilder sb = new StringBuilder();
        // First pass: a self-closing android: attr declaration the framework lacks becomes an app
        // attr, e.g. android:foo becomes android_foo with float format; known names stay as they
        // are.
        Matcher m = Pattern.compile("<attr name=\"android:(\\w+)\"\\s*/>").matcher(s);
        while (m.find()) {
            String r = frameworkAttrs.contains(m.group(1)) ? m.group()
                    : "<attr name=\"android_" + m.group(1) + "\" format=\"float\"/>";
            m.appendReplacement(sb, Matcher.quoteReplacement(r));
        }
        m.appendTail(sb);
        s = sb.toString();
        sb = new StringBuilder();
        // Second pass: style items <item name="android:x">…</item> and XML attributes
        // android:x="…" are removed with their leading whitespace when x is not in frameworkAttrs,
        // and kept otherwise.
        m = Pattern.compile("\\s*<item name=\"android:(\\w+)\">[^<]*</item>|\\s+android:(\\w+)=\"[^\"]*\"").matcher(s);
        while (m.find()) {
            // Group 1 is set by the item alternative, group 2 by the attribute one.
            String name = m.group(1) != null ? m.group(1) : m.group(2);
            m.appendReplacement(sb, Matcher.quoteReplacement(frameworkAttrs.contains(name) ? m.group() : ""));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    static String run(List<String> cmd) throws IOException, InterruptedException {
        // stderr is merged into stdout, so one read drains both; the output is printed only on
        // failure, and the exception names the first two words, e.g. "failed: aapt package".
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            System.err.println(out);
            throw new IOException("failed: " + String.join(" ", cmd.subList(0, 2)));
        }
        return out;
    }

    static void deleteTree(Path p) throws IOException {
        // A missing path is a no-op; reverse order deletes children before their directories.
        if (!Files.exists(p)) return;
        try (Stream<Path> s = Files.walk(p)) {
            for (Path x : s.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(x);
        }
    }
}
