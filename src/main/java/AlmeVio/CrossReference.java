package AlmeVio;

/**
 * A foreign key between two given tables, under the name getCrossReferences gives it.
 */
public class CrossReference extends KeyRelation {
    public CrossReference(String primaryTable, String primaryColumn, String foreignTable, String foreignColumn, String name) {
        super(primaryTable, primaryColumn, foreignTable, foreignColumn, name);
    }
}
