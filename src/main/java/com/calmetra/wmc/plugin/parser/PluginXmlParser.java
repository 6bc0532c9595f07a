package com.calmetra.wmc.plugin.parser;

import android.util.Xml;

import com.calmetra.wmc.plugin.PluginDetails;
import com.calmetra.wmc.utils.StoreUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * XML parser class
 * 
 */
public class PluginXmlParser {

  /**
   * A null namespace makes require() skip the namespace check, so elements match by name alone.
   */
  protected static final String NO_NAMESPACE = null;
  private static volatile PluginXmlParser     instance;

  /**
   * @return the instance
   */
  public static PluginXmlParser getInstance() {

    // Double-checked locking. It depends on instance being volatile so that another thread never
    // sees a partly built parser.
    if (instance == null) {
      synchronized (PluginXmlParser.class) {
        if (instance == null) {
          instance = new PluginXmlParser();
        }
      }
    }

    return instance;
  }

  /**
   * Constructor
   */
  PluginXmlParser() {
    // Prevent from instantiation
  }

  /**
   * Parses the plugins list contained in the given stream. The stream is always closed.
   * 
   * @param pluginsRootUrl plugin packages root url
   * @param inputStream XML data stream
   * @return A list of all entries contained in the parsed stream
   * @throws XmlPullParserException if an error occurred while parsing
   * @throws IOException if an error occurred while parsing
   */
  public List<PluginDetails> parse(String pluginsRootUrl, InputStream inputStream) throws IOException, XmlPullParserException {
    try {
      XmlPullParser parser = Xml.newPullParser();
      // With namespace processing off, getName() returns element names exactly as written, prefix
      // included.
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      // A null encoding lets the parser work it out from the stream itself.
      parser.setInput(inputStream, null);

      int type;
      // Only the first <plugins> element is parsed. Anything after it in the stream is never read.
      while (((type = parser.next()) != XmlPullParser.END_DOCUMENT)) {
        if (type == XmlPullParser.START_TAG && parser.getName().equals("plugins")) {
          return parsePlugins(pluginsRootUrl, parser);
        }
      }
    } finally {
      // Close stream
      inputStream.close();
    }
    // A document without a <plugins> element yields an empty list, never null.
    return new ArrayList<>();
  }

  private List<PluginDetails> parsePlugins(String pluginsRootUrl, XmlPullParser parser) throws IOException, XmlPullParserException {

    List<PluginDetails> plugins = new ArrayList<>();

    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, "plugins");

    // The loop stops at the </plugins> end tag because every child start tag is fully consumed,
    // either by parsePlugin2 or by skip. The END_DOCUMENT check ends the loop on truncated input.
    while ((parser.next() != XmlPullParser.END_TAG) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();
      // Starts by looking for the plugin or share-extension tags
      if (name.equals("plugin") || name.equals("share-extension")) {
        // Both tag names build the same PluginDetails. The name is passed on so that require()
        // checks the element that was actually found.
        plugins.add(parsePlugin2(pluginsRootUrl,
                                 parser,
                                 name));
      } else {
        skip(parser);
      }
    }

