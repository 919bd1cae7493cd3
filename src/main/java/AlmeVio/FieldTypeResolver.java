package AlmeVio;

/**
 * The TypeResolver under the name the push-down planner uses.
 */
public class FieldTypeResolver extends TypeResolver {
}
