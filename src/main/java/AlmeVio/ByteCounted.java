package AlmeVio;

/** A stream that counts the bytes it has taken from its source. */
interface ByteCounted {
    long getBytesRead();
}
