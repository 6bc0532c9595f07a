package com.calmetra.wmc.webaccess;

import com.calmetra.wmc.webaccess.listeners.WebSocketListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The web access channel's heartbeat: a "ping" from the browser is answered with "pong" and never
 * reaches the command handlers, while commands (text or binary frames) do.
 */
public class ChannelClientTest {

    private final List<String> sent = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> delivered = new ArrayList<>();
    private ChannelClient channel;

    @Before
    public void setUp() {
        channel = new ChannelClient(new com.calmetra.wmc.webaccess.interfaces.IWebAccessLogger() {
            @Override
            public void debug(String tag, String message) {
            }
        }) {
            @Override
            public void sendText(String data) {
                sent.add(data);
            }

            @Override
            public void sendBinary(byte[] data) {
                sent.add(new String(data, StandardCharsets.UTF_8));
            }

            @Override
            protected String getTransportName() {
                return "test";
            }

            @Override
            public boolean isConnected() {
                return true;
            }
        };
        channel.setListener(new WebSocketListener() {
            @Override
            public void onOpen(ChannelClient client) {
            }

            @Override
            public void onTextMessage(String message, ChannelClient client) {
                delivered.add(message);
            }

            @Override
            public void onClose(int code, String reason, ChannelClient client) {
            }
        });
    }

    @After
    public void tearDown() {
        channel.disconnect();
    }

    @Test
    public void pingIsAnsweredAndCommandsAreDelivered() {
        channel.handleTextMessage("ping");
        channel.handleTextMessage("sreqhistory{}");
        channel.handleBinaryMessage("sevtlogout".getBytes(StandardCharsets.UTF_8));

        assertEquals(Collections.singletonList("pong"), sent);
        assertEquals(2, delivered.size());
        assertEquals("sreqhistory{}", delivered.get(0));
        assertEquals("sevtlogout", delivered.get(1));
    }

    @Test
    public void pongIsConsumedSilently() {
        channel.handleTextMessage("pong");
        assertTrue(delivered.isEmpty());
        assertTrue(sent.isEmpty());
    }
}
