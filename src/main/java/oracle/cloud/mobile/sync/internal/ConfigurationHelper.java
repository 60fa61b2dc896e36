/*
 * Wraps a java.util.Properties that is loaded from a file path or a stream, or passed in directly,
 * and offers typed lookups that return a caller's default for missing keys. It also finds keys by
 * prefix and derives group names from dotted keys that have exactly three segments.
 */
package oracle.cloud.mobile.sync.internal;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

public class ConfigurationHelper
{
   private Properties properties = null;

   /**
    * The stream opened here is closed in finally even when load throws; with the InputStream
    * constructor, closing is left to the caller.
    */
   public ConfigurationHelper(String propertyFilePath) throws IOException
   {
      this.properties = new Properties();
      InputStream in = null;
      try
      {
         in = new FileInputStream(propertyFilePath);
         properties.load(in);
      }
      finally
      {
         if (in != null)
         {
            in.close();
         }
      }
   }

   /**
    * Keeps a reference to the given object, so later changes to it show up in every lookup.
    */
   public ConfigurationHelper(Properties properties)
   {
      this.properties = properties;
   }

   public ConfigurationHelper(InputStream in) throws IOException
   {
      this.properties = new Properties();
      properties.load(in);
   }

   /**
    * As with the other numeric getter, a present but malformed value throws NumberFormatException
    * rather than returning defaultValue.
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

   public boolean getBoolean(String key, boolean defaultValue)
   {
      String value = this.getProperty(key);
      if (value == null)
      {
         return defaultValue;
      }
      return "true".equalsIgnoreCase(value);
   }

   /**
    * Returns all full property names starting with the given prefix.
    */
   public String[] getPropertyNames(String prefix)
   {
      // propertyNames also includes keys from the Properties' defaults, and the result order is
      // not fixed by Properties.
      Enumeration enums = this.properties.propertyNames();
      ArrayList list = new ArrayList();
      while (enums.hasMoreElements())
      {
         String name = (String)enums.nextElement();
         if (name.startsWith(prefix))
         {
            list.add(name);
         }
      }
      String[] nameArray = new String[list.size()];
      nameArray = (String[])list.toArray(nameArray);
      return nameArray;
   }

   /**
    * Return names of properties groups
    * 
    * @param prefix
    * @return properties names
    */
   public String[] getGroupNames(String prefix)
   {
      Enumeration enums = this.properties.propertyNames();
      ArrayList list = new ArrayList();
      while (enums.hasMoreElements())
      {
         String name = (String)enums.nextElement();
         if (name.startsWith(prefix))
         {
            list.add(name);
         }
      }

      ArrayList nameList = new ArrayList();

      // With prefix "db", keys "db.main.url", "db.main.user", "db.backup.url" and "db.timeout"
      // give ["db.main", "db.backup"]; "db.timeout" has two segments and "db.a.b.c" would have
      // four, so neither forms a group; the plain prefix test also admits "dbx.a.b".
      for (int i = 0; i < list.size(); i++)
      {
         String full = (String)list.get(i);
         StringTokenizer st = new StringTokenizer(full, ".");
         String[] partsArray = new String[2];

         int partsCount = 0;
         while (st.hasMoreElements())
         {
            String part = (String)st.nextElement();
            // Only the first two tokens are kept, but counting continues so partsCount is the full
            // segment count; StringTokenizer skips empty segments, so "a..b.c" counts as three.
            if (partsCount < 2)
            {
               partsArray[partsCount] = part;
            }
            partsCount++;
         }
         if (partsCount == 3)
         {
            // A three-part name belongs to the group made of its first two parts
            String groupName = partsArray[0] + "." + partsArray[1];
            // Each group is listed once, in the order it is first met.
            if (!nameList.contains(groupName))
            {
               nameList.add(groupName);
            }
         }
      }

      String[] nameArray = new String[nameList.size()];
      nameArray = (String[])nameList.toArray(nameArray);
      return nameArray;
   }

   private String getProperty(String key)
   {
      return this.properties.getProperty(key);
   }
}
