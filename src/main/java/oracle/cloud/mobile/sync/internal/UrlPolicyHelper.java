/*
 * Chooses a SyncPolicy for a request URL by matching it against URL patterns kept in a trie, and
 * rewrites URLs through redirect rules. add splits each pattern into segments, walks or extends
 * the trie from root, and stores the parsed pattern on the last node. getPolicy splits the request
 * URL the same way, descends level by level through exact segments and "*" children, and collects
 * "**" children along the way. It then keeps the deepest match, prefers fewer wildcards on a tie,
 * and returns a copy of that policy or else of the default. getRedirectedUrl applies the first
 * redirect rule whose protocol and authority match the request.
 */
package oracle.cloud.mobile.sync.internal;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.StringTokenizer;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.concrete.Logger;

public class UrlPolicyHelper {

    private final Node root = new Node();
    private SyncPolicy defaultPolicy;
    /**
     * Scanned in insertion order by getRedirectedUrl, so an earlier rule wins over a later one for
     * the same host.
     */
    private List redirectRules = new ArrayList();
    private String syncBaseUrl;

    /**
     * Trie node; a node at depth d is reached by consuming parts[0..d-1], and data is set only
     * where some pattern ends.
     */
    public class Node {
        public int depth = 0;
        public String key;
        public Object data;
        public Node parent;
        public Map children = new HashMap();

        /**
         * Depth is always parent depth plus one, which is what getPolicy uses as the index of the
         * next segment to compare.
         */
        public void addChild(Node node) {
            node.depth = this.depth + 1;
            node.parent = this;
            children.put(node.key, node);
        }

        public boolean hasChild(String key) {
            return children.containsKey(key);
        }

        public Node getChild(String key) {
            return (Node) children.get(key);
        }
    }

    public class UrlPolicy {
        public String pattern;
        public SyncPolicy policy;
        public String[] parts;

        public UrlPolicy(String pattern, SyncPolicy policy) throws MalformedURLException {
            pattern = pattern.trim();
            this.pattern = pattern;
            this.policy = policy;
            ArrayList list = new ArrayList();
            if (pattern.startsWith("http://") || pattern.startsWith("https://")) {
                URL url = new URL(pattern);
                list.add(url.getProtocol());
                list.add(url.getAuthority());
                pattern = url.getPath();
            }
            StringTokenizer st = new StringTokenizer(pattern, "/");
            while (st.hasMoreElements()) {
                String part = (String) st.nextElement();
                if (part.length() > 0) {
                    list.add(part);
                }
            }
            parts = (String[]) list.toArray(new String[0]);
        }

        /**
         * Counts both "*" and "**" segments; getPolicy uses this only to break ties between
         * matches of equal depth, the lower count winning.
         */
        public int wildcastCount() {
            int c = 0;
            for (int i = 0; i < parts.length; i++) {
                String part = parts[i];
                if (part.equals("*") || part.equals("**")) {
                    c++;
                }
            }
            return c;
        }
    }

    public class RedirectRule {
        private String candidateBaseUrlString;
        private URL candidateBaseUrl;
        private String redirectUrlString;

        public RedirectRule(URL candidateBaseUrl, String redirectUrl) {
            this.candidateBaseUrl = candidateBaseUrl;
            this.redirectUrlString = redirectUrl;
        }

        public RedirectRule(String candidateBaseUrlStr, String redirectUrl) throws MalformedURLException {
            this.candidateBaseUrlString = candidateBaseUrlStr;
            this.candidateBaseUrl = new URL(candidateBaseUrlStr);
            this.redirectUrlString = redirectUrl;
        }

        /**
         * Only protocol and authority are compared, case-insensitively; the candidate's path is
         * used later just for its length.
         */
        public boolean match(URL aUrl) {
            if (aUrl == null) {
                return false;
            }
            return aUrl.getAuthority().equalsIgnoreCase(candidateBaseUrl.getAuthority())
                    && aUrl.getProtocol().equalsIgnoreCase(candidateBaseUrl.getProtocol());
        }

        public String getSyncAdpaterUrl() {
            return redirectUrlString;
        }

        public String getCandidateBaseUrl() {
            return candidateBaseUrl.toString();
        }
    }

    public UrlPolicyHelper(String baseUrl) {
        setSyncBaseUrl(baseUrl);
    }

    public void setDefaultPolicy(SyncPolicy policy) {
        this.defaultPolicy = policy;
    }

    /**
     * Existing nodes are reused, so adding the same pattern twice replaces the earlier UrlPolicy
     * with the later one.
     */
    public void add(String pattern, SyncPolicy policy) throws MalformedURLException {
        UrlPolicy p = new UrlPolicy(pattern, policy);
        int count = p.parts.length;
        Node node = root;
        for (int i = 0; i < count; i++) {
            String part = p.parts[i];
            if (node.hasChild(part)) {
                node = node.getChild(part);
            } else {
                Node newNode = new Node();
                newNode.key = part;
                node.addChild(newNode);
                node = newNode;
            }
        }
        node.data = p;
    }

