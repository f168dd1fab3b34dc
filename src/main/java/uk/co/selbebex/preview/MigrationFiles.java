package uk.co.selbebex.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes a backup file and reads it back, so success is only reported for a copy that matches.
 */
final class MigrationFiles {
    private MigrationFiles() {
    }

    static void saveAndVerify(byte[] data, Opener<OutputStream> output, Opener<InputStream> input) throws IOException {
        try (OutputStream out = output.open()) {
            if (out == null) throw new IOException("No output stream");
            out.write(data);
        }
        try (InputStream in = input.open(); ByteArrayOutputStream copy = new ByteArrayOutputStream()) {
            if (in == null) throw new IOException("No input stream");
            byte[] buffer = new byte[16_384]; int count;
            while ((count = in.read(buffer)) != -1) copy.write(buffer, 0, count);
            if (!java.util.Arrays.equals(data, copy.toByteArray())) throw new IOException("Saved copy differs");
        }
    }

    interface Opener<T> { T open() throws IOException; }
}
