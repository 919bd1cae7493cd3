package AlmeVio;

/**
 * NoCacheStep is not cacheable step.
 */
class NoCacheStep extends StepBase {
    /**
     * Create step.
     */
    public NoCacheStep() {
        super();
        // Clearing the flag after the parent constructor stops any default it set from taking
        // effect.
        cacheable = false;
    }

    /**
     * Prepare step.
     */
    @Override
    protected void prepare() {
        // The step forwards its input unchanged.
        passThrough();
    }
}
