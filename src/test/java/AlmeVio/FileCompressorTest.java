package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.zip.GZIPInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** FileCompressor writes .gz (read back by the JDK too) and .Z files and extracts them again. */
class FileCompressorTest {

  @Test
  void compressesToGzipAndUnixCompressAndBack(@TempDir Path dir) throws Exception {
    // Enough varied text for the LZW table to fill and be cleared.
    StringBuilder text = new StringBuilder();
    Random random = new Random(7);
    while (text.length() < 600000) text.append((char) ('a' + random.nextInt(12)));
    Path source = Files.writeString(dir.resolve("data.txt"), text);
    Path gz = dir.resolve("data.txt.gz");
    FileCompressor compressor = new FileCompressor(null, null);
    compressor.setFilePath(source.toString());
    compressor.setInputPath(gz.toString());
    compressor.getProperty(new PropertyRequest("FileComment", "daily export"));
    compressor.compress();
    assertEquals(text.toString(), new String(new GZIPInputStream(Files.newInputStream(gz)).readAllBytes()));

    FileCompressor extractor = new FileCompressor(null, null);
    extractor.setInputPath(gz.toString());
    extractor.setOutputDir(dir.resolve("gz").toString());
    extractor.resolveNames();
    assertEquals("data.txt", extractor.getFileName());
    assertEquals("daily export", extractor.getProperty(new PropertyRequest("FileComment", null)));
    extractor.extractAll();
    assertEquals(text.toString(), Files.readString(dir.resolve("gz/data.txt")));

    compressor = new FileCompressor(null, null);
    compressor.setMode(1);
    compressor.setFilePath(source.toString());
    compressor.setInputPath(dir.resolve("data.txt.Z").toString());
    compressor.compress();
    assertTrue(Files.size(dir.resolve("data.txt.Z")) < text.length() * 3 / 4);
    extractor = new FileCompressor(null, null);
    extractor.setMode(1);
    extractor.setInputPath(dir.resolve("data.txt.Z").toString());
    extractor.setOutputDir(dir.resolve("z").toString());
    Files.createDirectory(dir.resolve("z"));
    extractor.extractAll();
    assertEquals(text.toString(), Files.readString(dir.resolve("z/data.txt")));
  }
}
