package AlmeVio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.zip.CRC32;
import java.util.zip.ZipOutputStream;
import org.apache.commons.compress.archivers.zip.Zip64Mode;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ZipFile reads archives others wrote, edits them in place, and checks the CRC of what it reads. */
class ZipFileTest {
  static final String TEXT = "Account,Name\n".repeat(700);

  @TempDir Path dir;

  static void put(ZipOutputStream out, String name, int method, String text) throws Exception {
    byte[] data = text.getBytes(StandardCharsets.UTF_8);
    java.util.zip.ZipEntry e = new java.util.zip.ZipEntry(name);
    e.setMethod(method);
    if (method == 0) {
      CRC32 crc = new CRC32();
      crc.update(data);
      e.setCrc(crc.getValue());
      e.setSize(data.length);
    }
    out.putNextEntry(e);
    out.write(data);
    out.closeEntry();
  }

  static List<String> entries(ZipFile zip) throws Exception {
    List<String> list = new ArrayList<>();
    for (int i = 0; i < zip.entryCount; i++) {
      try (InputStream in = zip.getInputStream(i)) {
        list.add(zip.getEntry(i).getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8).length());
      }
    }
    return list;
  }

  Path javaZip() throws Exception {
    Path zip = dir.resolve("a.zip");
    try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
      put(out, "stored.txt", 0, TEXT);
      put(out, "deflated.txt", 8, TEXT + "x");
      put(out, "last.txt", 8, "last");
    }
    return zip;
  }

  @Test
  void listsExtractsRemovesAndUpdatesEntries() throws Exception {
    ZipFile zip = new ZipFile(javaZip().toString(), "", (m, c, i, f, ignore) -> { }, false);
    assertEquals(List.of("stored.txt=9100", "deflated.txt=9101", "last.txt=4"), entries(zip));

    zip.removeEntries(new boolean[] {false, true, false}, new ZipParameters());
    assertEquals(List.of("stored.txt=9100", "last.txt=4"), entries(zip));

    Path source = Files.writeString(dir.resolve("new.txt"), TEXT + TEXT);
    EntryInfo info = new EntryInfo();
    info.name = "new.txt";
    info.path = source.toString();
    info.modified = System.currentTimeMillis();
    ZipParameters options = new ZipParameters();
    options.entryInfos = new Vector<>(List.of(new EntryInfo(), info));
    zip.updateEntries(new boolean[] {false, true}, options.entryInfos, options);
    assertEquals(List.of("stored.txt=9100", "new.txt=18200"), entries(zip));
    zip.close();
    try (java.util.zip.ZipFile check = new java.util.zip.ZipFile(zip.fileName)) {
      assertEquals(TEXT + TEXT, new String(check.getInputStream(check.getEntry("new.txt")).readAllBytes(), StandardCharsets.UTF_8));
    }

    // Zip64 records and a bzip2 entry, written with Commons Compress.
    ByteArrayOutputStream bz = new ByteArrayOutputStream();
    try (OutputStream out = new BZip2CompressorOutputStream(bz)) {
      out.write(TEXT.getBytes(StandardCharsets.UTF_8));
    }
    File zip64 = dir.resolve("b.zip").toFile();
    try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip64)) {
      out.setUseZip64(Zip64Mode.Always);
      out.putArchiveEntry(new ZipArchiveEntry("deflated.txt"));
      out.write(TEXT.getBytes(StandardCharsets.UTF_8));
      out.closeArchiveEntry();
      ZipArchiveEntry e = new ZipArchiveEntry("bzip2.txt");
      e.setMethod(12);
      CRC32 crc = new CRC32();
      crc.update(TEXT.getBytes(StandardCharsets.UTF_8));
      e.setCrc(crc.getValue());
      e.setSize(TEXT.length());
      e.setCompressedSize(bz.size());
      out.addRawArchiveEntry(e, new ByteArrayInputStream(bz.toByteArray()));
    }
    zip = new ZipFile(zip64.getPath(), "", (m, c, i, f, ignore) -> { }, false);
    assertTrue(zip.getEntry(0).isZip64());
    assertEquals(List.of("deflated.txt=9100", "bzip2.txt=9100"), entries(zip));
    zip.close();
  }

  @Test
  void damagedEntryEndsInItsCrcError() throws Exception {
    byte[] bytes = Files.readAllBytes(javaZip());
    bytes[30 + "stored.txt".length() + 100] ^= 1;
    ZipFile zip = new ZipFile(bytes, "", (m, c, i, f, ignore) -> { }, false);
    InputStream in = zip.getInputStream(0);
    in.readAllBytes();
    assertEquals(127, assertThrows(CodedException.class, in::close).getCode());
  }
}
