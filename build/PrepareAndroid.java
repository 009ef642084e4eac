/*
 * Turns the AARs and resources of an Android app into plain JVM build inputs. main first asks
 * upToDate whether the stamp file is newer than every input, and returns at once if it is.
 * Otherwise it copies each AAR's compiled classes into the main or test class directory. It then
 * extracts the main AARs' resources, passing each XML file through rewrite, and runs aapt over
 * them together with the app's own resources. The app package's generated R is deleted and
 * checkIds compares the hand-written R.java with R.txt; fail ends the process, so the stamp is
 * written only after a complete run.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run at generate-sources (JDK only, started with java's source launcher):
 * unpacks each AAR's classes.jar and libs/*.jar into target/classes (main AARs) or
 * target/test-classes (test AARs), then runs Debian's aapt (v1) over src/main/res plus the main
 * AARs' res dirs. Writes the libraries' R classes, target/R.txt and target/resources.ap_, deletes
 * the generated R of com.fennorio (the hand-written R.java is compiled) and checks that R.java's
 * ids agree with R.txt.
 *
 * Arguments: basedir, build directory, framework-res.apk.
 */
public class PrepareAndroid {
    static final String APP_PACKAGE = "com.fennorio";

    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]), target = Path.of(args[1]), framework = Path.of(args[2]);
        Path mainAars = target.resolve("aar/main"), testAars = target.resolve("aar/test");
        Path classes = target.resolve("classes"), testClasses = target.resolve("test-classes");
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path appRes = base.resolve("src/main/res");
        Path handR = base.resolve("src/main/java/" + APP_PACKAGE.replace('.', '/') + "/R.java");
        Path genR = target.resolve("generated-sources/r");
        Path libRes = target.resolve("aar/res");
        Path apk = target.resolve("resources.ap_");
        Path stamp = target.resolve("aar/prepared.stamp");

        List<Path> inputs = new ArrayList<>(aars(mainAars));
        inputs.addAll(aars(testAars));
        inputs.addAll(files(appRes));
        // pom.xml and this script count as inputs, so editing the build itself forces a full
        // rerun.
        inputs.addAll(List.of(manifest, handR, base.resolve("pom.xml"), base.resolve("build/PrepareAndroid.java")));
        if (upToDate(stamp, inputs, List.of(classes, testClasses, genR, apk, target.resolve("R.txt")))) {
            System.out.println("PrepareAndroid: up to date");
            return;
        }

        // 1. classes of the AARs
        for (Path aar : aars(mainAars)) unpackClasses(aar, classes);
        for (Path aar : aars(testAars)) unpackClasses(aar, testClasses);

        // 2. resources of the main AARs, rewritten for aapt v1
        deleteTree(libRes);
        // The app's res directory goes first because aapt gives earlier -S directories precedence;
        // --auto-add-overlay lets later ones add resources the app lacks.
        List<String> resDirs = new ArrayList<>(List.of(appRes.toString()));
        TreeSet<String> packages = new TreeSet<>();
        for (Path aar : aars(mainAars)) {
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                String pkg = manifestPackage(zip);
                ZipEntry rTxt = zip.getEntry("R.txt");
                // A library gets its own R class only when its manifest names a package, it ships
                // a non-empty R.txt (a size of -1, meaning unknown, still passes) and it is not
                // the app package, whose R is hand-written. The TreeSet keeps the names sorted and
                // unique.
                if (pkg != null && rTxt != null && rTxt.getSize() != 0 && !pkg.equals(APP_PACKAGE)) packages.add(pkg);
                // For example, foo.aar gives target/aar/res/foo/res. libRes was deleted above, so
                // nothing from an earlier run remains there.
                Path res = libRes.resolve(aar.getFileName().toString().replaceAll("\\.aar$", "")).resolve("res");
                boolean any = false;
                for (ZipEntry e : Collections.list(zip.entries())) {
                    if (e.isDirectory() || !e.getName().startsWith("res/")) continue;
                    Path out = res.resolve(e.getName().substring(4));
                    Files.createDirectories(out.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        byte[] data = in.readAllBytes();
                        // Only XML is decoded and rewritten; images and other binaries are copied
                        // byte for byte.
                        if (e.getName().endsWith(".xml")) data = rewrite(new String(data, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                        Files.write(out, data);
                    }
                    any = true;
                }
                // An AAR without res/ files never gets its directory created, so it is not passed
                // to aapt.
                if (any) resDirs.add(res.toString());
            }
        }

        // 3. aapt
        deleteTree(genR);
        Files.createDirectories(genR);
        // -m writes R.java under package directories in -J, and -I supplies the framework's
        // android resources.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", framework.toString()));
        for (String dir : resDirs) { cmd.add("-S"); cmd.add(dir); }
        // --extra-packages adds one R class per library package; --output-text-symbols writes
        // R.txt into target, and -F writes the resource package.
        cmd.addAll(List.of("--extra-packages", String.join(":", packages), "-J", genR.toString(),
                "--output-text-symbols", target.toString(), "-F", apk.toString()));
        if (!Files.isRegularFile(framework)) fail(framework + " is missing: apt-get install -y android-framework-res");
        Process p;
        try {
            p = new ProcessBuilder(cmd).inheritIO().start();
        } catch (IOException e) {
            // start throws IOException when the aapt executable cannot be run. Writing throw
            // fail(...) also tells the compiler that p is assigned on every path that continues.
            throw fail("aapt not found: apt-get install -y aapt android-framework-res");
        }
        if (p.waitFor() != 0) fail("aapt failed: " + String.join(" ", cmd));

        // 4. the app's own R is the hand-written one
        Path ownR = genR.resolve(APP_PACKAGE.replace('.', '/'));
        // Only the app package's generated R is removed, so the hand-written R.java is the sole R
        // of that package, while the library R classes stay.
        deleteTree(ownR);
        checkIds(handR, target.resolve("R.txt"));

        Files.createDirectories(stamp.getParent());
        // Written last, so after any failure above the stamp is still missing or older than the
        // changed input, and the next run repeats every step.
        Files.writeString(stamp, "");
        System.out.println("PrepareAndroid: " + aars(mainAars).size() + " main AARs, " + aars(testAars).size()
                + " test AARs, R classes for " + packages.size() + " library packages");
    }

    /** aapt v1 rejects <id name=.../> and doesn't know android:lStar (Debian's framework-res). */
    static String rewrite(String xml) {
        xml = xml.replaceAll("<id(\\s[^>]*?)\\s*/>", "<item type=\"id\"$1/>");
        // Turns ids with a body into items: <id name="x">v</id> becomes <item type="id"
        // name="x">v</item>.
        xml = xml.replaceAll("<id(\\s[^>]*)>([^<]*)</id>", "<item type=\"id\"$1>$2</item>");
        // This replacement must run before the general rename below. Renaming first would leave
        // the local attr without a format, and this line would no longer match.
        xml = xml.replace("<attr name=\"android:lStar\"/>", "<attr format=\"float\" name=\"android_lStar\"/>");
        // Every remaining reference then points at the local attribute.
        return xml.replace("android:lStar", "android_lStar");
    }

    static void unpackClasses(Path aar, Path dest) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String n = e.getName();
                if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                    try (ZipInputStream jar = new ZipInputStream(zip.getInputStream(e))) {
                        unpackJar(jar, dest);
                    }
                }
            }
        }
    }

    static void unpackJar(ZipInputStream jar, Path dest) throws IOException {
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            String n = e.getName();
            if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.endsWith("module-info.class")) continue;
            byte[] data = jar.readAllBytes();
            Path out = dest.resolve(n);
            // Kotlin finds top-level functions through META-INF/*.kotlin_module: keep clashing names apart
            for (int i = 2; n.endsWith(".kotlin_module") && Files.exists(out) && !Arrays.equals(Files.readAllBytes(out), data); i++) {
                // For example, if META-INF/x.kotlin_module already holds different bytes, x_2 is
                // tried, then x_3. A file with identical content is just overwritten, as is every
                // other kind of file, so the later jar wins.
                out = dest.resolve(n.replace(".kotlin_module", "_" + i + ".kotlin_module"));
            }
            Files.createDirectories(out.getParent());
            Files.write(out, data);
        }
    }

    static String manifestPackage(ZipFile zip) throws IOException {
        ZipEntry m = zip.getEntry("AndroidManifest.xml");
        if (m == null) return null;
        try (InputStream in = zip.getInputStream(m)) {
            // The manifest is matched as text, taking the first package="..." attribute; an AAR
            // manifest is plain XML.
            Matcher pkg = Pattern.compile("package\\s*=\\s*\"([^\"]+)\"").matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            return pkg.find() ? pkg.group(1) : null;
        }
    }

    /** Every id of the hand-written R.java that aapt also assigned must be the same. */
    static void checkIds(Path rJava, Path rTxt) throws IOException {
        // R.txt lines look like "int string title 0x7f0b0000" and become the key string.title.
        // Lines starting with int[] (styleables) are skipped because their first field is not int.
        Map<String, String> aapt = new LinkedHashMap<>();
        for (String line : Files.readAllLines(rTxt)) {
            String[] f = line.split(" ");
            if (f.length == 4 && f[0].equals("int")) aapt.put(f[1] + "." + f[2], f[3]);
        }
        // R.java is scanned in source order: each class match sets the current type, and each int
        // constant with a hex value is keyed under it.
        Matcher m = Pattern.compile("class\\s+(\\w+)|int\\s+(\\w+)\\s*=\\s*(0x[0-9a-fA-F]+)").matcher(Files.readString(rJava));
        String type = null;
        int same = 0, absent = 0;
        List<String> wrong = new ArrayList<>();
        while (m.find()) {
            if (m.group(1) != null) { type = m.group(1); continue; }
            String key = type + "." + m.group(2), id = aapt.get(key);
            // An id missing from R.txt is only counted. A differing id (hex case ignored) is
            // collected, for example "string.title: R.java 0x7f0b0001, aapt 0x7f0b0002".
            if (id == null) absent++;
            else if (id.equalsIgnoreCase(m.group(3))) same++;
            else wrong.add(key + ": R.java " + m.group(3) + ", aapt " + id);
        }
        if (!wrong.isEmpty()) fail("R.java and aapt's R.txt disagree (pin ids in src/main/res/values/public.xml):\n  " + String.join("\n  ", wrong));
        System.out.println("PrepareAndroid: R.java ids match R.txt for " + same + " resources (" + absent + " ids in R.java have no resource)");
    }

    static boolean upToDate(Path stamp, List<Path> inputs, List<Path> outputs) throws IOException {
        if (!Files.exists(stamp)) return false;
        for (Path o : outputs) if (!Files.exists(o)) return false;
        FileTime t = Files.getLastModifiedTime(stamp);
        // A missing input counts as changed, and so does one modified at the same time as the
        // stamp or later.
        for (Path in : inputs) if (!Files.exists(in) || Files.getLastModifiedTime(in).compareTo(t) >= 0) return false;
        return true;
    }

    static List<Path> aars(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            // Sorted by path, so the unpack order is the same on every run, and with it which
            // jar's file wins and how kotlin_module copies are numbered.
            return s.filter(f -> f.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static List<Path> files(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.walk(dir)) {
            return s.toList(); // directories too: a deleted file changes its directory's time
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            // In reverse order a child path sorts before its parent, so directories are already
            // empty when Files.delete reaches them.
            for (Path f : s.sorted((a, b) -> b.compareTo(a)).toList()) Files.delete(f);
        }
    }

    static RuntimeException fail(String message) {
        System.err.println("PrepareAndroid: " + message);
        System.exit(1);
        // System.exit does not return. The exception exists only so callers can write throw
        // fail(...) where Java needs the path to end.
        return new IllegalStateException(message);
    }
}
