package com.dortatra.wcl.api.enrichedcalling.sharedmodules.sharedmap;

import com.dortatra.wcl.api.enrichedcalling.sharedmodules.EnrichedCallingSharedModuleData;

/**
 * A shared map session of an enriched call.
 */
public class EnrichedCallingSharedMap extends EnrichedCallingSharedModuleData {
    public EnrichedCallingSharedMap() {
        super(ServiceType.SERVICE_TYPE_SHAREDMAP);
    }
}
