/*
 * Replaces a call to NOW with no arguments by a CURRENT_TIMESTAMP function field, leaving other
 * references untouched.
 */
package AlmeVio;

/**
 * Rewrites NOW() statements to CURRENT_TIMESTAMP statements.
 */
final class NowTimestampRewriter implements PkceChallengeSource {

    private static final String NOW = "NOW";

    public BaseComponent createChallenge(TableReference tr) throws Exception {
        if (!PlatformUtils.equalsIgnoreCase(NOW, tr.getTableName())) {
            return tr;
        }

        // Casts without checking, so callers should first confirm the reference with supports; the
        // alias is kept only when it differs.
        FunctionField ff = (FunctionField) tr;
        if (tr.isAliasDifferent()) {
            return new FunctionField("CURRENT_TIMESTAMP", ff.getAlias(),
                    ff.getArguments());
        } else {
            return new FunctionField("CURRENT_TIMESTAMP", ff.getArguments());
        }
    }

    public boolean supports(TableReference tr) {
        if (!(tr instanceof FunctionField)) {
            return false;
        }

        FunctionField ff = (FunctionField) tr;
        // NOW with any arguments is not supported.
        return PlatformUtils.equalsIgnoreCase(NOW, ff.getTableName())
                && 0 == ff.getArguments().size();
    }
}
