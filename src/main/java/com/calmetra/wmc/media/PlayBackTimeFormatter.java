/*
 * Formats milliseconds as zero-padded minutes and seconds, e.g. 65000 ms gives 65 s, which is 1
 * minute 5 seconds, so "01:05".
 */
package com.calmetra.wmc.media;

public class PlayBackTimeFormatter
{
    public static String getPlayBackTime(long millis)
    {
        String minutesString;
        String secondsString;
        long remainingMillis = millis / 1000;
        int minutes = (int) (remainingMillis / 60);
        long seconds = remainingMillis % 60;
        minutesString = minutes > 9 ? "" + minutes : "0" + minutes;
        secondsString = seconds > 9 ? "" + seconds : "0" + seconds;
        return minutesString + ":" + secondsString;
    }
}
