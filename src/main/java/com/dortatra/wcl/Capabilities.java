package com.dortatra.wcl;

import android.text.TextUtils;

import com.dortatra.wcl.CapabilitiesDefinitions.CapabilitiesTech;
import com.dortatra.wcl.UserAgentDefines.UAStatusCode;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Serializable with a fixed serialVersionUID. Changing the field layout without bumping it leaves
 * older streams to deserialize into the new shape.
 */
public class Capabilities   implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected HashMap<CapabilitiesTech,Date> m_lastUpdateList;
	protected Map<Feature,Boolean> m_features;

	protected int m_accId;
	protected URI m_uri;
	protected List<URI>   m_relatedURIs;
	protected UAStatusCode m_status;

	/**
	 * Return the URI associated with the current capabilities.
	 * 
	 * @return The URI associated with the current capabilities
	 */
	public URI getUri() {
		return m_uri;
	}
	
	public void setUri(URI  uri) {
		m_uri =  uri ;
	}
	
	public List<URI> getRelatedURIs() {
		return m_relatedURIs;
	}	
	
	public int getAccId() {
	    return m_accId;
	};	
		
	public void setAccId(int accId)  {
		m_accId=accId;
	};				

	public UAStatusCode getStatus() {
		return m_status;
	};
	
	public void setStatus(UAStatusCode uaState) {
		m_status = uaState;
	};
	
	/**
	 * Returns the date of the last set-up for the capabilities of the given technology.
	 *
	 * @return The date of the last set-up specific to the given technology
	 */
	public Date getLastupdated(CapabilitiesTech tech) {
		return m_lastUpdateList.get(tech);
	}

	/**
	 * Returns the latest date over all technologies. With no entries it returns the epoch (0 ms).
	 * A null date in the map makes it throw.
	 */
	public Date getLastupdated() {
		Date currDate = new Date(0);
		
		for (Map.Entry<CapabilitiesTech, Date> entry : m_lastUpdateList.entrySet()) {
		    if (entry.getValue().after(currDate)) {
		    	currDate = entry.getValue();
		    }
		}
					
		return currDate;
	}
	
	public void setLastupdated(Date date) {	
	    m_lastUpdateList = new HashMap<CapabilitiesTech,Date>();
		
		for(CapabilitiesTech tech:CapabilitiesTech.values())
			m_lastUpdateList.put(tech, date);
		
	}

	public void setLastupdated(CapabilitiesTech  tech, Date date) {
		m_lastUpdateList.put(tech, date);
	}

	/**
	 * Return a given feature if present in the capabilities
	 *
	 * @param descriptor The feature descriptor
	 * @return The feature if found otherwise a null object
	 */
	public Feature getFeature(String descriptor)
	{
		Feature key = new Feature(descriptor);
		
		// The scan returns the instance stored in the map rather than the probe key, so the caller
		// gets that instance's own tag data.
		if(m_features.containsKey(key))
		{
			Set<Feature> keys = m_features.keySet();
			
			for(Feature feature : keys)
			{
				if(feature.getDescriptor().equals(descriptor))
					return feature;
			}
		}

		return null;
	}
	

	/**
	 * Return the map of features
	 *
	 * @return The map containing the features 
	 */
	public Map<Feature,Boolean> getFeatures() {
		return m_features;
	}
	
	public void setFeatures(Map<Feature,Boolean> features) {
		 m_features = features;
	 }
	
	/**
	 * Return the user last active date
	 * 
	 * @return The user last active date
	 */
	public Date getLastActiveDate() 
	{
		Feature feature = getFeature(CapabilitiesDefinitions.FeatureLastActiveDescriptor);
		
		Date lastActiveDate = null;

		if(feature != null && feature.getFeatureTag() != null && !TextUtils.isEmpty(feature.getFeatureTag().second))
		{
			// Last activity is measured back from the OPTIONS update time. Without that time the
			// result stays null.
			Date lastUpdatedDate = getLastupdated(CapabilitiesTech.TECH_OPTIONS);
			
			if(lastUpdatedDate != null)
			{
				try
				{
					// the minutes since last activity follow the last '.' of the tag value
					final int minutePosition = feature.getFeatureTag().second.lastIndexOf('.');
					
					if(minutePosition != -1)
						lastActiveDate = new Date(lastUpdatedDate.getTime() - (Long.parseLong(feature.getFeatureTag().second.substring(minutePosition+1))*60000)) ;
				}
				catch(Exception e)
				{}
			}
		}
		
		
		return lastActiveDate;
	}	
}
