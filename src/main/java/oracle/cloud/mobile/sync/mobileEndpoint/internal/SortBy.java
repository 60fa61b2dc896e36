/*
 * Holds one immutable sort key; the getters return the constructor's values unchanged, with
 * getIsAscending true for ascending order.
 */
package oracle.cloud.mobile.sync.mobileEndpoint.internal;

/**
 * One sort key of a collection fetch: a property name and its direction.
 */
public class SortBy {

    private final String name;
    private final boolean ascending;

    public SortBy(String propertyName, boolean ascending) {
        this.name = propertyName;
        this.ascending = ascending;
    }

    public String getName() {
        return name;
    }

    public boolean getIsAscending() {
        return ascending;
    }
}
