package com.dortatra.wcl.api.settings;

/**
 * Contains all static value objects associated with settings that are stored only for the duration of the current session.
 *
 */
public abstract class SessionSettingsDefinitions
{
   /**
    * Roaming data access setting data type.
    *
    */
   public static enum RoamingAccess
   {
      /**
       * The comment values are the ints fromInt accepts. Declaration order and the switch cases
       * must stay aligned.
       */
      ROAMING_ACCESS_DENY,         // (Value '0') - Deny roaming data access.
      ROAMING_ACCESS_ALLOW,        // (Value '1') - Allow roaming data access.
      ROAMING_ACCESS_ALWAYS_ASK,   // (Value '2') - Always ask for roaming data access.
      ;

      /**
       * Converts the supplied integer to its similar RoamingAccess enumerator.
       *
       * @param i the int to look up
       * @return the roaming access status if the supplied integer is known to this enumeration or NULL.
       */
      private static RoamingAccess fromInt(int i)
      {
         // Only 0, 1 and 2 are known. Any other int returns null, so callers must check the result
         // before using it.
         switch(i)
         {
            case 0:
            {
               return ROAMING_ACCESS_DENY;
            }
            case 1:
            {
               return ROAMING_ACCESS_ALLOW;
            }
            case 2:
            {
               return ROAMING_ACCESS_ALWAYS_ASK;
            }

            default:
            {
               return null;
            }
         }
      }
   }
}
