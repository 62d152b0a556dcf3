/*
 * Tests account, token, invitation and event flows against BackendServer over HTTPS. Call is the
 * single request helper: it writes a JSON body, reads success and error bodies alike, and stores
 * the status in the static code field, which a test checks right after the request. Parent and
 * link build the shared fixture: two accounts provisioned on the app server and joined through a
 * child invitation. Emails combine a counter with nanoTime, so each run registers new addresses.
 */
package backend;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.BeforeClass;
import org.junit.Test;

import static backend.BackendServer.map;
import static backend.BackendServer.obj;

/** Drives the backend replacement over HTTPS the way the app does: JSON bodies, Bearer header. */
public class BackendServerTest {

    /**
     * Holds the status of the latest call only until the next request, since all tests share it.
     */
    private static int code;
    /**
     * Counts the addresses made by parent. Together with nanoTime it keeps them distinct.
     */
    private static int accounts;

    private record Parent(Object id, String token) {
    }

    @BeforeClass
    public static void startServer() {
        // Runs before any test. Every request then goes to localhost on the backend.port property,
        // or on DEFAULT_PORT when that property is unset.
        BackendServer.startOnce();
    }

    private static Map<String, Object> call(String method, String path, String token, Object body) throws IOException {
        HttpsURLConnection c = (HttpsURLConnection) new URL("https://localhost:" + Integer.getInteger("backend.port", BackendServer.DEFAULT_PORT) + "/" + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            c.getOutputStream().write(Json.write(body).getBytes(UTF_8));
        }
        code = c.getResponseCode();
        // Error bodies must come from getErrorStream, because getInputStream throws for status 400
        // and above. This way answers such as 401 still parse into a map the tests can inspect.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        return map(Json.parse(new String(in.readAllBytes(), UTF_8)));
    }

    private static Map<String, Object> signIn(String email, String password) throws IOException {
        // Unwraps the "user" object of the sign-in answer, which carries accessToken,
        // refreshToken, tokenInfo and the profile fields.
        return map(call("POST", "api/v1/users/sign_in", null,
                obj("user", obj("auth_by", "password", "email", email, "password", password))).get("user"));
    }

    /** A registered account, signed in and provisioned on the app server: its id and access token. */
    private static Parent parent() throws IOException {
        String email = "parent" + (++accounts) + "." + System.nanoTime() + "@example.org";
        call("POST", "api/v1/users", null, obj("user", obj("first_name", "Eva", "last_name", "Muster", "password", "secret1", "email", email)));
        String token = (String) signIn(email, "secret1").get("accessToken");
        // The POST to api/v1/user with empty metadata and public key provisions the app-server
        // user. Without it, GET api/v1/user answers user_not_registered_for_this_app, as
        // registerThenSignIn checks.
        Map<String, Object> user = map(call("POST", "api/v1/user", token, obj("metadata", "", "public_key", "")).get("user"));
        return new Parent(user.get("id"), token);
    }

    private static void link(Parent inviter, Parent follower) throws IOException {
        // The inviter creates a child, then asks for an invitation token covering that child's id.
        Object child = map(call("POST", "api/v1/children", inviter.token(), obj("child", obj("name", "Mia", "encrypted_key", ""))).get("child")).get("id");
        String token = (String) call("POST", "api/v1/children/invitation", inviter.token(), obj("children", obj("ids", List.of(child)))).get("token");
        assertEquals(20, token.length());
        assertEquals("success", call("GET", "api/v1/children/follow_invitation?token=" + token, follower.token(), null).get("status"));
        // Accepting the same token a second time is rejected, so a token links only once.
        assertEquals("invitation_token_invalid", map(call("GET", "api/v1/children/follow_invitation?token=" + token, follower.token(), null).get("errors")).get("token"));
    }

