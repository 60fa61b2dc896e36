/*
 * Integer codes for the kinds of resource: unknown, object, collection and file.
 */
package oracle.cloud.mobile.sync.internal.processor;

/* Kind of objects
*/
public final class ResourceKind {
    public static int ResourceKindUnknown = 0;
    public static int ResourceKindObject = 1;
    public static int ResourceKindCollection = 2;
    public static int ResourceKindFile = 3;
}
