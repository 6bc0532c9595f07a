/*
 * Holds shared settings for the web access feature: the negotiation server URL, the TURN server
 * list given to WebRTC, a media type for pushed location content, and a table of selectable server
 * environments. webAccessServer is a mutable static that WebAccessManager reads when it builds
 * WebAccess and overwrites from configuration.
 */
package com.calmetra.wmc.activechat;

import com.dortatra.wcl.MediaType;
import com.calmetra.wmc.WmcApplication;
import com.calmetra.wmc.utils.PreferencesHelper;

public class WebAccessConstants {

    /**
     * Evaluated once when the class loads, with the production environment's URL as the default
     * argument, so later preference changes reach this field only by direct assignment.
     */
    public static String webAccessServer = PreferencesHelper.getString(
            WmcApplication.getContext(),
            "web_access_server",
            ServerEnvironment.PHONE_PLUS_PROD.url);

    /**
     * Package-private; WebAccessManager turns each entry into one ICE server that shares the same
     * credentials.
     */
    static final String[] turnServers = new String[] {
            "turn:turn.webchat.example:3478",
            "turn:turn.webchat.example:80?transport=tcp",
            "turns:turn.webchat.example:443?transport=tcp"
    };

    public static final MediaType rcsPushLocationMediaType = new MediaType("application/vnd.gsma.rcspushlocation+xml");

    /**
     * Enum representing the server environments
     */
    public enum ServerEnvironment {
        PHONE_PLUS_PROD("https://server.webchat.example/webappserver/negotiation", "PHONEPLUS_PROD"),
        PHONE_PLUS_PRE_PRO("https://staging.webchat.example/webappserver/negotiation", "PHONEPLUS_PREPRO"),
        PHONE_PLUS_DEV("https://staging.webchat.example/devwebappserver/negotiation", "PHONEPLUS_DEV"),
        WCS("https://wcs.lab.example:8442/webappserver/negotiation", "PUBLIC_LAB"),
        HMAIA_ETHERNET("http://172.22.0.61:8080/webappserver/negotiation", "DEV_A_ETHERNET"),
        HMAIA_WIFI("http://172.22.0.101:8080/webappserver/negotiation", "DEV_A_WIFI"),
        APEREIRA("http://172.22.1.129:8080/webappserver/negotiation", "DEV_B"),
        LAB("http://10.39.40.235:8080/webappserver/negotiation","LAB");

        public final String url;
        /**
         * A label kept apart from the URL, taken from the constructor's name argument.
         */
        public final String serverName;

        ServerEnvironment(String url, String name) {
            this.url = url;
            this.serverName = name;
        }
    }
}
