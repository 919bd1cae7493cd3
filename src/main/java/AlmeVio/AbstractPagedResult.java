/*
 * Base for paged result providers: subclasses supply fetchPage, hasMore, nextPageToken and
 * setQueryId, while getRows turns fetched pages into a cached row list. getRows fetches until a
 * page has rows or no pages remain. It then splits leading rows flagged with an @isschema field
 * off into schemaRows, and for schema queries it builds a ResultSchema from column metadata plus
 * the rows' field names. The mode then keeps no rows, only the first row, or all data rows. The
 * result stays cached in resultRows until reset clears it, and the constructor registers the
 * instance in the request context under "pageprovider".
 */
package AlmeVio;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;

/**
 * Wrapper for a multi-page result iterator. This is a base class for different
 * types of result providers.
 * 
 */
public abstract class AbstractPagedResult implements PageResult, PageProvider {
    /**
     * Parameter key carrying the page token; buildSchema also skips a row field with this name,
     * compared without case, so it never becomes a column.
     */
    public static final String NEXT_ROWS_KEY = "rows@next";
    public static final String PAGE_TOKEN_KEY = "pagetoken";
    public static final String ITERATOR_ID_KEY = "iteratorid";
    /**
     * Request-context attribute read by reset; when present it is cast to StateStoreWriter before
     * commit, so it must be one.
     */
    public static final String STATE_STORE_KEY = "statestore";
    protected DataSource source;
    protected ConnectionConfig config;
    protected Hashtable options;
    protected RequestContext params;
    protected Object ownerRef;
    protected ResultCache cache;
    protected QueryItem rowSource;
    protected int mode;
    protected int pageSize;
    protected long timeoutMs;
    /**
     * Initialized to the construction time.
     */
    protected long lastAccessTime;
    /**
     * Holds the KeyNotFoundException that getRows swallowed when ThrowsKeyNotFound is false;
     * getLastError exposes it.
     */
    protected Exception lastError;
    /**
     * Starts false; getRows sets it after a non-empty page, or when hasMore reports no further
     * pages, and then stops looping.
     */
    protected boolean exhausted;
    /**
     * Cached answer of getRows; null means not yet computed, and reset sets it back to null.
     */
    protected List<DatabaseObject> resultRows;
    protected List<DatabaseObject> schemaRows;
    protected ResultSchema resultSchema;
    protected LinkedList<String> pendingRows;

	protected AbstractPagedResult(DataSource source, ConnectionConfig config, RequestContext params, Hashtable options,
			ResultCache cache, QueryItem rowSource, Object ownerRef, int mode) throws ApiException {
		this.source = source;
		this.config = config;
		this.options = options;
		this.cache = cache;
		this.rowSource = rowSource;
		this.mode = mode;
		this.params = params;
		this.ownerRef = ownerRef;
		this.exhausted = false;
		this.lastAccessTime = System.currentTimeMillis();
		this.pendingRows = new LinkedList<String>();
		// Lets code that holds only the request context reach this provider through the
		// "pageprovider" attribute and set its query id.
		this.params.setAttribute("pageprovider", this);
	}

    @Override
    public List<DatabaseObject> getSchemaRows() throws Exception {
        return this.schemaRows;
    }

    @Override
    public ResultSchema getSchema() throws Exception {
        return this.resultSchema;
    }

