package com.calmetra.wmc.database.adapters;

public class TellAFriendRequestAdapter {
}