    return plugins;
  }

  /**
   * Sample plugin structure from the Store
   * <p/>
   * <plugin>
   * <id>file32</id>
   * <version>1.0</version>
   * <url>file32.zip</url>
   * </plugin>
   * 
   * @param pluginsRootUrl plugin packages root url
   * @param parser The XML parser to use
   * @param tag name of the plugin element
   * @return a PluginDetails object
   * @throws XmlPullParserException
   * @throws IOException
   */
  private PluginDetails parsePlugin2(String pluginsRootUrl, XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
    // Any child that is absent leaves its field null. A child that is repeated keeps its last
    // value.
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);

    String id = null;
    String version = null;
    String url = null;

    while ((parser.next() != XmlPullParser.END_TAG) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }
      String name = parser.getName();

      if (name.equals("version")) {
        version = readElement(parser, name, false);
      } else if (name.equals("id")) {
        id = readElement(parser, name, false);
      } else if (name.equals("url")) {
        // Only the url is resolved against pluginsRootUrl, for example the relative file32.zip
        // from the sample above. id and version are kept as read.
        url = readElement(parser, name, false);
        // Resolve the url against the plugins root url
        url = StoreUtils.getAbsolutePath(pluginsRootUrl, url);
      } else {
        skip(parser);
      }
    }

    return new PluginDetails(id, version, url);

  }

  /**
   * This method will parse an element saving the name and it's respective value (except for multiple languages element).
   *
   * @param parser {@link XmlPullParser} Parser to be used
   * @param tag {@link String} Element name to be parsed
   * @param multipleLanguages {@link Boolean} Boolean indicating if it should parse several languages elements
   * @return {@link String} Element's value
   * @throws IOException
   * @throws XmlPullParserException
   */
  String readElement(XmlPullParser parser, String tag, boolean multipleLanguages) throws IOException, XmlPullParserException {
    // Precondition: the parser is on the start tag of the given tag. On return it is on the
    // matching end tag, and the caller's next() moves past it.
    parser.require(XmlPullParser.START_TAG, NO_NAMESPACE, tag);

    String text;

    if (multipleLanguages) {
      text = readLocalizedText(parser);
    } else {
      text = readText(parser);
    }

    parser.require(XmlPullParser.END_TAG, NO_NAMESPACE, tag);

    return text;
  }

  /**
   * This method will parse the value from the element to parser
   *
   * @param parser {@link XmlPullParser} Parser to be used
   * @return {@link String} Element's value
   * @throws IOException
   * @throws XmlPullParserException
   */
  protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    // For an empty element such as <id/>, next() returns END_TAG at once, so the result is "" and
    // the parser already sits on the end tag. For text content, nextTag() moves on to the closing
    // tag.
    String result = "";
    // In case the next event is not text, an empty string is returned
    if (parser.next() == XmlPullParser.TEXT) {
      result = parser.getText();
      parser.nextTag();
    }
    return result;
  }

  /**
   * Returns null when no <language> child qualifies. A code that matches both the default language
   * and the lower-cased country wins and ends the search. Otherwise each code with a
   * language-prefix match overwrites text, and an "en" code is taken only while text is still
   * null.
   */
  private String readLocalizedText(XmlPullParser parser) throws IOException, XmlPullParserException {
    String text = null;

    while ((parser.next() != XmlPullParser.END_TAG) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
      if (parser.getEventType() != XmlPullParser.START_TAG) {
        continue;
      }

      if (!parser.getName().equals("language")) {
        skip(parser);
        continue;
      }

      // Saves the locale
      String locale = parser.getAttributeValue(null,
                                               "code");
      // Checks if the current language locale matches the default locale
      if (locale.startsWith(Locale.getDefault().getLanguage()) && locale.endsWith(Locale.getDefault().getCountry().toLowerCase())) {
        // After the best match, the remaining siblings are consumed so the parser ends on the
        // parent's end tag, which readElement then requires.
        text = readText(parser);
        // Skip any other elements left in the parent element
        while ((parser.next() != XmlPullParser.END_TAG) && parser.getEventType() != XmlPullParser.END_DOCUMENT) {
          if (parser.getEventType() == XmlPullParser.START_TAG) {
            skip(parser);
          }
        }
        break;
      } else if (locale.startsWith(Locale.getDefault().getLanguage()) || locale.startsWith("en") && text == null) {
        text = readText(parser);
      } else {
        skip(parser);
      }
    }
    return text;
  }

  /**
   * Precondition: on a START_TAG. It consumes up to the matching END_TAG by counting depth; for
   * <a><b/></a> the depth goes 1, 2, 1, 0. On truncated input it returns at END_DOCUMENT.
   */
  protected void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
    if (parser.getEventType() != XmlPullParser.START_TAG) {
      throw new IllegalStateException();
    }
    int depth = 1;
    while (depth != 0) {
      switch (parser.next()) {
        case XmlPullParser.END_TAG:
          depth--;
          break;
        case XmlPullParser.START_TAG:
          depth++;
          break;
        case XmlPullParser.END_DOCUMENT:
          return;
      }
    }
  }
}
