/*
 * Shares the long values 0, -1 and 1 as static fields.
 */
package AlmeVio;

class LongConstants {

    public static long ZERO  =  (long)0;
    public static long MINUS_ONE  =  (long)-1;
    public static long ONE  =  (long)1;
}
