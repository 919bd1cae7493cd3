package AlmeVio;

/**
 * Told of a problem found in an archive; setting ignore[0] lets the reading go on.
 */
interface ZipListener {
    void onProblem(String message, int code, int index, String fileName, boolean[] ignore);
}
