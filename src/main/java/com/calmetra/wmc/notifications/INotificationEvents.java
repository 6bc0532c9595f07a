package com.calmetra.wmc.notifications;

/**
 * Interface for notification events
 */
public interface INotificationEvents {

	/**
	 * Callback pair for subscribe and unsubscribe events; each is delivered separately.
	 */
	public void onSubscribeEvent();

	public void onUnsubscribeEvent();
}
