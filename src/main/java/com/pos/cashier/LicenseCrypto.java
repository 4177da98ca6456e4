/*
 * Checks a license code offline against an embedded P-256 public key and, through parseJson, also
 * asks a cloud endpoint, then merges both answers into one JSON string. parse strips whitespace
 * from the code, splits it into prefix, payload and signature, and Base64URL-decodes the last two.
 * It then has verify (with p1363ToDer and unsigned) check the signature before reading the
 * pipe-separated payload fields and checking kind, machine digits and expiry. cloudActivate posts
 * the same code and machine as JSON and returns the parsed reply, or null on any failure. The
 * class holds only static constants and cannot be instantiated.
 */
package com.pos.cashier;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONObject;

/**
 * 安卓端离线验签：把 HSU1.<payload-b64url>.<sig-b64url> 验签解出字段。
 * 公钥写死（硬编码在 APK 里）；签名是 P-256 裸 64 字节 r||s，这里转成
 * DER 再让 JCA 的 SHA256withECDSA 验。
 *
 * 返回 JSON：{ ok, license?, reason? }，license={kind,code,expiresAt,machine,purpose}。
 * kind 取值 term | trial | master。
 */
public final class LicenseCrypto {

    /**
     * Base URL for cloudActivate, used only when the system property cashier.cloud is unset;
     * "/activate" is appended to whichever value applies, so it should carry no trailing slash.
     */
    static final String CLOUD = "http://203.0.113.10:19880";

    // P-256 公钥坐标 x、y（十六进制）。
    private static final String PUB_X = "3b100a03603cc878854610d9d1752d4e449c1ac494614a9d16a140e3c7392779";
    private static final String PUB_Y = "162e09d79c5b82019d4221b0153ba6abf01530743b1edcd77f8fd0a8d4a2b66f";

    private LicenseCrypto() {}

    /**
     * Both checks always run, the local one first, so the call blocks on the network even when the
     * local check passes. Precedence is: a cloud reply with reason "revoked", then a local
     * success, then a cloud success, then the local failure. Any exception thrown along the way
     * collapses to ok=false with reason "bad".
     */
    public static String parseJson(String codeRaw, String machineRaw) {
        try {
            JSONObject local = parse(codeRaw, machineRaw);
            JSONObject cloud = cloudActivate(codeRaw, machineRaw);
            // 线上明确吊销优先于本地结果。
            if (cloud != null && "revoked".equals(cloud.optString("reason"))) return cloud.toString();
            if (local.optBoolean("ok")) return local.toString();
            // Reached only when the local check failed, for example locally "expired" while the
            // cloud reply says ok, in which case the cloud object is returned as is.
            if (cloud != null && cloud.optBoolean("ok")) return cloud.toString();
            return local.toString();
        } catch (Throwable t) {
            return "{\"ok\":false,\"reason\":\"bad\"}";
        }
    }