    @Override
    public List<DatabaseObject> getRows() throws Exception {
        // Later calls return the cached list without fetching again.
        if (this.resultRows != null) {
            return this.resultRows;
        }

		List<DatabaseObject> rows = null;
		try {
			rows = fetchPage();
		} catch (ApiException e) {
			// A missing key yields an empty page instead of an error unless the connection sets
			// ThrowsKeyNotFound; every other ApiException is rethrown.
			if (PlatformUtils.isInstanceOf(e, KeyNotFoundException.class)
					&& !config.getBoolean("ThrowsKeyNotFound", false)) {
				rows = new ArrayList<DatabaseObject>();
				lastError = e;
			} else {
				throw e;
			}
		}
		// Taken when exhausted is already true right after the first fetch: empty pages are
		// skipped, and whatever the last fetch returned, possibly empty or null, is cached without
		// schema handling or mode filtering.
		if (exhausted) {
			// Keeps fetching until a page returns data or no pages remain.
			while ((rows == null || rows.size() == 0) && hasMore()) {
				rows = fetchPage();
			}
			this.resultRows = rows;
		} else {
			// Each pass classifies the current page, then stops on a non-empty page, fetches the
			// next page, or stops because hasMore is false; an empty page therefore still
			// overwrites resultRows before the next page is tried.
			while (!exhausted) {
				List<DatabaseObject> dataRows = null;
				if (ColumnAttributes.isSchemaQuery(rowSource, config)) {
					TableRef ref = null;
					// A parsed reference wins; otherwise the SQL is tokenized again and the
					// element at index 2 of the split table reference is used, provided at least
					// three come back.
					if (rowSource.getInfo().getRef() == null) {
						SoqlTokenizer st = new SoqlTokenizer(rowSource.getInfo().getSql());
						String[] tblRef = QueryParser.splitTableRef(st);
						if (tblRef.length >= 3) {
							ref = new TableRef(tblRef[2]);
						}
					} else {
						ref = rowSource.getInfo().getRef().getTableRef();
					}
					// Falls back to a placeholder name so buildSchema always receives a TableRef.
					if (ref == null) {
						ref = new TableRef("DUMMY");
					}
					// Pages that already contain schema rows leave resultSchema null; otherwise
					// the schema is built from metadata and these rows.
					if (hasSchemaRows(rows)) {
						this.resultSchema = null;
					} else {
						this.resultSchema = buildSchema(ref.getCatalog(), ref.getSchema(), ref.getName(), rows);
					}
					if (ResultMode.isNone(this.mode)) {
						this.resultRows = new ArrayList<DatabaseObject>();
					} else if (ResultMode.isFirstOnly(this.mode)) {
						if ((rows != null) && (rows.size() > 0)) {
							dataRows = new ArrayList<DatabaseObject>();
							dataRows.add(rows.get(0));
							this.resultRows = dataRows;
						}
					} else {
						this.resultRows = rows;
					}
				} else {
					if (hasSchemaRows(rows)) {
						// Schema rows come only from the leading run: once at least one flagged
						// row has been seen, the first unflagged row ends the run. For example [S,
						// D, S] gives schemaRows [S] and data [D, S], while [D, S, D] gives
						// schemaRows [S] and data [D, D], because no schema row came before the
						// first D.
						boolean inSchema = true;
						this.schemaRows = new ArrayList<DatabaseObject>();
						dataRows = new ArrayList<DatabaseObject>();
						for (int i = 0; i < rows.size(); i++) {
							DatabaseObject row = rows.get(i);
                            if (inSchema && row.getField("@isschema") != null) {
                                this.schemaRows.add(row);
                            } else {
                                if (this.schemaRows.size() > 0) {
                                    inSchema = false;
                                }
                                dataRows.add(row);
                            }
						}
						if (ResultMode.isNone(this.mode)) {
							this.resultRows = new ArrayList<DatabaseObject>();
						} else if (ResultMode.isFirstOnly(this.mode)) {
							if ((dataRows != null) && (dataRows.size() > 0)) {
								List<DatabaseObject> tempRows = new ArrayList<DatabaseObject>();
								tempRows.add(dataRows.get(0));
								this.resultRows = tempRows;
							}
						} else {
							this.resultRows = dataRows;
						}
					} else {
						if (ResultMode.isNone(this.mode)) {
							this.resultRows = new ArrayList<DatabaseObject>();
						} else if (ResultMode.isFirstOnly(this.mode)) {
							if ((rows != null) && (rows.size() > 0)) {
								List<DatabaseObject> nrows = new ArrayList<DatabaseObject>();
								nrows.add(rows.get(0));
								this.resultRows = nrows;
							}
						} else {
							this.resultRows = rows;
						}
					}
				}
                // A non-empty page ends the loop even when hasMore would still be true.
                if (rows != null && rows.size() > 0) {
                    this.exhausted = true;
                } else if (hasMore()) {
                    rows = fetchPage();
                } else {
                    this.exhausted = true;
                }
			}
		}
		return this.resultRows;
	}

    @Override
    public abstract boolean hasMore() throws Exception;

    @Override
    public abstract String nextPageToken() throws Exception;

    protected abstract List<DatabaseObject> fetchPage() throws Exception;

    /**
     * Runs a fresh collector over the source and discards its rows; only the first collected error
     * is rethrown, and the cast requires it to be a RowError.
     */
    protected static void executeQuery(ConnectionConfig config, RowSource querySource) throws Exception {
        ResultCollector collector = new ResultCollector(config, querySource);
        collector.execute();
        List errors = collector.getErrors();
        if (errors.size() > 0) {
            throw (RowError) errors.get(0);
        }
    }

    /**
     * Does not execute the collector, so the caller must run it first; the rows are returned only
     * when the error list is empty.
     */
    protected List<DatabaseObject> collectRows(ResultCollector collector) throws Exception {
        List rows = collector.getRows();
        List errors = collector.getErrors();
        if (errors.size() > 0) {
            throw (RowError) errors.get(0);
        }
        return rows;
    }

