/*
 * Runs as a standalone program. main first unpacks the AARs under aar/main and aar/test,
 * collecting resource folders and package names along the way. It then runs aapt once over the
 * project's and libraries' resource folders, and finally writes the test properties that point at
 * the manifest and at the package aapt produced. resDirs and packages are filled only while
 * unpacking, so they must be complete before the aapt command is built.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by antrun in generate-sources): unpacks the AARs that Maven copied to target/aar,
 * compiles the resources with Debian's aapt into R classes and a resource package, and tells
 * Robolectric where the manifest and resources are.
 * Arguments: the project folder and its target folder.
 */
public class PrepareAndroid {
    /**
     * Passed to aapt with -I so references to android: resources can be resolved.
     */
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";

    public static void main(String[] args) throws Exception {
        Path base = Paths.get(args[0]);
        Path target = Paths.get(args[1]);
        Path aars = target.resolve("aar");
        Path classes = target.resolve("classes");
        List<String> resDirs = new ArrayList<>();
        // Every package aapt writes an R class for: the app's own first, then one per main AAR
        // that has resources, joined with colons into --extra-packages.
        List<String> packages = new ArrayList<>(List.of("com.pelnorex.poseestimation"));
        // File names of the main AARs, so an AAR that tests also list is not unpacked a second
        // time into test-classes.
        Set<String> mainNames = new HashSet<>();
        for (Path aar : list(aars.resolve("main"))) {
            mainNames.add(aar.getFileName().toString());
            // Each AAR's resources go to their own folder named after the AAR file, e.g.
            // aar/res/foo.aar, so libraries with the same resource paths do not overwrite one
            // another.
            Path res = aars.resolve("res").resolve(aar.getFileName().toString());
            // Only AARs that carried res/ entries add a -S folder and a package; an AAR with jars
            // alone contributes classes only.
            if (unpack(aar, classes, res)) {
                resDirs.add(res.toString());
                packages.add(packageOf(aar));
            }
        }
        for (Path aar : list(aars.resolve("test"))) {
            if (!mainNames.contains(aar.getFileName().toString())) {
                // Classes of test-only AARs go to test-classes, and passing null for res skips
                // their resources.
                unpack(aar, aars.resolve("test-classes"), null);
            }
        }

        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path apk = target.resolve("resources.ap_");
        Path gen = target.resolve("generated-sources/r");
        Files.createDirectories(gen);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-I", FRAMEWORK, "-J", gen.toString(), "-F", apk.toString(),
                "--extra-packages", String.join(":", packages)));
        if (Files.isDirectory(base.resolve("src/main/res"))) {
            // Inserted at index 0 so the project's own folder comes before every library folder in
            // the -S order.
            resDirs.add(0, base.resolve("src/main/res").toString());
        }
        for (String dir : resDirs) {
            cmd.add("-S");
            cmd.add(dir);
        }
        if (Files.isDirectory(base.resolve("src/main/assets"))) {
            cmd.add("-A");
            cmd.add(base.resolve("src/main/assets").toString());
        }
        // inheritIO sends aapt's output to the build console; a non-zero exit stops the build with
        // the whole command in the message.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) {
            throw new IllegalStateException("aapt failed: " + cmd);
        }

        // Placed under test-classes so it lands on the test class path; it holds the paths as
        // resolved from the arguments above.
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "android_merged_manifest=" + manifest + "\n"
                + "android_resource_apk=" + apk + "\n"
                + "android_custom_package=fit.cure.android\n");
    }

    /**
     * Returns the .aar files sorted by path, so the unpacking order is the same on every run, and
     * with it which copy of a duplicated class file is written last; a missing folder gives an
     * empty list.
     */
    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().collect(Collectors.toList());
        }
    }

    /** Unzips the AAR's jars into classes and its res/ into res (when given); true when it has resources. */
    static boolean unpack(Path aar, Path classes, Path res) throws IOException {
        boolean hasRes = false;
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            for (ZipEntry e : Collections.list(zip.entries())) {
                String name = e.getName();
                if (e.isDirectory()) continue;
                // classes.jar and any jar under libs/ are expanded entry by entry into the class
                // folder rather than copied as jars.
                if (name.equals("classes.jar") || (name.startsWith("libs/") && name.endsWith(".jar"))) {
                    try (InputStream in = zip.getInputStream(e)) {
                        unjar(in, classes);
                    }
                } else if (res != null && name.startsWith("res/")) {
                    // Strips the leading "res/" (4 characters), e.g. res/values/values.xml becomes
                    // values/values.xml under the AAR's folder.
                    Path out = res.resolve(name.substring(4));
                    Files.createDirectories(out.getParent());
                    byte[] data = zip.getInputStream(e).readAllBytes();
                    // Only XML under a values folder (values, values-v21 and the like) is
                    // rewritten; other resource files are copied byte for byte.
                    if (name.matches("res/values[^/]*/.*\\.xml")) {
                        data = forAapt(new String(data, "UTF-8")).getBytes("UTF-8");
                    }
                    Files.write(out, data);
                    hasRes = true;
                }
            }
        }
        return hasRes;
    }

    /** aapt v1 reads neither the short id form nor the lStar attribute. */
    static String forAapt(String xml) {
        // E.g. <id name="x"/> becomes <item type="id" name="x"/>, and a bare <attr
        // name="android:lStar"/> is removed outright.
        xml = xml.replaceAll("<id name=\"([^\"]+)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
        return xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "");
    }

    static void unjar(InputStream in, Path dest) throws IOException {
        ZipInputStream jar = new ZipInputStream(in);
        // Files.copy reads the current entry only, up to its end, so each step writes one file;
        // MANIFEST.MF is skipped so no jar's manifest lands among the classes.
        for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
            if (e.isDirectory() || e.getName().equals("META-INF/MANIFEST.MF")) continue;
            Path out = dest.resolve(e.getName());
            Files.createDirectories(out.getParent());
            Files.copy(jar, out, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Takes the first package="..." match in the AAR's AndroidManifest.xml; an AAR without one
     * stops the build.
     */
    static String packageOf(Path aar) throws IOException {
        try (ZipFile zip = new ZipFile(aar.toFile())) {
            String manifest = new String(zip.getInputStream(zip.getEntry("AndroidManifest.xml")).readAllBytes(), "UTF-8");
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(manifest);
            if (!m.find()) throw new IllegalStateException("no package in " + aar);
            return m.group(1);
        }
    }
}
