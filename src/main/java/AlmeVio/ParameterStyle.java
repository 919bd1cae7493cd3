package AlmeVio;

/**
 * How SqlBuilder writes parameter markers: ? in order, or by name (@p1).
 */
enum ParameterStyle {
    POSITIONAL,
    NAMED
}