    /**
     * Copies entries one by one into a new Hashtable, so puts or removes on the copy leave the
     * caller's table unchanged while keys and values stay shared; null gives an empty table.
     */
    protected static Hashtable copyParams(Hashtable parameters) {
        if (parameters ==  null) {
            return new Hashtable();
        }
        Hashtable table = new Hashtable();
        Enumeration keys = parameters.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            table.put(key, parameters.get(key));
        }
        return table;
    }

    @Override
    public void reset() throws Exception {
        // Clearing the cache makes the next getRows call fetch and classify pages again.
        if (this.resultRows != null) {
            this.resultRows = null;
        }
        // A state store placed in the request context under "statestore" is committed on every
        // reset.
        StateStoreWriter stateStore = (StateStoreWriter) this.params.getAttribute(STATE_STORE_KEY);
        if (stateStore != null) {
            stateStore.commit();
        }
    }

    @Override
    public abstract void setQueryId(String queryId);

    @Override
    public Exception getLastError() {
        return this.lastError;
    }

    protected boolean hasSchemaRows(List<DatabaseObject> rows) {
        if (rows != null && rows.size() > 0) {
            for (int i = 0; i < rows.size(); ++i) {
                DatabaseObject row = rows.get(i);
                try {
                    if (row.getField("@isschema") == null) continue;
                    return true;
                }
                catch (ApiException ignore) {
                    // Rows whose fields cannot be read are skipped.
                }
            }
        }
        return false;
    }

    private ResultSchema buildSchema(String catalog, String schema, String table, List<DatabaseObject> rows)
            throws Exception {
        String name;
        // Metadata columns come first, with their own catalog, schema, table, size and scale; only
        // entries whose getType equals 6 are used, and their type names pass through
        // TypeMapper.mapType.
        ColumnMetadata md = this.config.getColumnMetadata(catalog, schema, table);
        ArrayList<ColumnInfo> cols = new ArrayList<ColumnInfo>();
        ArrayList<String> names = new ArrayList<String>();
        if (md.size() > 0) {
            for (int i = 0; i < md.size(); ++i) {
                if (md.getType(i) != 6) continue;
                String colCatalog = md.getCatalog(i);
                String colSchema = md.getSchema(i);
                String colTable = md.getTable(i);
                name = md.getName(i);
                int prec = md.getSize(i);
                int scale = md.getScale(i);
                String colType = md.getTypeName(i);
                colType = TypeMapper.mapType(colType);
                ColumnInfo col = TypeMapper.createField(colCatalog, colSchema, colTable, name, prec + "", scale,
                        colType, false, true, null, "", "", "", false, null, false);
                cols.add(col);
                names.add(name);
            }
        }
        // A null catalog or schema falls back to the connection defaults for the columns derived
        // from rows.
        catalog = catalog == null ? this.config.getCatalog() : catalog;
        schema = schema == null ? this.config.getSchema() : schema;
        int idx = 0;
        HashMap map = null;
        // The first row is cast to HeaderMappedRow, so a non-empty list must start with one; its
        // header map, when present, defines the columns for all rows.
        if ((rows != null) && (rows.size() > 0) && ((HeaderMappedRow) rows.get(0)).hasHeaderMap()) {
            map = ((HeaderMappedRow) rows.get(0)).getHeaderMap();
        }
        if (map != null) {
            // Header names are sorted and added as string columns of size 2000, skipping any name
            // already present, metadata names included, compared without case.
            NameList nameList = new NameList(map);
            nameList.sort();
            for (int i = 0; i < nameList.size(); ++i) {
                name = nameList.get(i);
                if (this.containsName(names, name)) continue;
                cols.add(TypeMapper.createField(catalog, schema, table, nameList.get(i), "2000", idx++, "string", false,
                        true, null, "", "", "", false, null, false));
                names.add(name);
            }
        } else {
            for (DatabaseObject row : rows) {
                String[] fields = row.getFieldNames();
                for (int i = 0; i < fields.length; ++i) {
                    name = fields[i];
                    // map is always null here, so the count comes from the row; a single-valued
                    // connection limits it to 0 or 1.
                    int valCount = map == null ? row.getFieldCount(name) : 1;
                    if (this.config.isSingleValued()) {
                        valCount = valCount > 0 ? 1 : 0;
                    }
                    // A field with several values gets a marker column "name#" plus one numbered
                    // column per value: Tag with 3 values adds Tag#, Tag#1, Tag#2 and Tag#3, each
                    // only once across all rows.
                    if (valCount > 1) {
                        String colWithCount = name + "#";
                        if (!this.containsName(names, colWithCount)) {
                            cols.add(TypeMapper.createField(catalog, schema, table, colWithCount, "2000", idx++, "string",
                                    false, true, null, "", "", "", false, null, false));
                            names.add(colWithCount);
                        }
                    }
                    for (int j = 0; j < valCount; ++j) {
                        String colName = name;
                        if (valCount > 1) {
                            colName = name + "#" + PlatformUtils.intToString(j + 1);
                        }
                        // Names met in earlier rows or in the metadata are not added twice.
                        if (PlatformUtils.equalsIgnoreCase(colName, "rows@next")
                                || this.containsName(names, colName)) continue;
                        cols.add(TypeMapper.createField(catalog, schema, table, colName, "2000", idx++, "string", false,
                                true, null, "", "", "", false, null, false));
                        names.add(colName);
                    }
                }
            }
        }
        return new ResultSchema(
                (ColumnInfo[]) cols.toArray(new ColumnInfo[cols.size()]));
    }

    /**
     * Linear, case-insensitive membership test over the names collected so far.
     */
    private boolean containsName(List<String> names, String name) {
        for (String s : names) {
            if (!PlatformUtils.equalsIgnoreCase(s, name)) continue;
            return true;
        }
        return false;
    }
}
