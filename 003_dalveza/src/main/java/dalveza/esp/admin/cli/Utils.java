/*
 * File helpers for the admin tool: preference key tokens, extracting a jar into a folder, and
 * deleting a directory tree bottom-up.
 */
package dalveza.esp.admin.cli;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Utils {

    /**
     * Each constant's toString yields its dotted preference key, e.g. espLogLevel gives log.level,
     * so constants can stand wherever the key text is expected.
     */
    public enum EPrefToken {
        espPortAdminWebApp("esp.port.admin-web-app"), espPortAdminWebAppSsl("esp.port.admin-web-app-ssl"),
        espPortHttp("esp.port.http"), espPortHttps("esp.port.https"), espLogDirectory("log.dir"),
        espLogLevel("log.level");

        String token;

        private EPrefToken(String token) {
            this.token = token;
        }

        @Override
        public String toString() {
            return token;
        }

    } // EPrefToken

    public static void unjar(File sourceFile, File destinationFolder) throws Exception {

        try (JarFile jar = new JarFile(sourceFile)) {

            Enumeration<JarEntry> enumEntries = jar.entries();
            while (enumEntries.hasMoreElements()) {
                JarEntry file = enumEntries.nextElement();
                // The target path is the entry name placed under the destination folder's absolute
                // path.
                File f = new File(destinationFolder.getAbsolutePath() + File.separator + file.getName());
                if (file.isDirectory()) { // if its a directory, create it
                    f.mkdirs();
                    continue;
                } else {
                    // Parent folders are created here because file entries can appear without, or
                    // before, their directory entries.
                    f.getParentFile().mkdirs();
                }
                // Both streams close after each entry, even when a write fails.
                try (InputStream is = jar.getInputStream(file); // get the input stream
                        FileOutputStream fos = new FileOutputStream(f);
                ) {
                    while (is.available() > 0) { // write contents of 'is' to 'fos'
                        fos.write(is.read());
                    }
                }

            }
        }
    } // unjar

    public static void deleteDirectory(Path directory) throws Exception {
        // Files are deleted as they are visited and each directory after its contents, so the tree
        // is removed bottom-up; any failed delete stops the walk and propagates.
        Files.walkFileTree(directory, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }
            @Override
            public FileVisitResult postVisitDirectory(Path file, IOException exc) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }
        });
    } // deleteDirectory

}
