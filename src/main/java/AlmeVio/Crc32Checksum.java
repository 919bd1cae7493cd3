package AlmeVio;

/** The CRC-32 checksum under the name the inflating streams use. */
class Crc32Checksum extends Checksum {
}