    @Test
    public void registerThenSignIn() throws IOException {
        String email = "new." + System.nanoTime() + "@example.org";
        Map<String, Object> user = obj("first_name", "Max", "last_name", "Muster", "password", "secret1", "email", email);
        assertNotNull(call("POST", "api/v1/users", null, obj("user", user)).get("created_at"));
        // A second registration with the same e-mail returns a list of messages under errors.email
        // instead of a created user.
        assertEquals(List.of("has already been taken"), map(call("POST", "api/v1/users", null, obj("user", user)).get("errors")).get("email"));
        assertEquals("login_wrong_credentials", call("POST", "api/v1/users/sign_in", null,
                obj("user", obj("auth_by", "password", "email", email, "password", "wrong1"))).get("errors"));
        Map<String, Object> signedIn = signIn(email, "secret1");
        assertEquals("Max", signedIn.get("firstName"));
        assertNotNull(map(signedIn.get("tokenInfo")).get("exp"));
        // The account is signed in but not yet provisioned on the app server.
        assertEquals("user_not_registered_for_this_app", map(call("GET", "api/v1/user", (String) signedIn.get("accessToken"), null).get("errors")).get("user"));
    }

    @Test
    public void refreshAfterExpiry() throws Exception {
        String email = "expiring." + System.nanoTime() + "@example.org";
        call("POST", "api/v1/users", null, obj("user", obj("first_name", "A", "last_name", "B", "password", "secret1", "email", email)));
        // SetTokenLifetime returns the previous value, which is restored right after sign-in so
        // that only this token is short-lived. The 300 ms sleep outlasts the lifetime of 200 set
        // here.
        long lifetime = BackendServer.setTokenLifetime(200);
        Map<String, Object> signedIn = signIn(email, "secret1");
        BackendServer.setTokenLifetime(lifetime);
        Thread.sleep(300);
        Map<String, Object> expired = call("POST", "api/v1/user", (String) signedIn.get("accessToken"), obj("metadata", "", "public_key", ""));
        assertEquals(401, code);
        assertEquals("expired", map(expired.get("errors")).get("access_token"));
        // Refreshing means signing in with auth_by "token" and the refresh token, which still
        // works after the access token has expired.
        Map<String, Object> refreshed = map(call("POST", "api/v1/users/sign_in", null,
                obj("user", obj("auth_by", "token", "token", signedIn.get("refreshToken")))).get("user"));
        Map<String, Object> registered = call("POST", "api/v1/user", (String) refreshed.get("accessToken"), obj("metadata", "", "public_key", ""));
        assertEquals("success", registered.get("status"));
    }

    @Test
    public void invitationLinksTheSecondParent() throws IOException {
        Parent a = parent(), b = parent();
        link(a, b);
        Map<String, Object> seenByB = call("GET", "api/v1/user", (String) b.token(), null);
        // After the invitation, b's first partner is a.
        assertEquals(a.id(), map(((List<?>) seenByB.get("partners")).get(0)).get("id"));
        Map<String, Object> child = map(((List<?>) seenByB.get("children")).get(0));
        assertEquals("Mia", child.get("name"));
        // The child lists both parents among its users.
        assertEquals(2, ((List<?>) child.get("children_users")).size());
    }

    @Test
    public void eventOfOneParentIsListedForTheOther() throws IOException {
        Parent a = parent(), b = parent();
        link(a, b);
        // The notes are a JSON string carrying the author's id, and the check below expects them
        // back byte for byte.
        String notes = "{\"title\":\"Zoo\",\"start\":\"20270101100000\",\"author\":" + a.id() + "}";
        call("POST", "api/v1/events", a.token(), obj("event", obj("title", "Zoo", "start", "2027-01-01T10:00:00.000Z",
                "end", "2027-01-01T11:00:00.000Z", "all_day", false, "notes", notes), "status", 0, "children_ids", List.of()));
        List<?> events = (List<?>) call("GET", "api/v1/events?last_req=0", b.token(), null).get("events");
        assertEquals(1, events.size());
        assertEquals(notes, map(events.get(0)).get("notes"));
        // The event is shared with both linked parents.
        assertEquals(2, ((List<?>) map(events.get(0)).get("events_users")).size());
        // B's news lists "event" among the kinds of update.
        assertTrue(((List<?>) call("GET", "api/v1/user/news?last_req=0", b.token(), null).get("updateinfos")).contains("event"));
    }
}
