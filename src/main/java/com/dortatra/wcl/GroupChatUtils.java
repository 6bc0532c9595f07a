package com.dortatra.wcl;

public class GroupChatUtils
{
    private GroupChatUtils()
    {

    }

    /**
     * Checks if the URI is a conference (group chat) URI.
     *
     * @return true if conferencing URI else false.
     */
    public static boolean isGroupChatURI(URI uri)
    {
        if(uri == null)
            return false;
        // A missing user parameter falls back to the given default, which gives false.
        return uri.getParameter("user", "").equals("conference");
    }
}
