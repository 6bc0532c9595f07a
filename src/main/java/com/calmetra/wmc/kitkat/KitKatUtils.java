package com.calmetra.wmc.kitkat;

/**
 * The default SMS app checks under the name some callers use; the members stand in
 * {@link KitKatUpgradeNotifier}.
 */
public class KitKatUtils extends KitKatUpgradeNotifier {
}
