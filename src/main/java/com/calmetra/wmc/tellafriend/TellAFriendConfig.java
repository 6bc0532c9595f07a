/*
 * Holds the tell-a-friend endpoints, invite link, query expiry and allowed number prefixes, with
 * empty or zero defaults until the setters run. The client id and secret are not stored; they are
 * read from a new Kryptonite instance on each call.
 */
package com.calmetra.wmc.tellafriend;

import com.calmetra.kryptonite.Kryptonite;

import java.util.ArrayList;
import java.util.List;

public class TellAFriendConfig
{
    private String apiAuthEndpoint = "";
    private String apiEndpoint = "";
    private String inviteLink = "";
    private int queryExpiry = 0;
    private ArrayList<String> allowedPrefixes = new ArrayList<>();

    public String getApiAuthEndpoint()
    {
        return apiAuthEndpoint;
    }

    public void setApiAuthEndpoint(String apiAuthEndpoint)
    {
        this.apiAuthEndpoint = apiAuthEndpoint;
    }

    public String getApiEndpoint()
    {
        return apiEndpoint;
    }

    public void setApiEndpoint(String apiEndpoint)
    {
        this.apiEndpoint = apiEndpoint;
    }

    public String getInviteLink()
    {
        return inviteLink;
    }

    public void setInviteLink(String inviteLink)
    {
        this.inviteLink = inviteLink;
    }

    public int getQueryExpiry()
    {
        return queryExpiry;
    }

    public void setQueryExpiry(int queryExpiry)
    {
        this.queryExpiry = queryExpiry;
    }

    public void setAllowedPrefixes(List<String> allowedPrefixes)
    {
        // The config keeps its own list and copies the given entries into it, so later changes to
        // the caller's list do not affect it.
        this.allowedPrefixes.clear();
        this.allowedPrefixes.addAll(allowedPrefixes);
    }

    /**
     * Scans the prefixes in order and returns true on the first match. For example, "+4412"
     * matches the prefix "+44". An empty list gives false for every number.
     */
    public boolean allowsPrefix(String number)
    {
        for (String prefix : this.allowedPrefixes)
        {
            if (number.startsWith(prefix))
            {
                return true;
            }
        }
        return false;
    }

    public String getClientId()
    {
        // The value is read by index on each call, without caching.
        return new Kryptonite().getValue(3);
    }

    public String getClientSecret()
    {
        return new Kryptonite().getValue(4);
    }
}
