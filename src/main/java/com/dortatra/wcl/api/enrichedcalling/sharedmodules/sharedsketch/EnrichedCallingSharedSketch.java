package com.dortatra.wcl.api.enrichedcalling.sharedmodules.sharedsketch;

import com.dortatra.wcl.api.enrichedcalling.sharedmodules.EnrichedCallingSharedModuleData;

/**
 * A shared sketch session of an enriched call.
 */
public class EnrichedCallingSharedSketch extends EnrichedCallingSharedModuleData {
    public EnrichedCallingSharedSketch() {
        super(ServiceType.SERVICE_TYPE_SHAREDSKETCH);
    }
}
