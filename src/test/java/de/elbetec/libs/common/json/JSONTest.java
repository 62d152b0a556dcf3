package de.elbetec.libs.common.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSONTest {

    @Test
    public void serverReplyIsReadByTypeAndMissingKeysGiveNull() {
        JSON json = JSON.parse("{\"status\":\"success\",\"event\":{\"id\":42,\"notes\":\"x\"},"
                + "\"ids\":[1,2],\"updated\":\"7\"}");
        assertEquals("success", json.q("status").stringValue());
        assertEquals(Long.valueOf(42), json.q("event").q("id").longValue());
        assertEquals(2, json.q("ids").array().size());
        // a number sent as a string is no long, and a missing key gives a NULL node
        assertNull(json.q("updated").longValue());
        // Chaining q() past a missing key gives null instead of a NullPointerException.
        assertNull(json.q("user").q("uuid").stringValue());
    }
}
