/*
 * Turns a parsed XML configuration tree into three things: plain string settings keyed by tag
 * name, an ordered list of path-pattern policies, and an optional default policy. The constructor
 * makes one pass over the root's direct children and sorts each child by its tag. genPolicy builds
 * every SyncPolicy, for both the default and each PathPolicy, so both are parsed by the same
 * rules. It reads the string values from a node's map and turns policy names into SyncPolicy
 * constants through a static dictionary that is built on first use.
 */
package oracle.cloud.mobile.sync.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.cloud.mobile.sync.SyncPolicy;
import oracle.cloud.mobile.sync.internal.concrete.Logger;
import oracle.cloud.mobile.sync.internal.concrete.XmlNode;

public class ConfigFileHelper
{
   private static final String Node_Name_Policies = "policies";

   private static final String Node_Name_Policy = "policy";

   private static final String Node_Name_Path = "path";

   private static final String Node_Name_FetchPolicy = "fetchPolicy";

   private static final String Node_Name_UpdatePolicy = "updatePolicy";

   private static final String Node_Name_ExpirationPolicy = "expirationPolicy";

   private static final String Node_Name_ExpireAfter = "expireAfter";

   private static final String Node_Name_EvictionPolicy = "evictionPolicy";

   private static final String Node_Name_ConflictResolutionPolicy = "conflictResolutionPolicy";

   private static final String Node_Name_NoCache = "noCache";

   private static final String Node_Name_DefaultPolicy = "defaultPolicy";

   /**
    * Shared by every instance and null until getPolicyDictionary first runs; keys are upper-case
    * policy names and values are boxed SyncPolicy constants.
    */
   public static Map policyDictionary;

   /**
    * Maps tag name to element text for each child that is neither "policies" nor "defaultPolicy";
    * if a tag repeats, put keeps the later text.
    */
   private Map properties = new HashMap();

   /**
    * PathPolicy entries in document order; several "policies" blocks all append to this one list.
    */
   private List policyList = new ArrayList();

   /**
    * Stays null unless a "defaultPolicy" element is present; if there are several, the last one
    * wins.
    */
   private SyncPolicy defaultPolicy;

   public ConfigFileHelper(XmlNode rootNode)
   {
      List list = rootNode.getChildren();
      String tagName = rootNode.getTag();
      for (int i = 0; i < list.size(); ++i)
      {

         XmlNode node = (XmlNode)list.get(i);
         tagName = node.getTag();

         if (tagName.equals(Node_Name_Policies))
         {
            // Only children tagged "policy" are read; any other child of a "policies" block is
            // ignored.
            List policies = node.getChildren(Node_Name_Policy);
            for (int j = 0; j < policies.size(); ++j)
            {
               XmlNode policyNode = (XmlNode)policies.get(j);
               Map map = policyNode.getMap();
               PathPolicy pp = new PathPolicy(map);
               policyList.add(pp);
            }
         }
         else if (tagName.equals(Node_Name_DefaultPolicy))
         {
            if (node != null)
            {
               SyncPolicy defaultPolicy = ConfigFileHelper.genPolicy(node.getMap());
               this.setDefaultPolicy(defaultPolicy);
            }
         }
         else
         {
            // Any other tag becomes a string setting, e.g. <timeout>30</timeout> stores "timeout"
            // -> "30", which getInt("timeout", 0) later returns as 30.
            String value = node.getText();
            this.setProperty(tagName, value);
         }

      }
   }

   /**
    * A missing key returns defaultValue, but a present non-numeric value makes Long.valueOf throw
    * NumberFormatException instead of falling back.
    */
   public long getLong(String key, long defaultValue)
   {
      String value = this.getProperty(key);
      if (value == null)
      {
         return defaultValue;
      }
      return Long.valueOf(value).longValue();
   }

   public int getInt(String key, int defaultValue)
   {
      String value = this.getProperty(key);
      if (value == null)
      {
         return defaultValue;
      }
      return Integer.valueOf(value).intValue();
   }

