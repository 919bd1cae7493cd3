package AlmeVio;

/**
 * Interface implemented by objects interested in notifications about Service session events.
 */
public interface SessionListener {

    /**
     * Called just prior to calling the "insert" SOAP method since a successful insert could potentially make changes to the session.
     *
     * @param c The context from the calling command.
     *
     * @exception ApiException If an error should be raised by the API to prevent the "insert" operation from occuring.
     */
    void onBeforeInsert(RequestContext c) throws ApiException;

    /**
     * Called just prior to calling the "retrieve" SOAP method since a successful retrieve could potentially make changes to the session.
     *
     * @exception ApiException If an error should be raised by the API to prevent the "retrieve" operation from occuring.
     */
    void onBeforeRetrieve() throws ApiException;

    /**
     * Called just prior to calling any SOAP method that could potentially alter the allowable fields and or updateability of the fields for the view on the current session. This is modification to the "describes" for the service.
     *
     * @exception ApiException If an error should be raised by the API to prevent the SOAP operation from occuring.
     */
    void onBeforeDescribeChange() throws ApiException;

    /**
     * Called just prior to making a batch SOAP API call.
     * 
     * @param reader Reader we're about to use if the interface wishes to examine the object types.
     * 
     * @exception ApiException If an error should be raised by the API to prevent the SOAP operation from occuring.
     */
    void onBeforeBatch(BulkRowReader reader) throws ApiException;

    /**
     * Called upon completing a SOAP method.
     *
     * @param m The DatabaseObject containing the results of the completed SOAP method.
     *
     * @exception ApiException If an error should be raised by the API to abort before processing the next result.
     */
    void onCallComplete(DatabaseObject m) throws ApiException;

    /**
     * Called upon completing a batch SOAP API call.
     *
     * @param m The DatabaseObject containing the results of the completed SOAP method.
     *
     * @exception ApiException If an error should be raised by the API to abort before processing the next result.
     */
    void onBatchComplete(DatabaseObject m) throws ApiException;

}
