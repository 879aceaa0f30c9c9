package cn.ixralio.stats;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Locale;

import org.json.JSONObject;

/** Checks offline activation codes signed with the EC P-256 key, and keeps the protected clock. */
public final class LicenseVerifier {
    /** How far the wall clock may fall behind the protected time before it counts as set back. */
    private static final long ROLLBACK_TOLERANCE_MILLIS = 5 * 60_000L;

    public static final class Claims {
        public final String plan; public final String deviceCode; public final long issuedAtMillis; public final long expiresAtMillis;
        Claims(String plan, String deviceCode, long issuedAtMillis, long expiresAtMillis) { this.plan = plan; this.deviceCode = deviceCode; this.issuedAtMillis = issuedAtMillis; this.expiresAtMillis = expiresAtMillis; }
    }

    /** The protected time, with the elapsed realtime and boot count it was taken at. */
    public static final class ClockState {
        public final long maxUtcMillis; public final long elapsedMillis; public final long bootCount; public final boolean rollback;
        public ClockState(long maxUtcMillis, long elapsedMillis, long bootCount, boolean rollback) { this.maxUtcMillis = maxUtcMillis; this.elapsedMillis = elapsedMillis; this.bootCount = bootCount; this.rollback = rollback; }

        /**
         * Elapsed realtime only counts within one process or one known boot, where it cannot have
         * been reset; after a reboot the protected time just never goes back.
         */
        public ClockState advance(long now, long elapsed, long boot, boolean sameProcess) {
            long protectedTime = maxUtcMillis;
            if (sameProcess || (boot == bootCount && boot != -1 && elapsed >= elapsedMillis))
                protectedTime += Math.max(0L, elapsed - elapsedMillis);
            return new ClockState(Math.max(protectedTime, now), elapsed, boot, now < protectedTime - ROLLBACK_TOLERANCE_MILLIS);
        }
    }

    private final String keyId;
    private final PublicKey key;

    public LicenseVerifier(String keyId, String publicKeyDerBase64) throws Exception {
        this.keyId = keyId;
        key = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKeyDerBase64)));
    }

    /** A code is base64url(payload JSON) "." base64url(signature over the payload part as written). */
    public Claims verify(String token, String deviceCode) {
        if (token == null || token.trim().isEmpty()) throw new IllegalArgumentException("请输入激活码");
        String[] parts = token.trim().split("\\.", -1);
        if (parts.length != 2 || parts[0].isEmpty() || parts[1].isEmpty()) throw new IllegalArgumentException("激活码格式错误");
        byte[] body, sig;
        try { body = Base64.getUrlDecoder().decode(parts[0]); sig = Base64.getUrlDecoder().decode(parts[1]); }
        catch (IllegalArgumentException e) { throw new IllegalArgumentException("激活码格式错误"); }
        boolean signed;
        try {
            Signature signature = Signature.getInstance("SHA256withECDSA");
            signature.initVerify(key);
            signature.update(parts[0].getBytes(StandardCharsets.US_ASCII));
            signed = signature.verify(sig);
        } catch (Exception e) { signed = false; }
        if (!signed) throw new IllegalArgumentException("激活码签名无效");
        JSONObject payload;
        try { payload = new JSONObject(new String(body, StandardCharsets.UTF_8)); }
        catch (Exception e) { throw new IllegalArgumentException("激活码格式错误"); }
        if (!keyId.equals(payload.optString("keyId"))) throw new IllegalArgumentException("激活码密钥不匹配");
        if (!deviceCode.equals(payload.optString("deviceCode"))) throw new IllegalArgumentException("激活码不属于本机");
        Claims claims = new Claims(payload.optString("plan").trim(), payload.optString("deviceCode"),
                payload.optLong("issuedAtMillis"), payload.optLong("expiresAtMillis"));
        if (claims.plan.isEmpty()) throw new IllegalArgumentException("激活码缺少授权方案");
        if (claims.expiresAtMillis <= claims.issuedAtMillis) throw new IllegalArgumentException("激活码有效期无效");
        return claims;
    }

    public static String timeReason(Claims claims, long protectedUtcMillis, boolean rollback) {
        if (rollback) return "clock_rollback";
        if (claims == null) return "not_activated";
        if (protectedUtcMillis < claims.issuedAtMillis) return "issued_in_future";
        if (protectedUtcMillis >= claims.expiresAtMillis) return "expired";
        return "active";
    }

    /** The first eight bytes of SHA-256, so the code stays short enough to read out. */
    public static String deviceCode(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return hex(Arrays.copyOf(digest, 8), true);
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    public static String hex(byte[] bytes, boolean upperCase) {
        StringBuilder out = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) out.append(Character.forDigit((b >> 4) & 15, 16)).append(Character.forDigit(b & 15, 16));
        return upperCase ? out.toString().toUpperCase(Locale.ROOT) : out.toString();
    }
}
