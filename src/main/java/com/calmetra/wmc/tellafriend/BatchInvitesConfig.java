package com.calmetra.wmc.tellafriend;

/**
 * The SMS API endpoints used for batch invites. They are read from the same configuration keys
 * and held the same way as the tell-a-friend endpoints.
 */
public class BatchInvitesConfig extends TellAFriendConfig
{
}
