/*
 * Holds a snapshot of one network's identity, built from Android NetworkInfo, copied from another
 * instance, or given field by field, together with an operating state that can be changed. Every
 * constructor goes through initialize, which also sets the operating state from roaming and
 * network type. equals and hashCode use only name, type, subtype and roaming, so two instances
 * that differ only in type or subtype names or in operating state are equal.
 */
package oracle.cloud.mobile.sync.internal;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Encapsulates information about the current connectivity.
 *
 */
public class ConnectivityInfo
{

   public enum OperatingState
   {
      Unrestricted(0),
      Restricted(1),
      Critical(2);

      /**
       * Numbers the states from 0 for Unrestricted up to 2 for Critical.
       */
      private int value = 0;

      OperatingState(int value)
      {
         this.value = value;
      }

      public int value()
      {
         return this.value;
      }

   }

   /**
    * Taken from NetworkInfo.getExtraInfo(), so it can be null; equals treats two null names as
    * equal.
    */
   private String name;

   private int type;

   private String typeName;

   private int subtype;

   private String subtypeName;

   private boolean isRoaming;

   private OperatingState operatingState;

   public String getName()
   {
      return this.name;
   }

   public int getType()
   {
      return type;
   }

   public String getTypeName()
   {
      return typeName;
   }

   public int getSubtype()
   {
      return subtype;
   }

   public String getSubtypeName()
   {
      return subtypeName;
   }

   public boolean isRoaming()
   {
      return isRoaming;
   }

   public OperatingState getOperatingState()
   {
      return operatingState;
   }

   /**
    * The only setter; changing the state affects neither equals nor hashCode.
    */
   public void setOperatingState(OperatingState operatingState)
   {
      this.operatingState = operatingState;
   }

   public ConnectivityInfo(NetworkInfo ni)
   {
      initialize(ni.getExtraInfo(), ni.getType(), ni.getTypeName(), ni.getSubtype(), ni.getSubtypeName(),
            ni.isRoaming());
   }

   /**
    * The operating state is not copied but guessed again, so a state set on the original with
    * setOperatingState is lost in the copy.
    */
   public ConnectivityInfo(ConnectivityInfo original)
   {
      initialize(original.name, original.type, original.typeName, original.subtype, original.subtypeName,
            original.isRoaming);
   }

   public ConnectivityInfo(String name, int type, String typeName, int subtype, String subtypeName, boolean isRoaming)
   {
      initialize(name, type, typeName, subtype, subtypeName, isRoaming);
   }

   @Override
   public boolean equals(Object object)
   {
      boolean results = false;

      if (object != null && object instanceof ConnectivityInfo)
      {
         ConnectivityInfo connectivityInfo = (ConnectivityInfo)object;
         results = (name == null ? connectivityInfo.name == null : name.equals(connectivityInfo.name))
               && type == connectivityInfo.type
               && subtype == connectivityInfo.subtype && isRoaming == connectivityInfo.isRoaming;
      }

      return results;
   }

   /**
    * Built from the fields equals compares, so equal infos hash alike.
    */
   @Override
   public int hashCode()
   {
      return java.util.Arrays.hashCode(new Object[] { name, type, subtype, isRoaming });
   }

   @Override
   public String toString()
   {
      // Prints type and subtype names and the operating state but not the numeric type and subtype
      // that equals compares.
      return getClass().getSimpleName() + " { " + "name = " + name + " , " + "typeName = " + typeName + " , "
            + "subtypeName = " + subtypeName + " , " + "isRoaming = " + isRoaming + " , " + "operatingState = "
            + operatingState + " }";
   }

   private void initialize(String name, int type, String typeName, int subtype, String subtypeName, boolean isRoaming)
   {
      this.name = name;
      this.type = type;
      this.typeName = typeName;
      this.subtype = subtype;
      this.subtypeName = subtypeName;
      this.isRoaming = isRoaming;
      this.operatingState = guessDefaultState(isRoaming, type, subtype);
   }

   /**
    * Roaming wins over type: a roaming mobile network is Critical, a non-roaming
    * ConnectivityManager.TYPE_MOBILE network is Restricted, and any other type, such as Wi-Fi, is
    * Unrestricted.
    */
   private static OperatingState guessDefaultState(boolean isRoaming, int type, int subtype)
   {
      OperatingState state = OperatingState.Unrestricted;

      if (isRoaming)
      {
         state = OperatingState.Critical;
      }
      else if (type == ConnectivityManager.TYPE_MOBILE)
      {
         // Every mobile subtype is treated as restricted
         switch (subtype)
         {
         default:
            state = OperatingState.Restricted;
            break;
         }
      }

      return state;
   }

}
