package com.calmetra.wmc.media;

public class MediaUtils
{
    /**
     * Method that returns the time of the playback in the format MM:SS
     *
     * @param pPlaybackTime The playback time in milliseconds
     * @return String filled with the playback time
     */
    public static String getPlayBackTime(long pPlaybackTime)
    {
        // Integer division drops the partial second, so 125999 ms gives 125 s and prints as
        // "02:05".
        long seconds = pPlaybackTime / 1000;

        // Minutes are never wrapped into hours, so 6000000 ms prints as "100:00".
        int minutes = (int) (seconds / 60);
        seconds = seconds % 60;

        String minutesStr = (minutes > 9) ? (String.valueOf(minutes)) : ("0" + minutes);
        String secondsStr = (seconds > 9) ? (String.valueOf(seconds)) : ("0" + seconds);

        return minutesStr + ":" + secondsStr;
    }
}
