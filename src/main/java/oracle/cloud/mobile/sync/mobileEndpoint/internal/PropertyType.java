/*
 * Names the three kinds of value a property can hold.
 */
package oracle.cloud.mobile.sync.mobileEndpoint.internal;

public enum PropertyType
{
    String, Numeric, Real
}
