/*
 * Tests LicenseCrypto's local verdict and its cloud check. parse gives a JSON object whose reason
 * is "empty" for a blank code and "bad" for a code of the wrong shape or signature. parseJson also
 * posts the code and machine id to the server named by the cashier.cloud system property. A JSON
 * refusal from that server replaces the local answer, while no server or a non-JSON reply leaves
 * the local answer in place. Cloud tests start a loopback HTTP server that records each request
 * body in posted.
 */
package com.pos.cashier;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseCryptoTest {

    /**
     * Captured when the test instance is built, before cloudAnswers changes it, so stopCloud can
     * restore the value the build configured.
     */
    private final String defaultCloud = System.getProperty("cashier.cloud");
    private HttpServer cloud;
    private final List<String> posted = new ArrayList<>();

    /** A loopback cloud of the test's own that gives every /activate the same answer. */
    private void cloudAnswers(String answer) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the
        // property's URL.
        cloud = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        cloud.createContext("/activate", exchange -> {
            posted.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cloud.start();
        // parseJson finds the cloud through this property, so it must be set before the call under
        // test.
        System.setProperty("cashier.cloud", "http://127.0.0.1:" + cloud.getAddress().getPort());
    }

    @After
    public void stopCloud() {
        if (cloud != null) cloud.stop(0);
        System.setProperty("cashier.cloud", defaultCloud);
    }

    /**
     * optString gives "" when the result has no reason key, so a missing reason fails the
     * comparison instead of throwing.
     */
    private static String reason(String code) throws Exception {
        return LicenseCrypto.parse(code, "12345678").optString("reason");
    }

    @Test
    public void missingCodeIsEmpty() throws Exception {
        // Null, empty and whitespace-only codes are all treated as missing.
        assertEquals("empty", reason(null));
        assertEquals("empty", reason(""));
        assertEquals("empty", reason(" \t\r\n "));
    }

    @Test
    public void malformedOrUnsignedCodeIsBad() throws Exception {
        String payload = "dGVybXwxMjM0NTY3OHwyMDk5LTEyLTMxfDE"; // term|12345678|2099-12-31|1
        String zeroSig = "A".repeat(86);                     // 64 zero bytes
        // Wrong prefix: only HSU1 is accepted.
        assertEquals("bad", reason("HSU2." + payload + "." + zeroSig));
        // Only two dot-separated parts: the signature part is absent.
        assertEquals("bad", reason("HSU1." + payload));
        // A fourth part after the signature is rejected, not ignored.
        assertEquals("bad", reason("HSU1." + payload + "." + zeroSig + ".x"));
        // A payload of the wrong shape.
        assertEquals("bad", reason("HSU1.abcde." + zeroSig));
        // A signature that is not base64.
        assertEquals("bad", reason("HSU1." + payload + ".***"));
        // Every part is well formed, but the signature does not verify, so shape alone never
        // passes.
        assertEquals("bad", reason("HSU1." + payload + "." + zeroSig));
    }

    @Test
    public void cloudRevocationWins() throws Exception {
        // The local check would answer "empty" for the blank code, so getting "revoked" proves
        // that the cloud's answer replaced the local one.
        cloudAnswers("{\"ok\":false,\"reason\":\"revoked\"}");
        JSONObject answer = new JSONObject(LicenseCrypto.parseJson(" ", "1234-5678"));
        assertEquals("revoked", answer.getString("reason"));
        // The posted body is JSON. It carries the code untrimmed, whitespace included, and the
        // machine id as given, with the dash kept.
        JSONObject request = new JSONObject(posted.get(0));
        assertEquals(" ", request.getString("code"));
        assertEquals("1234-5678", request.getString("machine"));
    }

    @Test
    public void unreachableOrGarbledCloudLeavesTheLocalAnswer() throws Exception {
        // Before any test server starts, the property holds its default and the local answer comes
        // back.
        assertEquals("empty", new JSONObject(LicenseCrypto.parseJson("", "12345678")).getString("reason"));
        cloudAnswers("<html>revoked</html>");
        assertEquals("empty", new JSONObject(LicenseCrypto.parseJson("", "12345678")).getString("reason"));
        // Exactly one post reached the test server, so the garbled reply was fetched and then
        // ignored; the request was not skipped.
        assertEquals(1, posted.size());
    }
}
