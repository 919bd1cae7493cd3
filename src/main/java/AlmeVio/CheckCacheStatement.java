package AlmeVio;

/**
 * Processes a CHECKCACHE statement.
 */
class CheckCacheStatement extends Statement2 {
	@Override
	protected void validate() throws Exception {
		super.validate();

        //Rejects the operation when the provider lacks the required capability.
		if (checkCapabilities && 
				!provider.supports(64)) {
		        throw ErrorFactory.create(
		        		"CheckCacheStatement",
		        		"The provider does not allow the \"{0}\" operation.",
		        		new Object[]{"CHECKCACHE"});
		}    		
	}

	@Override
	protected ResultSetReader2 buildQuery() throws Exception {
		SqlBuilder builder = new SqlBuilder(provider);		
		return builder.build(getStatement(), connection.getSettings());
	}
}
