/*
 * Mutable bean for one link of a resource: a name, a relation type such as the self, canonical,
 * parent or child constants, and a URI, plus a slot for the SyncResource the link was resolved to.
 * Nothing here resolves the link; callers set and read the cached resource through the accessors.
 */
package oracle.cloud.mobile.sync.internal;

import oracle.cloud.mobile.sync.internal.store.SyncResource;

/**
 * Represents a link of a SyncResource in representation format.
 */

public class ResourceLink {

    // Constants for the links within a resource.
    public static final String REL_TYPE_SELF = "self";
    public static final String REL_TYPE_CANONICAL = "canonical";
    public static final String REL_TYPE_PARENT = "parent";
    public static final String REL_TYPE_CHILD = "child";

    /**
     * Leaves every field null, to be filled through the setters.
     */
    public ResourceLink() {
        super();
    }

    public ResourceLink(String name, String relType, String uri) {
        this.name = name;
        this.relType = relType;
        this.uri = uri;
    }

    /**
     * Name of the link.
     */
    private String name;

    /**
     * Relation type.
     */
    private String relType;

    /**
     * Uri of the link.
     */
    private String uri;

    /*
     * This is a cache for the SyncResource that this link resolves to.
     */
    private SyncResource resolvedResource;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelType() {
        return relType;
    }

    public void setRelType(String relType) {
        this.relType = relType;
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    /**
     * Returns the cached SyncResource that this link resolves to, or null if none has been set.
     *
     * @return the SyncResource that is the result of resolving this link
     */
    public SyncResource getResolvedResource() {
        return resolvedResource;
    }

    /**
     * Stores whatever is given, including null, without checking it against the uri.
     */
    public void setResolvedResource(SyncResource resolvedResource) {
        this.resolvedResource = resolvedResource;
    }
}
