package com.dortatra.wcl.api.settings;

/**
 * Value objects of the supplementary services (call forwarding) settings.
 */
public abstract class SuppServicesSettingsDefinitions
{
   /**
    * The calls a forwarding condition applies to.
    */
   public static enum ForwardingMediaType
   {
      FORWARDING_MEDIA_TYPE_ALL,     // (Value '0') - Voice and video calls.
      FORWARDING_MEDIA_TYPE_AUDIO,   // (Value '1') - Voice calls.
      FORWARDING_MEDIA_TYPE_VIDEO,   // (Value '2') - Video calls.
   }
}
