/*
 * Receives row ranges with per-row flags, and one indexed entry's name, type, length and source.
 */
package AlmeVio;

public interface ResultSetListener extends ServerListener {
   void notifyRows(int first, int count, boolean[] flags);

   void notifyRow(int index, String name, String typeName, long length, String catalog, String schema, String table);
}
