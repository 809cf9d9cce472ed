// Build helper, run by the pom at initialize: unzips the jars and AAR classes that Ivy retrieved into
// target/classes (main) and target/test-classes (test only), and builds the resources and R classes with aapt.
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.zip.*;
import javax.tools.ToolProvider;

public class Unpack {
    public static void main(String[] args) throws Exception {
        // Names of the files Ivy retrieved for the main configuration; a file from the test folder
        // counts as main only when its file name is equal to one of these.
        Set<String> main = new HashSet<>(Arrays.asList(new File("target/ivy/main").list()));
        // aapt writes R sources under target/r in package folders (-m) and packs the resources
        // into target/resources.ap_. The loop appends one more -S folder for each AAR's resources,
        // and --auto-add-overlay lets those folders add resources that src/main/res lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "-J", "target/r",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-F", "target/resources.ap_", "-S", "src/main/res"));
        // Colon-separated manifest packages for --extra-packages, so that aapt writes an R class
        // for each AAR package as well as for the app's own.
        StringJoiner packages = new StringJoiner(":");
        // The test configuration holds the main one too
        for (File file : new File("target/ivy/test").listFiles()) {
            boolean isMain = main.contains(file.getName());
            // Classes of test-only artifacts go to target/test-classes, so they stay out of the
            // main output.
            Path classes = Paths.get(isMain ? "target/classes" : "target/test-classes");
            // A plain jar is only unpacked; every other file is opened as an AAR zip.
            if (file.getName().endsWith(".jar")) {
                unzip(new FileInputStream(file), classes);
                continue;
            }
            Path res = Paths.get("target/aar", file.getName());
            // Stays empty when the AAR has no manifest; the package pattern then finds nothing,
            // and the AAR's resources are not given to aapt.
            String manifest = "";
            try (ZipFile zip = new ZipFile(file)) {
                for (ZipEntry entry : Collections.list(zip.entries())) {
                    String name = entry.getName();
                    // && binds tighter than ||, so this matches classes.jar, or any .jar under
                    // libs/.
                    if (name.equals("classes.jar") || name.startsWith("libs/") && name.endsWith(".jar")) {
                        unzip(zip.getInputStream(entry), classes);
                    } else if (name.equals("AndroidManifest.xml")) {
                        manifest = new String(zip.getInputStream(entry).readAllBytes());
                    } else if (isMain && name.startsWith("res/") && !entry.isDirectory()) {
                        byte[] bytes = zip.getInputStream(entry).readAllBytes();
                        // For example, <id name="x"/> becomes <item type="id" name="x"/>, and an
                        // lStar attr or item element is removed whole.
                        if (name.startsWith("res/values")) {
                            // aapt1 knows neither <id name=".."/> nor the API 31 attribute android:lStar
                            bytes = new String(bytes).replaceAll("<id name=", "<item type=\"id\" name=")
                                    .replaceAll("<(attr|item) name=\"android:lStar\"(/>|>[^<]*</item>)", "").getBytes();
                        }
                        // Each AAR's resources go under target/aar/<AAR file name>/res, so files
                        // with the same name from different AARs do not overwrite each other.
                        Files.createDirectories(res.resolve(name).getParent());
                        Files.write(res.resolve(name), bytes);
                    }
                }
            }
            Matcher pkg = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            // Only main AARs ever have a res folder here, and only those whose manifest names a
            // package are passed on.
            if (Files.isDirectory(res.resolve("res")) && pkg.find()) {
                aapt.addAll(List.of("-S", res.resolve("res").toString()));
                packages.add(pkg.group(1));
            }
        }
        Files.createDirectories(Paths.get("target/r"));
        aapt.addAll(List.of("--extra-packages", packages.toString()));
        // inheritIO shows aapt's output, and a failing aapt stops the build before anything is
        // compiled.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) System.exit(1);
        // The app's own R is the committed src/main/java/ro/selretor/radio/R.java
        List<String> javac = new ArrayList<>(List.of("-d", "target/classes", "-nowarn"));
        try (var files = Files.walk(Paths.get("target/r"))) {
            // Path.startsWith compares whole name elements, so this skips the app's package folder
            // and everything below it, but not a sibling folder whose name only begins the same
            // way.
            files.filter(f -> f.toString().endsWith(".java") && !f.startsWith("target/r/ro/selretor/radio"))
                    .forEach(f -> javac.add(f.toString()));
        }
        // The process's exit status is javac's result, 0 on success.
        System.exit(ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])));
    }

    /**
     * Closing the ZipInputStream also closes the stream that was passed in. Files.copy copies only
     * the current entry's bytes. A later jar's file replaces an earlier one with the same path.
     * module-info.class is skipped so that no jar's module descriptor lands in the shared class
     * folder.
     */
    static void unzip(InputStream in, Path to) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path out = to.resolve(entry.getName());
                if (entry.isDirectory() || entry.getName().endsWith("module-info.class")) continue;
                Files.createDirectories(out.getParent());
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
