package com.briroto.android.rdbg;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Builds the frame nodes of the resource tree: a frame is keyed by id, name, url and mimeType.
 */
class FrameNodeFactory
{
    public static void putNodeId(GPrimitive node, String id)
    {
        node.put(Helpers.staticString("id"), id);
    }

    public static void putNodeName(GPrimitive node, String name)
    {
        node.put(Helpers.staticString("name"), name);
    }

    /**
     * A frame node for the given url, shown as plain text. Id and name are left to the caller.
     */
    public static GPrimitive createNode(String url)
    {
        GPrimitive node = CoreFactory.createPrimitive(2);
        node.put(Helpers.staticString("url"), url);
        node.put(Helpers.staticString("mimeType"), Helpers.staticString("text/plain"));
        return node;
    }
}
