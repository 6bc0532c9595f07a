package com.calmetra.wmc.components;

/**
 * Receives the sticker or emoticon picked by the user.
 */
public interface IEmoticonSelectedListener
{

	/**
	 * Sticker selected
	 *
	 * @param sticker Selected sticker
	 */
	void onSelectSticker(Sticker sticker);

	/**
	 * Emoticon selected
	 *
	 * @param emoticon Selected emoticon
	 */
	void onSelectEmo(Emoticon emoticon);
}
