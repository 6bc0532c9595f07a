package com.calmetra.wmc.location;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixvoza.common_library.messageplus.Logger;
import com.dortatra.wcl.Location;
import com.calmetra.kryptonite.Kryptonite;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class contains the utilities to process location messages.
 */
public class StaticMapUtils {

    /**
     * Downloads a google static map image.
     *
     * @param location The location that shall be part of the map.
     * @param width Witdh of the image
     * @param height Height of the image
     * @param zoom zoom level to be applied
     * @return downloaded image
     */
    public static Bitmap getGoogleStaticMap(Location location, int width, int height, int zoom) {

        // Stays null when the URL is malformed, the download fails or the data cannot be decoded,
        // so callers must handle null.
        Bitmap map = null;

        try {

            // A value of -1 selects the default: zoom 14 and 350x250 pixels. For example, (640,
            // 480, -1) gives zoom=14&size=640x480.
            if (zoom == -1)
                zoom = 14;

            if (width == -1)
                width = 350;

            if (height == -1)
                height = 250;

            String urlZoom = "zoom=" + zoom;
            String urlSize = "size=" + width + "x" + height;
            String location_str = location.getLatitude() + "," + location.getLongitude();
            String googleMapUrl = "https://maps.googleapis.com/maps/api/staticmap?" + urlZoom + "&" + urlSize + "&markers=color:red|label:A|" + location_str
                    + "&sensor=false&key=";
            Kryptonite extension = new Kryptonite();

            URL imageUrl = new URL(googleMapUrl + extension.getValue(0));
            // The API key is left out of the log
            Logger.debug("StaticMap", "URL: " + googleMapUrl);

            // This is a blocking network read, so on Android it must not run on the main thread.
            try (InputStream in = (InputStream) imageUrl.getContent()) {
                map = BitmapFactory.decodeStream(in);
            }
        } catch (MalformedURLException e) {
            Logger.debug("StaticMap", "MalformedURL getting google map: " + e.toString());
        } catch (IOException e) {
            Logger.debug("StaticMap", "IO error getting google map: " + e.toString());
        }

        return map;
    }

}
