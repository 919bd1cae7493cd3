package AlmeVio;

/** Options of the Unix compress (.Z) coder: the largest code width, 9 to 16 bits. */
class ArchiveOptions
{
   int maxBits = 16;
}
