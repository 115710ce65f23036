/*
 * Prepares Android library archives for a build that runs aapt v1. One loop over the AARs unpacks
 * each one, copies its class jars, patches its res XML, adds its res directory to one shared aapt
 * command, and notes its package's R.txt. The R classes are written only after aapt succeeds,
 * because their values come from aapt's merged R.txt, so their ids match resources.ap_.
 */
import java.io.File;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

// In the build directory args[0]: unpacks the AARs (args[1], ':'-joined) into aar/, gathers their classes into
// aar-classes/, rewrites the res forms aapt v1 rejects, runs aapt (generated-sources/r, android/resources.ap_)
// and writes each AAR's R class with the entries of its R.txt (a full R per package is 2 MB each).
public class AarPrep {
    public static void main(String[] args) throws Exception {
        Path target = Path.of(args[0]), aars = target.resolve("aar"), classes = target.resolve("aar-classes"),
                gen = target.resolve("generated-sources/r"), android = target.resolve("android");
        // Clearing these first keeps files and R classes from an earlier run out of this one;
        // android/ is only created, and -f lets aapt overwrite resources.ap_.
        for (Path dir : List.of(aars, classes, gen)) delete(dir);
        for (Path dir : List.of(gen, android)) Files.createDirectories(dir);
        // -m creates package directories under -J; --output-text-symbols writes android/R.txt,
        // which the second half reads.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", "src/main/AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk",
                "-S", "src/main/res", "-A", "src/main/assets", "-J", gen.toString(),
                "-F", android.resolve("resources.ap_").toString(), "--output-text-symbols", android.toString()));
        // A TreeMap writes the R classes in package-name order; if two AARs declare the same
        // package, the later one's R.txt wins.
        Map<String, Path> rTxts = new TreeMap<>();
        for (String aar : args[1].split(File.pathSeparator)) {
            // For example /x/foo-1.0.aar unpacks into aar/foo-1.0.
            Path dir = aars.resolve(Path.of(aar).getFileName().toString().replaceAll("\\.aar$", ""));
            unzip(Path.of(aar), dir);
            // Keeps classes.jar and files directly in libs/. Every jar unzips into the same
            // directory, and REPLACE_EXISTING lets a later jar's copy of a class path win.
            for (Path jar : list(dir, p -> p.equals(dir.resolve("classes.jar")) || p.getParent().equals(dir.resolve("libs"))))
                unzip(jar, classes);
            // Uses the manifest's first package attribute. An AAR with no package or no R.txt gets
            // no R class, but its res is still passed to aapt.
            Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
            if (m.find() && Files.exists(dir.resolve("R.txt"))) rTxts.put(m.group(1), dir.resolve("R.txt"));
            Path res = dir.resolve("res");
            if (!Files.isDirectory(res)) continue;
            for (Path xml : list(res, p -> p.toString().endsWith(".xml"))) {
                String s = Files.readString(xml), t;
                // In values* directories, `<attr format="string" name="android:text"/>` becomes
                // `<attr name="android:text"/>`. In other directories, @id/ references become
                // @+id/, so the id is declared where it is used.
                if (xml.getParent().getFileName().toString().startsWith("values"))
                    t = s.replace("<id name=", "<item type=\"id\" name=")
                            .replaceAll("<attr format=\"[^\"]*\" name=\"android:", "<attr name=\"android:");
                else t = s.replace("=\"@id/", "=\"@+id/");
                // Files are rewritten only when something changed.
                if (!t.equals(s)) Files.writeString(xml, t);
            }
            cmd.addAll(List.of("-S", res.toString()));
        }
        // A failed aapt run ends the tool with aapt's exit code, and no R classes are written.
        int exit = new ProcessBuilder(cmd).inheritIO().start().waitFor();
        if (exit != 0) System.exit(exit);
        Map<String, String[]> ids = new HashMap<>();
        // A line reads "type class name value", and the value may contain spaces (int[] { ... }),
        // so the split limit of 4 keeps it whole; "int id toolbar 0x7f0a0012" is keyed "id
        // toolbar".
        for (String line : Files.readAllLines(android.resolve("R.txt"))) {
            String[] w = line.split(" ", 4);
            ids.put(w[1] + " " + w[2], w);
        }
        for (var e : rTxts.entrySet()) {
            Map<String, StringBuilder> types = new TreeMap<>();
            for (String line : Files.readAllLines(e.getValue())) {
                // The AAR's own R.txt only chooses which entries to include: its values are
                // ignored, and names missing from the merged table are dropped.
                String[] w = ids.get(String.join(" ", Arrays.copyOfRange(line.split(" ", 4), 1, 3)));
                if (w != null) types.computeIfAbsent(w[1], k -> new StringBuilder())
                        .append("    public static final ").append(w[0]).append(' ').append(w[2]).append(" = ").append(w[3]).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + e.getKey() + ";\n\npublic final class R {\n");
            types.forEach((type, fields) -> java.append("  public static final class ").append(type).append(" {\n").append(fields).append("  }\n"));
            Path out = gen.resolve(e.getKey().replace('.', '/') + "/R.java");
            Files.createDirectories(out.getParent());
            Files.writeString(out, java.append("}\n"));
        }
    }

    static List<Path> list(Path dir, java.util.function.Predicate<Path> keep) throws Exception {
        try (Stream<Path> s = Files.walk(dir)) { return s.filter(Files::isRegularFile).filter(keep).toList(); }
    }

    static void delete(Path dir) throws Exception {
        // Reverse path order puts each entry before its parent, so a directory is already empty
        // when its turn comes.
        if (Files.exists(dir)) try (Stream<Path> s = Files.walk(dir)) { s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete()); }
    }

    static void unzip(Path zip, Path to) throws Exception {
        try (ZipFile z = new ZipFile(zip.toFile())) {
            for (var e : Collections.list(z.entries())) {
                // Directory entries are skipped because each file's parents are created from its
                // own path.
                if (e.isDirectory()) continue;
                Path out = to.resolve(e.getName());
                Files.createDirectories(out.getParent());
                Files.copy(z.getInputStream(e), out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
