/*
 * Answers two remote-debugger requests. One returns the frame tree of directory resources; the
 * other returns the text of a single resource. Each response echoes the request id, sets error to
 * null and carries a result object. Content is read only for names that appear in the directory
 * listing from HalFactory.openDirectory. JSON data files ending in ".dat" are re-indented by a
 * small character-level formatter before they are returned.
 */
package com.briroto.android.rdbg;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class DebugProtocolHandler
{
    public static GPrimitive getResourceTreeResponse(GPrimitive request, GBrirotoPrivate briroto)
    {
        // The id is echoed so the caller can match the response to its request, and a null error
        // marks success.
        long id = request.getLong(Helpers.staticString("id"));

        GPrimitive response = CoreFactory.createPrimitive(2);
        response.put(Helpers.staticString("id"), id);
        response.putNull(Helpers.staticString("error"));

        GPrimitive result = CoreFactory.createPrimitive(2);

        // The tree is rebuilt from the current directory listing on every request.
        GPrimitive rootFrame = FrameTreeBuilder.buildFrameTree(briroto);
        result.put(Helpers.staticString("frameTree"), rootFrame);

        response.put(Helpers.staticString("result"), result);
        return response;
    }

    public static GPrimitive getResourceContentResponse(GPrimitive request, GBrirotoPrivate briroto)
    {
        long id = request.getLong(Helpers.staticString("id"));

        GPrimitive response = CoreFactory.createPrimitive(2);
        response.put(Helpers.staticString("id"), id);
        response.putNull(Helpers.staticString("error"));

        GPrimitive result = CoreFactory.createPrimitive(2);

        String content = null;
        // The params object is assumed to be present. An empty url stands for the root frame,
        // which has no file behind it.
        GPrimitive params = request.get(Helpers.staticString("params"));
        String theResourceUrl = params.getString(Helpers.staticString("url"));
        if (Helpers.isEmpty(theResourceUrl))
        {
            content = Helpers.staticString("This isn't actually a file. It's a weird placeholder for the root frame.");
        }
        else
        {
            // The name must appear in the listing before it is read. An unlisted name, or a read
            // that returns null, both end in the "no longer exists" text.
            GVector<String> contents = HalFactory.openDirectory(briroto.getContextHolder().getContext(), null, true)
                    .getContents();
            if (isListedResource(contents, theResourceUrl))
            {
                content = HalFactory.openDirectory(briroto.getContextHolder().getContext(), null, true).readText(theResourceUrl);
            }
            if (content == null)
            {
                content = Helpers.staticString("This file no longer exists.");
            }
            else
            {
                // pretty-print JSON data files
                if (theResourceUrl.endsWith(".dat") || theResourceUrl.startsWith(".dat"))
                {
                    content = formatJson(content);
                }
            }
        }

        result.put(Helpers.staticString("content"), content);
        // Content is always sent as plain text, never base64.
        result.put(Helpers.staticString("base64Encoded"), false);

        response.put(Helpers.staticString("result"), result);
        return response;
    }

    /********************************** Helpers (Private) **********************************/

    private static boolean isListedResource(GVector<String> contents, String name)
    {
        // A null listing matches nothing. Otherwise the match is exact and case-sensitive.
        if (contents == null)
        {
            return false;
        }
        for (int ii = 0; ii < contents.length(); ++ii)
        {
            if (name.equals(contents.elementAt(ii)))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * For example, in a\"x the quote has one backslash before it, so it is escaped. In a\\"x it
     * has two, so the quote really ends a string.
     */
    private static boolean isEscaped(char[] characters, int index)
    {
        // A quote is escaped only when an odd number of backslashes directly precede it.
        int backslashes = 0;
        for (int jj = index - 1; jj >= 0 && characters[jj] == '\\'; --jj)
        {
            ++backslashes;
        }
        return backslashes % 2 == 1;
    }

    /**
     * A single-pass re-indenter that tracks whether it is inside a string and how deep the nesting
     * is. It drops whitespace outside strings, then adds a newline and four-space indents after
     * each opening bracket and comma, and before each closing bracket. For example, {"a":[1,2]}
     * becomes {, then four spaces and "a": [, then eight spaces and 1, then eight spaces and 2,
     * then four spaces and ], then }. It assumes the input is well formed and does not validate
     * it.
     */
    private static String formatJson(String json)
    {
        StringBuilder formatted = new StringBuilder();

        String indent = Helpers.staticString("    ");
        char[] characters = json.toCharArray();
        int length = json.length();
        int indentLevel = 0;
        boolean inString = false;
        for (int ii = 0; ii < length; ++ii)
        {
            char ch = characters[ii];
            switch (ch)
            {
                case '{':
                case '[':
                    formatted.append(ch);
                    // Inside a string, a bracket is copied as-is and nothing else changes.
                    if (inString)
                    {
                        continue;
                    }

                    formatted.append('\n');
                    // The indent for the new depth is written before indentLevel is incremented,
                    // so the first child sits one level deeper than its bracket.
                    for (int jj = 0; jj < indentLevel+1; ++jj)
                    {
                        formatted.append(indent);
                    }
                    ++indentLevel;
                    break;
                case ',':
                    formatted.append(ch);
                    if (inString)
                    {
                        continue;
                    }

                    // if we're not in a string, we should insert a newline
                    formatted.append('\n');

                    // and then as many indents as we have new levels
                    for (int jj = 0; jj < indentLevel; ++jj)
                    {
                        formatted.append(indent);
                    }
                    break;
                case ']':
                case '}':
                    // Closing brackets inside strings are kept without any line break.
                    if (inString)
                    {
                        formatted.append(ch);
                        continue;
                    }

                    // we're not in a string, we have worked our way backwards to outdenting.
                    // so we insert a newline, drop an indent, and append the outdented ] or }
                    --indentLevel;
                    formatted.append('\n');
                    for (int jj = 0; jj < indentLevel; ++jj)
                    {
                        formatted.append(indent);
                    }

                    formatted.append(ch);
                    break;
                case ':':
                    if (inString)
                    {
                        formatted.append(ch);
                    }
                    else
                    {
                        // A colon outside a string is followed by a single space, as in "a": 1.
                        formatted.append(": ");
                    }
                    break;
                case '"':
                    // if we get a real quote, meta-quote is ignored.
                    if (ii > 0 && !isEscaped(characters, ii))
                    {
                        if (!inString)
                        {
                            inString = true;
                        }
                        else
                        {
                            inString = false;
                        }
                    }
                    formatted.append(ch);
                    break;
                case '\n':
                case '\t':
                case ' ':
                    // Whitespace outside strings is dropped, so any layout the input had is
                    // replaced rather than added to.
                    if (inString)
                    {
                        formatted.append(ch);
                    }
                    break;
                default:
                    formatted.append(ch);
                    break;
            }
        }
        return formatted.toString();
    }
}