    public SyncPolicy getPolicy(URL url) {
        SyncPolicy returnPolicy = null;
        if (defaultPolicy != null) {
            returnPolicy = defaultPolicy.copy();
        }
        String[] parts = getStringArrayFromUrl(url);
        Stack stack = new Stack();
        stack.push(root);
        ArrayList matchNodes = new ArrayList();
        while (stack.size() > 0) {
            Node node = (Node) stack.pop();
            int depth = node.depth;
            // A node whose depth equals parts.length has no segment left to compare and is
            // dropped; full matches are recorded one level earlier, when the last segment is
            // consumed.
            if (depth < parts.length) {
                String part = parts[depth];
                if (node.hasChild(part)) {
                    Node cnode = node.getChild(part);
                    if (depth == parts.length - 1) {
                        if (cnode.data != null) {
                            matchNodes.add(cnode);
                        }
                    } else {
                        stack.push(cnode);
                    }
                }
                if (node.hasChild("*")) {
                    Node cnode = node.getChild("*");
                    if (depth == parts.length - 1) {
                        if (cnode.data != null) {
                            matchNodes.add(cnode);
                        }
                    } else {
                        stack.push(cnode);
                    }
                }
                // A "**" child is collected without descending, since it stands for whatever
                // segments remain.
                if (node.hasChild("**")) {
                    matchNodes.add(node.getChild("**"));
                }
            }
        }
        int depth = 0;
        UrlPolicy policy = null;
        for (int i = 0; i < matchNodes.size(); i++) {
            Node node = (Node) matchNodes.get(i);
            if (node.depth > depth) {
                policy = (UrlPolicy) node.data;
                depth = node.depth;
            } else if (node.depth == depth && policy != null
                    && policy.wildcastCount() > ((UrlPolicy) node.data).wildcastCount()) {
                policy = (UrlPolicy) node.data;
                depth = node.depth;
            }
        }
        if (policy != null) {
            // Hands out the result of copy() instead of the stored object.
            returnPolicy = policy.policy.copy();
        }
        return returnPolicy;
    }

    public void addRedirectRule(URL candidateUrl, String redirectUrlString) {
        if (redirectUrlString != null) {
            redirectRules.add(new RedirectRule(candidateUrl, redirectUrlString));
        }
    }

    public void addRedirectRule(String candidateUrlStr, String redirectUrlString) throws MalformedURLException {
        if (redirectUrlString != null) {
            redirectRules.add(new RedirectRule(candidateUrlStr, redirectUrlString));
        }
    }

    public URL getRedirectedUrl(URL aUrl, String redirectBaseUrl) {
        for (int i = 0; i < redirectRules.size(); i++) {
            RedirectRule rule = (RedirectRule) redirectRules.get(i);
            if (rule.match(aUrl)) {
                String Requestpath = aUrl.toString().substring(rule.getCandidateBaseUrl().length());
                String relativePath = null;
                if (!Requestpath.startsWith("/")) {
                    relativePath = "/" + Requestpath;
                } else
                    relativePath = Requestpath;

                String newUrl = null;
                // An absolute target is used as is, with the request path appended unless the
                // target already ends with it; a trailing slash on the target is dropped first to
                // avoid "//".
                if (isAbsoluteUrl(rule.getSyncAdpaterUrl())) {
                    newUrl = rule.getSyncAdpaterUrl();
                    if (!newUrl.endsWith(relativePath)) {
                        if (newUrl.endsWith("/")) {
                            newUrl = newUrl.substring(0, newUrl.length() - 1) + relativePath;
                        } else {
                            newUrl = newUrl + relativePath;
                        }
                    }
                } else if (rule.getSyncAdpaterUrl().length() == 0 || rule.getSyncAdpaterUrl().equals("/")) {
                    if (relativePath.endsWith("/")) {
                        relativePath = relativePath.substring(0, relativePath.length() - 1);
                    }
                    if (redirectBaseUrl.endsWith("/")) {
                        newUrl = redirectBaseUrl.substring(0, redirectBaseUrl.length() - 1) + relativePath;
                    } else {
                        newUrl = redirectBaseUrl + relativePath;
                    }
                } else {
                    // A relative target is joined under redirectBaseUrl with exactly one slash
                    // between them, then the request path is appended.
                    if (rule.getSyncAdpaterUrl().startsWith("/")) {
                        newUrl = rule.getSyncAdpaterUrl();
                    } else {
                        newUrl = "/" + rule.getSyncAdpaterUrl();
                    }
                    if (redirectBaseUrl.endsWith("/")) {
                        newUrl = redirectBaseUrl.substring(0, redirectBaseUrl.length() - 1) + newUrl;
                    } else {
                        newUrl = redirectBaseUrl + newUrl;
                    }

                    if (newUrl.endsWith("/")) {
                        newUrl = newUrl.substring(0, newUrl.length() - 1);
                    }
                    if (relativePath.startsWith("/")) {
                        newUrl = newUrl + relativePath;
                    } else {
                        newUrl = newUrl + "/" + relativePath;
                    }
                }
                Logger.debug("UrlPolicyHelper", "generated url is " + newUrl);
                try {
                    return new URL(newUrl);
                } catch (MalformedURLException e) {
                    Logger.error("UrlPolicyHelper", "malformed url string===" + newUrl + "::" + e);
                    return null;
                }

            }
        }
        return null;
    }

    /**
     * Uses the same split as absolute patterns, so index i here lines up with trie depth i.
     */
    private String[] getStringArrayFromUrl(URL url) {
        ArrayList list = new ArrayList();
        list.add(url.getProtocol());
        list.add(url.getAuthority());
        String path = url.getPath();
        StringTokenizer st = new StringTokenizer(path, "/");
        while (st.hasMoreElements()) {
            String part = (String) st.nextElement();
            if (part.length() > 0) {
                list.add(part);
            }
        }
        return (String[]) list.toArray(new String[0]);
    }

    public void setSyncBaseUrl(String syncBaseUrl) {
        this.syncBaseUrl = syncBaseUrl;
    }

    private boolean isAbsoluteUrl(String url) {
        return url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://");
    }
}
