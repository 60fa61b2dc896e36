package oracle.cloud.mobile.sync.internal.store;

/**
 * Only forward movement is offered: call moveNext before reading, and again for each following row
 * until it returns false.
 */
public interface StoreCursor {
    /**
     * Move to the next data, if one is available. At the start of a cursor
     * movement must be called before any of the get value methods
     * 
     * @return <ul>
     *         <li>false if there is no data available</li>
     *         <li>true if the next row is available and is loaded</li>
     *         </ul>
     */
    boolean moveNext();

    /**
     * Get the value in the column provided.
     * 
     * @param columnName
     *            - the column to fetch data from in the current row
     * @param clazz
     *            - the type of object to get
     * @return
     *         The generic type of object that is returned
     * @throws Exception
     *             - If there is an error fetching the data or the type is not
     *             supported
     */
    Object getValue(String columnName, Class clazz) throws Exception;

    /**
     * Get the names of the columns available in the cursor
     * 
     * @return
     * @throws Exception
     */
    String[] getColumnNames() throws Exception;

    /**
     * Release the cursor and its data once the caller has read what it needs.
     */
    void close();
}
