package AlmeVio;

/**
 * Class that combines a name and an id as variables.
 */
class NameIdPair {

    public String name;
    public int id;

    /**
     * A mutable holder; no validation is done, and both fields are public.
     */
    public NameIdPair(String name, int id) {
        this.name = name;
        this.id = id;
    }
}
