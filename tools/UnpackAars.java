import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build helper: Maven puts no aar on a classpath, so this copies the classes.jar content of each
 * aar among the given dependency files into the output folder (args: folder, path list).
 */
public class UnpackAars {
    public static void main(String[] args) throws Exception {
        // args[0] is the output folder. args[1] is a list split on the platform's path separator.
        Path out = Path.of(args[0]);
        for (String name : args[1].split(File.pathSeparator)) {
            if (!name.endsWith(".aar")) continue;
            try (ZipFile aar = new ZipFile(name)) {
                ZipEntry classes = aar.getEntry("classes.jar");
                if (classes == null) continue;
                try (ZipInputStream jar = new ZipInputStream(aar.getInputStream(classes))) {
                    for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                        String path = e.getName();
                        // META-INF and module-info.class would come from every aar under the same
                        // paths, so they are left out.
                        if (e.isDirectory() || path.startsWith("META-INF/") || path.endsWith("module-info.class")) continue;
                        Path target = out.resolve(path);
                        Files.createDirectories(target.getParent());
                        // Copies only the current entry's bytes. A path found in several aars ends
                        // up with the last one's content.
                        Files.copy(jar, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
            }
        }
    }
}
