/*
 * Read-only settings that expose the networks allowed for video share as an int.
 */
package com.ixvoza.common_library.callplus;

public interface ICPlusSettings {
    int getVideoShareAllowedNetworks();
}
