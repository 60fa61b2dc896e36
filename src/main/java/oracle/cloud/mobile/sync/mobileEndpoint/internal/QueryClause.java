/*
 * Holds one query condition: a property name, a comparison and the value to compare against, all
 * fixed at construction.
 */
package oracle.cloud.mobile.sync.mobileEndpoint.internal;

import oracle.cloud.mobile.sync.mobileEndpoint.Comparison;

public class QueryClause
{

    private String name;
    /**
     * Typed as Object, so any value is accepted; nothing here ties its type to the comparison.
     */
    private Object value;
    private Comparison comparison;

    public QueryClause(
	    String propertyName,
	    Comparison comparison,
	    Object value)
    {
	super();
	this.name = propertyName;
	this.value = value;
	this.comparison = comparison;
    }

    public String getName()
    {
	return name;
    }

    public Object getValue()
    {
	return value;
    }

    public Comparison getComparison()
    {
	return comparison;
    }

}
