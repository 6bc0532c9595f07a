package com.calmetra.wmc.database.entities;

public class ChatWallpaper {
}
