/*
 * Builds one jetifier processor from the default config and reuses it for every directory
 * argument. For each directory it collects eligible archives as source-to-target mappings,
 * transforms them in one batch into a staging subdirectory, and moves each non-empty result back
 * over its source. A byte comparison with the source decides which archives count as rewritten.
 */
import com.android.tools.build.jetifier.core.config.Config;
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Build helper (run as a single-file Java program from the pom): rewrites android.support.* references
 * to androidx.* in every .aar/.jar of a directory, in place, like Gradle's android.enableJetifier=true.
 * Usage: java -cp <jetifier-processor and deps> Jetify.java DIR...
 */
public class Jetify {
    public static void main(String[] args) throws Exception {
        Config config = ConfigParser.INSTANCE.loadDefaultConfig();
        Processor processor = Processor.Companion.createProcessor3(
                config,
                false, // reversedMode
                false, // rewritingSupportLib
                true,  // useFallbackIfTypeIsMissing
                false, // allowAmbiguousPackages
                false, // stripSignatures
                null); // dataBindingVersion
        for (String dirName : args) {
            File dir = new File(dirName);
            File[] files = dir.listFiles();
            // listFiles returns null when the path is not a directory or cannot be read, so such
            // arguments are skipped silently.
            if (files == null) continue;
            File out = new File(dir, ".jetified");
            out.mkdirs();
            Set<FileMapping> mappings = new HashSet<>();
            for (File f : files) {
                String n = f.getName();
                // androidx and material artifacts are androidx already
                if (n.startsWith("androidx.") || n.startsWith("com.google.android.material.") || n.startsWith("kotlin")) continue;
                if (f.isFile() && (n.endsWith(".aar") || n.endsWith(".jar"))) {
                    mappings.add(new FileMapping(f, new File(out, n)));
                }
            }
            // With no eligible archives, the transform is not called, and the staging directory is
            // left in place.
            if (mappings.isEmpty()) continue;
            processor.transform2(mappings, true, false);
            int changed = 0;
            for (FileMapping m : mappings) {
                File jetified = m.getTo();
                // A missing or zero-length output leaves the original archive untouched and is not
                // counted.
                if (jetified.isFile() && jetified.length() > 0) {
                    if (!java.util.Arrays.equals(java.nio.file.Files.readAllBytes(jetified.toPath()),
                            java.nio.file.Files.readAllBytes(m.getFrom().toPath()))) {
                        changed++;
                        System.out.println("jetified " + m.getFrom().getName());
                    }
                    // Identical outputs are still moved back, so every non-empty output ends up
                    // replacing its source.
                    java.nio.file.Files.move(jetified.toPath(), m.getFrom().toPath(),
                            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                }
            }
            // File.delete removes a directory only when it is empty, so any unmoved output keeps
            // the staging directory.
            out.delete();
            System.out.println("Jetify: " + mappings.size() + " archives in " + dir + ", " + changed + " rewritten");
        }
    }
}
