package com.briroto.android.rdbg;

import android.app.Application;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.HalFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The map's remote debugging protocol: the resource tree lists the SDK's data files, and a
 * resource request returns a file's text (JSON data pretty-printed).
 */
@RunWith(RobolectricTestRunner.class)
public class DebugProtocolHandlerTest {

    @Test
    public void listsTheDataFilesAndReturnsTheirContent() {
        Application app = RuntimeEnvironment.getApplication();
        GBriroto briroto = BrirotoFactory.createBriroto(app, "api.briroto.com", "key", "device");
        HalFactory.openDirectory(app, null, true).writeText("history.dat", "{\"a\":1}");

        GPrimitive treeRequest = CoreFactory.createPrimitive(2);
        treeRequest.put("id", 7L);
        GPrimitive tree = DebugProtocolHandler.getResourceTreeResponse(treeRequest, briroto);
        assertEquals(7L, tree.getLong("id"));
        GPrimitive resource = tree.get("result").get("frameTree").get("resources").get(0);
        assertEquals("history.dat", resource.getString("url"));
        assertEquals("application/json", resource.getString("mimeType"));

        GPrimitive contentRequest = CoreFactory.createPrimitive(2);
        contentRequest.put("id", 8L);
        GPrimitive params = CoreFactory.createPrimitive(2);
        params.put("url", "history.dat");
        contentRequest.put("params", params);
        GPrimitive content = DebugProtocolHandler.getResourceContentResponse(contentRequest, briroto);
        String text = content.get("result").getString("content");
        assertTrue(text, text.contains("\"a\": 1") || text.contains("\"a\":1"));
        assertTrue(text.contains("\n"));

        params.put("url", "gone.dat");
        assertEquals("This file no longer exists.",
                DebugProtocolHandler.getResourceContentResponse(contentRequest, briroto).get("result").getString("content"));
    }
}
