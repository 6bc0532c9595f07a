/*
 * Builds the resource frame tree returned to the remote debugger. It is a single root frame with
 * node id "0" and an empty name, and its resources list holds one entry for each directory listing
 * name except "ImageCache". Each resource carries its url plus a type and MIME type chosen from
 * the file name. createFrame must create the empty resources list before addResource can append to
 * it.
 */
package com.briroto.android.rdbg;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class FrameTreeBuilder
{
    public static void putFrame(GPrimitive frameNode, GPrimitive frame)
    {
        frameNode.put(Helpers.staticString("frame"), frame);
    }

    public static void putChildFrames(GPrimitive frameNode, GPrimitive childFrames)
    {
        frameNode.put(Helpers.staticString("childFrames"), childFrames);
    }

    public static void putResources(GPrimitive frameNode, GPrimitive resources)
    {
        frameNode.put(Helpers.staticString("resources"), resources);
    }

    public static void addResource(GPrimitive frameNode, GPrimitive resourceNode)
    {
        // Relies on the resources list that createFrame put on the frame. A frame built any other
        // way may have no list to append to.
        GPrimitive resources = frameNode.get(Helpers.staticString("resources"));
        resources.put(resourceNode);
    }

    public static GPrimitive createFrame(GPrimitive frameNode)
    {
        GPrimitive frame = CoreFactory.createPrimitive(2);
        putFrame(frame, frameNode);
        putResources(frame, CoreFactory.createPrimitive(1));
        return frame;
    }

    public static GPrimitive createResource(String urlPath)
    {
        GPrimitive resource = CoreFactory.createPrimitive(2);
        resource.put(Helpers.staticString("url"), urlPath);

        // The .dat test runs first. For example, x.dat gives Document and application/json,
        // photo.jpg gives Image and image/jpeg, and notes.txt falls through to Document and
        // text/plain.
        if (urlPath.endsWith(".dat") || urlPath.startsWith(".dat"))
        {
            resource.put(Helpers.staticString("type"), Helpers.staticString("Document"));
            resource.put(Helpers.staticString("mimeType"), Helpers.staticString("application/json"));
        }
        else if (urlPath.endsWith(".jpg"))
        {
            resource.put(Helpers.staticString("type"), Helpers.staticString("Image"));
            resource.put(Helpers.staticString("mimeType"), Helpers.staticString("image/jpeg"));
        }
        else
        {
            resource.put(Helpers.staticString("type"), Helpers.staticString("Document"));
            resource.put(Helpers.staticString("mimeType"), Helpers.staticString("text/plain"));
        }

        return resource;
    }

    public static GPrimitive buildFrameTree(GBrirotoPrivate briroto)
    {
        GPrimitive rootFrameNode = FrameNodeFactory.createNode(Helpers.staticString("app_root"));
        FrameNodeFactory.putNodeId(rootFrameNode, Helpers.staticString("0"));
        FrameNodeFactory.putNodeName(rootFrameNode, Helpers.emptyString());
        GPrimitive rootFrame = createFrame(rootFrameNode);

        GVector<String> contents = HalFactory.openDirectory(briroto.getContextHolder().getContext(), null, true)
                .getContents();
        // Every listed name becomes a resource unless it exactly equals "ImageCache".
        for (int ii = 0; ii < contents.length(); ++ii)
        {
            // the image cache is not listed as a resource
            if (!contents.elementAt(ii).equals("ImageCache")) {
                GPrimitive resource = createResource(contents.elementAt(ii));
                addResource(rootFrame, resource);
            }
        }

        return rootFrame;
    }
}