    // 向云端提交激活请求；连接失败或返回的不是 JSON 对象时返回 null。
    static JSONObject cloudActivate(String codeRaw, String machineRaw) {
        HttpURLConnection conn = null;
        try {
            JSONObject req = new JSONObject();
            // Null inputs are sent as empty strings so the request always carries both keys.
            req.put("code", codeRaw == null ? "" : codeRaw);
            req.put("machine", machineRaw == null ? "" : machineRaw);
            byte[] body = req.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            URL url = new URL(System.getProperty("cashier.cloud", CLOUD) + "/activate");
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(8000);
            conn.setReadTimeout(8000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // The length is taken from the UTF-8 byte array, not the string length, because
            // non-ASCII characters take several bytes each.
            conn.setRequestProperty("Content-Length", String.valueOf(body.length));
            OutputStream os = conn.getOutputStream();
            os.write(body);
            os.close();
            int code = conn.getResponseCode();
            // Bodies of error statuses are read as well, so a JSON reason sent with a 4xx or 5xx
            // status still reaches parseJson. getErrorStream can return null, which yields null
            // here.
            InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (is == null) return null;
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[2048];
            int len;
            while ((len = is.read(buf)) > 0) bos.write(buf, 0, len);
            is.close();
            String text = new String(bos.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
            // Only a body whose first character is '{' is parsed, so leading whitespace or a JSON
            // array gives null; malformed JSON throws and also ends as null.
            if (text.length() == 0 || text.charAt(0) != '{') return null;
            return new JSONObject(text);
        } catch (Throwable t) {
            return null;
        } finally {
            if (conn != null) { try { conn.disconnect(); } catch (Throwable _ignore) {} }
        }
    }

    public static JSONObject parse(String codeRaw, String machineRaw) throws Exception {
        JSONObject r = new JSONObject();
        String code = normalize(codeRaw);
        if (code.length() == 0) { r.put("ok", false); r.put("reason", "empty"); return r; }
        // The prefix match ignores case, but the license's "code" field keeps the normalized text
        // as entered.
        if (!code.regionMatches(true, 0, "HSU1.", 0, 5)) { r.put("ok", false); r.put("reason", "bad"); return r; }

        String[] parts = code.split("\\.");
        if (parts.length != 3) { r.put("ok", false); r.put("reason", "bad"); return r; }

        byte[] payload = b64UrlDec(parts[1]);
        byte[] sig = b64UrlDec(parts[2]);
        // Short-circuiting means verify runs only when the payload has at least 8 bytes and the
        // signature is exactly 64 raw bytes.
        if (payload == null || payload.length < 8 || sig == null || sig.length != 64
                || !verify(payload, sig)) {
            r.put("ok", false); r.put("reason", "bad"); return r;
        }

        String text = new String(payload, java.nio.charset.StandardCharsets.UTF_8);
        // The payload is UTF-8 text with at least four pipe-separated fields: kind, machine,
        // expiry, and at index 4 an optional purpose that defaults to "open".
        String[] f = text.split("\\|");
        if (f.length < 4) { r.put("ok", false); r.put("reason", "bad"); return r; }

        String kind0 = f[0].trim().toLowerCase(Locale.US);
        // Keeps only the first 8 ASCII digits, so separators in the signed machine field do not
        // matter.
        String machine = digits(f[1], 8);
        String expiresAt = f[2].trim();
        String purpose = f.length >= 5 ? f[4].trim().toLowerCase(Locale.US) : "open";
        // 旧格式首字段为 shop/role：按终端授权处理，首字段作为用途；其他用途一律 open。
        String kind;
        if (kind0.equals("shop") || kind0.equals("role")) { kind = "term"; purpose = kind0; }
        else { kind = kind0; }
        if (!(purpose.equals("shop") || purpose.equals("role"))) purpose = "open";
        if (!(kind.equals("term") || kind.equals("trial") || kind.equals("master"))) {
            r.put("ok", false); r.put("reason", "bad"); return r;
        }

        // Master licenses skip the machine-binding and expiry checks entirely.
        if (!kind.equals("master")) {
            String m = digits(machineRaw, 8);
            // Both sides must yield exactly 8 digits. For example, a machine input of
            // "AB-1234-5678" reduces to "12345678" and matches a payload field "12345678".
            if (machine.length() != 8 || m.length() != 8 || !machine.equals(m)) {
                r.put("ok", false); r.put("reason", "bad"); return r;
            }
            // Requiring exactly 10 characters lets YYYY-MM-DD strings compare lexicographically in
            // date order. Only a date strictly before today fails, so a code is still valid on its
            // expiry day.
            if (expiresAt.length() != 10) { r.put("ok", false); r.put("reason", "bad"); return r; }
            String today = localYmd();
            if (expiresAt.compareTo(today) < 0) {
                // An expired result still carries the license details alongside the reason.
                r.put("ok", false); r.put("reason", "expired");
                JSONObject l = new JSONObject();
                l.put("kind", kind); l.put("code", code); l.put("expiresAt", expiresAt);
                l.put("machine", machine); l.put("purpose", purpose);
                r.put("license", l);
                return r;
            }
        }

        JSONObject l = new JSONObject();
        l.put("kind", kind);
        l.put("code", code);
        // Master licenses always report a null expiry and, on the next lines, purpose "open",
        // whatever the payload says.
        l.put("expiresAt", kind.equals("master") || expiresAt.length() == 0 ? JSONObject.NULL : expiresAt);
        l.put("machine", machine);
        l.put("purpose", kind.equals("master") ? "open" : purpose);
        r.put("ok", true);
        r.put("license", l);
        return r;
    }

    /**
     * Rebuilds the public key from the two coordinates on every call. Any failure, such as an
     * invalid point or an unsupported curve, returns false rather than throwing.
     */
    private static boolean verify(byte[] payload, byte[] sigRaw) {
        try {
            AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
            ap.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec spec = ap.getParameterSpec(ECParameterSpec.class);
            BigInteger x = new BigInteger(PUB_X, 16);
            BigInteger y = new BigInteger(PUB_Y, 16);
            ECPoint point = new ECPoint(x, y);
            KeyFactory kf = KeyFactory.getInstance("EC");
            PublicKey key = kf.generatePublic(new ECPublicKeySpec(point, spec));

            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(key);
            verifier.update(payload);
            return verifier.verify(p1363ToDer(sigRaw));
        } catch (Throwable t) {
            return false;
        }
    }

    // P-256 裸 64 字节 r||s -> DER，供 JCA 验签。
    private static byte[] p1363ToDer(byte[] sig) {
        // Builds a DER SEQUENCE of two INTEGERs. Each integer is at most 33 bytes, so the content
        // length is at most 70 and fits short-form single-byte lengths. For example, a 33-byte r
        // and a 30-byte s give len 67 and a 69-byte array.
        if (sig == null || sig.length != 64) return new byte[0];
        byte[] r = unsigned(sig, 0, 32);
        byte[] s = unsigned(sig, 32, 32);
        int len = 2 + r.length + 2 + s.length;
        byte[] der = new byte[2 + len];
        int i = 0;
        der[i++] = 0x30;
        der[i++] = (byte) len;
        der[i++] = 0x02;
        der[i++] = (byte) r.length;
        System.arraycopy(r, 0, der, i, r.length);
        i += r.length;
        der[i++] = 0x02;
        der[i++] = (byte) s.length;
        System.arraycopy(s, 0, der, i, s.length);
        return der;
    }

    /**
     * Drops leading zero bytes but always keeps at least one byte, then prepends 0x00 when the top
     * bit is set so the DER INTEGER stays positive. For example, 00 00 85 … becomes 00 85 ….
     */
    private static byte[] unsigned(byte[] src, int offset, int length) {
        int start = offset;
        int end = offset + length;
        while (start < end - 1 && src[start] == 0) start++;
        boolean pad = (src[start] & 0x80) != 0;
        byte[] out = new byte[(end - start) + (pad ? 1 : 0)];
        System.arraycopy(src, start, out, pad ? 1 : 0, end - start);
        return out;
    }

    /** 去掉所有空白字符。 */
    static String normalize(String s) {
        // Only space, tab, CR and LF are removed from the middle. The final trim removes other
        // control characters only at the ends.
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') continue;
            sb.append(c);
        }
        return sb.toString().trim();
    }

    /**
     * Collects ASCII digits in order and stops at n. A shorter result means too few digits, which
     * callers detect by checking the length.
     */
    private static String digits(String s, int n) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(n);
        for (int i = 0; i < s.length() && sb.length() < n; i++) {
            char c = s.charAt(i);
            if (c >= '0' && c <= '9') sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Uses the device's default time zone. Calendar.MONTH is zero-based, hence the +1.
     */
    private static String localYmd() {
        Calendar c = Calendar.getInstance();
        return String.format(Locale.US, "%04d-%02d-%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    // Base64URL 解码（可不带填充）。
    private static byte[] b64UrlDec(String s) {
        // Restores padding from the length mod 4: 2 adds "==", 3 adds "=", 0 needs none, and 1
        // cannot occur in valid Base64 so it returns null. Decoder errors also return null.
        if (s == null) return null;
        String std = s.replace('-', '+').replace('_', '/');
        int pad = std.length() % 4;
        if (pad == 2) std += "==";
        else if (pad == 3) std += "=";
        else if (pad == 1) return null;
        try {
            return Base64.decode(std, Base64.DEFAULT);
        } catch (Throwable t) {
            return null;
        }
    }
}
