package AlmeVio;

/**
 * Stand-in for the licence service's node id lookup. The service always refuses, so no node id
 * is issued.
 */
public class NodeIdProvider {
    public static String LIC_GETNODEID() {
        return null;
    }
}
