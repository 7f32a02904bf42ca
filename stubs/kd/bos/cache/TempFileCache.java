// Stand-in for the host platform: temp file cache; files go to a temp folder and are given as file URLs.
package kd.bos.cache;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TempFileCache {
    private Path newFile(String name) throws IOException {
        Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "kem-tempfile", UUID.randomUUID().toString());
        Files.createDirectories(dir);
        return dir.resolve(name);
    }

    /**
     * timeoutSeconds is ignored, so every saved file stays in its own random folder under the
     * system temp directory until something deletes it. The platform's temp file cache drops
     * entries once that many seconds have passed.
     */
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        try {
            Path file = newFile(name);
            Files.write(file, data);
            return file.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String compress(String zipName, String[] urls, int timeoutSeconds) {
        try {
            Path zip = newFile(zipName);
            try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zos = new ZipOutputStream(out)) {
                for (String url : urls) {
                    Path file = Paths.get(URI.create(url));
                    zos.putNextEntry(new ZipEntry(file.getFileName().toString()));
                    zos.write(Files.readAllBytes(file));
                    zos.closeEntry();
                }
            }
            return zip.toUri().toString();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
