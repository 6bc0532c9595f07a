/*
 * Reads an update server's XML reply with a pull parser into one UpdateResponse. parse walks every
 * event, and parseTagUpdate keeps the latest trimmed text. That text is copied into the response
 * when a url, update_description, mandatory_update or version element closes, and seeing the root
 * element sets the found flag. XML or I/O errors replace the result with an unsuccessful response.
 * State is kept in fields, so each reply needs a new parser, as UpdateClient creates.
 */
package com.calmetra.wmc.updates;

import com.dortatra.wcl.ReportManagerAPI;
import com.dortatra.wcl.ReportManagerAPI.LogLevel;
import com.calmetra.wmc.updates.entities.UpdateResponse;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlUpdateParser
{
	private static final String TAG = "XmlUpdateParser";

	private static final String ROOT = "direct_update_response";

	/**
	 * Starts out successful; a parse error swaps it for an unsuccessful one.
	 */
	private UpdateResponse currentItem = new UpdateResponse(true);

	private String currentText;

	public void parse(InputStream is)
	{
		XmlPullParserFactory parserFactory = null;

		try
		{
			parserFactory = XmlPullParserFactory.newInstance();
			// With namespaces on, getName returns the local name, so prefixed tags still match.
			parserFactory.setNamespaceAware(true);
			XmlPullParser parser = parserFactory.newPullParser();
			parser.setInput(is, "UTF-8");
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT)
			{
				parseTagUpdate(parser, eventType);
				eventType = parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			// Parse errors are logged and getResponse reports an unsuccessful check.
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
			currentItem = new UpdateResponse(false);
		}
		catch (IOException e)
		{
			ReportManagerAPI.log(LogLevel.LL_ERROR, TAG, e.getMessage());
			currentItem = new UpdateResponse(false);
		}
	}

	private void parseTagUpdate(XmlPullParser parser, int eventType)
	{
		switch (eventType)
		{
		
		case XmlPullParser.START_TAG:
		{
			if (parser.getName().equalsIgnoreCase(ROOT))
			{
				currentItem.setUpdateFound(true);
			}
			break;
		}
		case XmlPullParser.END_TAG:
		{
			if (currentItem == null)
			{
				break;
			}
			else if (parser.getName().equalsIgnoreCase("url"))
			{
				currentItem.setUrl(currentText);
			}
			else if (parser.getName().equalsIgnoreCase("update_description"))
			{
				currentItem.setDescription(currentText);
			}
			else if (parser.getName().equalsIgnoreCase("mandatory_update"))
			{
				// Only the exact text 1 marks the update mandatory; values such as true or yes
				// give false.
				currentItem.setMandatory("1".equals(currentText));
			}
			else if (parser.getName().equalsIgnoreCase("version"))
			{
				currentItem.setVersion(currentText);
			}
			
			// Reset so an empty element, such as an empty version tag, gets an empty string rather
			// than the previous element's text.
			currentText = "";
			break;
		}

		case XmlPullParser.TEXT:
		{
			currentText = parser.getText();
			if (currentText != null)
			{
				currentText = currentText.trim();
			}

			break;
		}
		}
	}
	
	public UpdateResponse getResponse()
	{
		return currentItem;
	}
}