   public String getString(String key, String defaultValue)
   {
      String value = this.getProperty(key);
      if (value == null)
      {
         return defaultValue;
      }
      return value;
   }

   /**
    * A present value other than "true" in any letter case, such as "yes" or "1", gives false
    * rather than defaultValue.
    */
   public boolean getBoolean(String key, boolean defaultValue)
   {
      String value = this.getProperty(key);
      if (value == null)
      {
         return defaultValue;
      }
      return "true".equalsIgnoreCase(value);
   }

   private String getProperty(String key)
   {
      return (String)this.properties.get(key);
   }

   public void setProperty(String key, String value)
   {
      this.properties.put(key, value);

   }

   public SyncPolicy getDefaultPolicy()
   {
      return this.defaultPolicy;
   }

   public void setDefaultPolicy(SyncPolicy defaultPolicy)
   {
      this.defaultPolicy = defaultPolicy;
   }

   /**
    * Returns the internal list itself, so callers that change it change this helper's state.
    */
   public List getPolicyList()
   {
      return this.policyList;
   }

   /**
    * The map is assigned before it is filled, so if a put throws, the partly filled map is logged,
    * kept, and not rebuilt on later calls.
    */
   static Map getPolicyDictionary()
   {
      if (ConfigFileHelper.policyDictionary == null)
      {
         ConfigFileHelper.policyDictionary = new HashMap();

         try
         {
            // Fetch Policy.
            ConfigFileHelper.policyDictionary.put("FETCH_FROM_CACHE", new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE));
            ConfigFileHelper.policyDictionary.put("FETCH_FROM_SERVICE", new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE));
            ConfigFileHelper.policyDictionary.put("FETCH_FROM_SERVICE_IF_ONLINE", new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_IF_ONLINE));
            ConfigFileHelper.policyDictionary.put(
                  "FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY",
                  new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS_OR_EXPIRY));
            ConfigFileHelper.policyDictionary.put("FETCH_FROM_SERVICE_ON_CACHE_MISS", new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_SERVICE_ON_CACHE_MISS));
            ConfigFileHelper.policyDictionary.put(
                  "FETCH_FROM_CACHE_SCHEDULE_REFRESH",
                  new Integer(SyncPolicy.FETCH_POLICY_FETCH_FROM_CACHE_SCHEDULE_REFRESH));
            ConfigFileHelper.policyDictionary.put("FETCH_WITH_REFRESH", new Integer(SyncPolicy.FETCH_POLICY_FETCH_WITH_REFRESH));

            // Update Policy.
            ConfigFileHelper.policyDictionary.put("UPDATE_IF_ONLINE", new Integer(SyncPolicy.UPDATE_POLICY_UPDATE_IF_ONLINE));
            ConfigFileHelper.policyDictionary.put("QUEUE_IF_OFFLINE", new Integer(SyncPolicy.UPDATE_POLICY_QUEUE_IF_OFFLINE));

            // Expiration Policy.
            ConfigFileHelper.policyDictionary.put("EXPIRE_ON_RESTART", new Integer(SyncPolicy.EXPIRATION_POLICY_EXPIRE_ON_RESTART));
            ConfigFileHelper.policyDictionary.put("NEVER_EXPIRE",
                  new Integer(SyncPolicy.EXPIRATION_POLICY_NEVER_EXPIRE));
            ConfigFileHelper.policyDictionary.put("EXPIRE_AFTER", new Integer(SyncPolicy.EXPIRATION_POLICY_EXPIRE_AFTER));

            // Eviction Policy.
            ConfigFileHelper.policyDictionary.put("EVICT_ON_EXPIRY_AT_STARTUP", new Integer(SyncPolicy.EVICTION_POLICY_EVICT_ON_EXPIRY_AT_STARTUP));
            ConfigFileHelper.policyDictionary.put("MANUAL_EVICTION", new Integer(SyncPolicy.EVICTION_POLICY_MANUAL_EVICTION));

            // Conflict Resolution Policy.
            ConfigFileHelper.policyDictionary.put("CLIENT_WINS",
                  new Integer(SyncPolicy.CONFLICT_RESOLUTION_POLICY_CLIENT_WINS));
            ConfigFileHelper.policyDictionary.put("PRESERVE_CONFLICT",
                  new Integer(SyncPolicy.CONFLICT_RESOLUTION_POLICY_PRESERVE_CONFLICT));
            ConfigFileHelper.policyDictionary.put("SERVER_WINS", new Integer(SyncPolicy.CONFLICT_RESOLUTION_POLICY_SERVER_WINS));
         }
         catch (Exception e)
         {
            Logger.debug("", "SynchronizerSettings.fields init exception: " + e);
         }
      }

      return ConfigFileHelper.policyDictionary;
   }

   /**
    * Starts from a fresh SyncPolicy and overrides a field only when its key is present and, for
    * named policies, the name is a dictionary key; lookup is case-sensitive, and unknown names are
    * skipped silently, leaving SyncPolicy's own value.
    */
   public static SyncPolicy genPolicy(Map map)
   {
      Map policyDict = ConfigFileHelper.getPolicyDictionary();
      SyncPolicy policy = new SyncPolicy();

      String value = null;

      // Fetch Policy.
      value = (String)map.get(Node_Name_FetchPolicy);
      if (value != null)
      {
         Integer fetchPolicy = (Integer)policyDict.get(value);
         if (fetchPolicy != null)
         {
            policy.setFetchPolicy(fetchPolicy.intValue());
         }
      }

      // Expiration Policy.
      value = (String)map.get(Node_Name_ExpirationPolicy);
      if (value != null)
      {
         Integer p = (Integer)policyDict.get(value);
         if (p != null)
         {
            policy.setExpirationPolicy(p.intValue());
         }
      }

      // Expire After.
      value = (String)map.get(Node_Name_ExpireAfter);
      if (value != null)
      {
         // expireAfter is a number, not a dictionary name: "600" gives setExpireAfter(600), while
         // non-numeric text throws NumberFormatException out of genPolicy and therefore out of the
         // constructor.
         policy.setExpireAfter(Integer.parseInt(value));
      }

      // Eviction Policy.
      value = (String)map.get(Node_Name_EvictionPolicy);
      if (value != null)
      {
         Integer p = (Integer)policyDict.get(value);
         if (p != null)
         {
            policy.setEvictionPolicy(p.intValue());
         }
      }

      // Update Policy.
      value = (String)map.get(Node_Name_UpdatePolicy);
      if (value != null)
      {
         Integer p = (Integer)policyDict.get(value);
         if (p != null)
         {
            policy.setUpdatePolicy(p.intValue());
         }
      }

      // Conflict Resolution Policy.
      value = (String)map.get(Node_Name_ConflictResolutionPolicy);
      if (value != null)
      {
         Integer p = (Integer)policyDict.get(value);
         if (p != null)
         {
            policy.setConflictResolutionPolicy(p.intValue());
         }
      }

      // No Cache.
      value = (String)map.get(Node_Name_NoCache);
      if (value != null)
      {
         // An absent key leaves the SyncPolicy default, but any present value other than a
         // case-insensitive "true" explicitly sets false.
         if (value.equalsIgnoreCase("true"))
            policy.setNoCache(true);
         else
            policy.setNoCache(false);
      }

      return policy;
   }

   /**
    * To specify path pattern based policy.
    *
    */
   public static class PathPolicy
   {

      private SyncPolicy policy;

      private String pathPattern;

      public PathPolicy(String path, SyncPolicy policy)
      {
         this.pathPattern = path;
         this.policy = policy;
      }

      /**
       * The same map supplies both the path and the policy fields; genPolicy does not read the
       * "path" key, and pathPattern is null when that key is absent.
       */
      public PathPolicy(Map map)
      {
         pathPattern = (String)map.get(Node_Name_Path);
         this.policy = ConfigFileHelper.genPolicy(map);
      }

      public SyncPolicy getPolicy()
      {
         return this.policy;
      }

      public String getPathPattern()
      {
         return this.pathPattern;
      }
   }
}
