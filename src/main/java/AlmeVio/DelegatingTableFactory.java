package AlmeVio;

/**
 * Table factory whose schema comes from the delegate instead of the driver.
 */
class DelegatingTableFactory extends TableFactory {
	private TableSource delegate;
	/**
	 * Constructs a table factory that takes its schema from a delegate
	 *
	 * @param delegate source of the schema and of the column error setting
	 * @param driver context passed to the base factory
	 * @param sqlCache cache passed to the base factory
	 */
	public DelegatingTableFactory(TableSource delegate, ConnectionInfo driver,
								  SqlCache sqlCache) {
		super(driver, sqlCache);
		this.delegate = delegate;
	}

	@Override
	protected SchemaSource loadSchema(ConnectionInfo driver) throws Exception {
		// The driver argument is not used; the delegate alone builds the schema.
		return delegate.createSchema();
	}

	@Override
	protected FieldTable createTable(SelectStatement tree, ConnectionConfig options,
			boolean failOnColumnError) throws Exception {
		// The caller's failOnColumnError flag is ignored; the delegate's setting is always used.
		return super.createTable(tree, options, delegate.failOnColumnError());
	}
}
