/*
 * Declares the custom-API object the tests use: getPropertyNames gives a string name, a numeric
 * price and one index on name, while set and name write and read those fields in the object's
 * JSON.
 */
package oracle.cloud.mobile.sync;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.mobileEndpoint.MobileObject;
import oracle.cloud.mobile.sync.mobileEndpoint.internal.PropertyType;

/** A custom-API object as an app declares it: its properties and an index. */
public class Item extends MobileObject {
    @Override
    public void getPropertyNames(Map<String, PropertyType> properties, List<List<String>> indexes) {
        properties.put("name", PropertyType.String);
        properties.put("price", PropertyType.Numeric);
        indexes.add(Arrays.asList("name"));
    }

    /**
     * Returning this lets a new object be set and saved in one chain.
     */
    Item set(String name, int price) throws Exception {
        getJsonObject().put("name", name).put("price", price);
        return this;
    }

    String name() throws Exception {
        return getJsonObject().getString("name");
    }
}
