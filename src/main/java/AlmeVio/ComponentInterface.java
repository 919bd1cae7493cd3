package AlmeVio;

/** A component that is handed the bytes an encoder writes, for its progress events. */
interface ComponentInterface
{
   void writeBuffer(byte[] b, int off, int len);
}
