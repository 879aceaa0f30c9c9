/*
 * Keeps one process-wide license state: it loads a stored token and clock record from no-backup
 * storage, checks the token against this device's code with a public key read from a verified
 * asset, and reports whether use is allowed. Construction records any integrity, key or storage
 * failure in fatalReason, and later calls stop on it. status() advances the clock state, persists
 * it, then adopts it, and passes the time reason to TrialAccessPolicy. activate() saves a newly
 * verified token before switching to it, and the require methods throw SecurityException so
 * callers are blocked. Every public instance method is synchronized on the singleton.
 */
package cn.ixralio.stats;

import android.content.Context;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import org.json.JSONObject;

/** Offline license storage, rollback detection, and server-independent authorization. */
public final class OfflineLicense {
    /**
     * Snapshot returned to callers; active comes only from the reason being "active", so plan and
     * expiry can be filled while access is denied.
     */
    public static final class Status {
        public final boolean active; public final String reason; public final String plan; public final long expiresAtMillis;
        private Status(String reason, LicenseVerifier.Claims claims) { this.reason = reason; this.active = "active".equals(reason); this.plan = claims == null ? "" : claims.plan; this.expiresAtMillis = claims == null ? 0L : claims.expiresAtMillis; }
        private Status(TrialAccessPolicy.Decision decision) { this.reason = decision.reason; this.active = decision.active; this.plan = decision.plan; this.expiresAtMillis = decision.expiresAtMillis; }
    }

    private static OfflineLicense instance;
    private final Context context;
    private AtomicFile store;
    private LicenseVerifier verifier;
    /**
     * The device code tokens must match; fallback is a persisted random identity used as the seed
     * when ANDROID_ID is unusable, so the code stays the same across restarts.
     */
    private String device = "";
    private String fallback = "";
    private String token = "";
    private LicenseVerifier.ClockState clock;
    private LicenseVerifier.Claims claims;
    /**
     * Token whose signature produced claims; requireVerifiedClaims compares it with token so
     * claims are only trusted for the exact bytes that were verified.
     */
    private String verifiedToken = "";
    /**
     * Once non-empty, status reports it and every guard throws; nothing in this class clears it.
     */
    private String fatalReason = "";
    /**
     * Passed to ClockState.advance as its last argument: false for the constructor's advance, true
     * for every later one.
     */
    private boolean sameProcess = false;

    public static synchronized OfflineLicense get(Context context) {
        // The application context is stored so the singleton does not keep a shorter-lived context
        // alive.
        if (instance == null) instance = new OfflineLicense(context.getApplicationContext());
        return instance;
    }

    private OfflineLicense(Context appContext) {
        context = appContext.getApplicationContext();
        // Returning here leaves verifier, store and clock null; status and activate check
        // fatalReason before they touch them.
        if (!AppIntegrity.trusted(context)) {
            fatalReason = "integrity_error";
            return;
        }
        try {
            // A package mismatch lands in the generic catch as key_error, and construction still
            // goes on to load storage with verifier null.
            if (!"cn.wisdom.orders.mobile".equals(context.getPackageName())) throw new IllegalArgumentException();
            JSONObject key = new JSONObject(AppIntegrity.readVerifiedAsset(context, "license-public.json", 4096));
            verifier = new LicenseVerifier(key.getString("keyId"), key.getString("publicKeyDerBase64"));
        } catch (SecurityException e) { fatalReason = "integrity_error"; return; }
        catch (Exception e) { fatalReason = "key_error"; }
        try {
            store = new AtomicFile(new File(context.getNoBackupFilesDir(), "qingsong.offline-license.v1.json"));
            long now = System.currentTimeMillis();
            long elapsed = SystemClock.elapsedRealtime();
            long boot = bootCount();
            boolean storeExists = store.getBaseFile().exists() || new File(store.getBaseFile().getPath() + ".bak").exists();
            if (storeExists) {
                JSONObject root = new JSONObject(read(store.openRead(), 16384));
                // Any schema or range failure throws to the outer catch as storage_error before
                // persist runs, so the bad file is not overwritten.
                if (root.getInt("version") != 1) throw new IllegalArgumentException();
                token = root.getString("token");
                fallback = root.getString("fallbackIdentity");
                long max = root.getLong("maxUtcMillis"), saved = root.getLong("elapsedMillis"), bootSaved = root.getLong("bootCount");
                // Accepted ranges: max above zero, elapsed not negative, boot count at least -1
                // (the value bootCount uses for unavailable), token at most 4096 chars, and
                // fallback empty or 32 lowercase hex digits.
                if (max <= 0 || saved < 0 || bootSaved < -1 || token.length() > 4096
                        || (!fallback.isEmpty() && !fallback.matches("[0-9a-f]{32}"))) throw new IllegalArgumentException();
                clock = new LicenseVerifier.ClockState(max, saved, bootSaved, false);
            } else {
                clock = new LicenseVerifier.ClockState(now, elapsed, boot, false);
            }
            String seed = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // ANDROID_ID is rejected when null, blank, or equal to one fixed value; 16 random
            // bytes are then hex-encoded once and reused from the file afterwards.
            if (seed == null || seed.trim().isEmpty() || "9774d56d682e549c".equals(seed)) {
                if (fallback.isEmpty()) { byte[] bytes = new byte[16]; new SecureRandom().nextBytes(bytes); fallback = LicenseVerifier.hex(bytes, false); }
                seed = "fallback:" + fallback;
            }
            device = LicenseVerifier.deviceCode(seed);
            // A stored token that fails verification leaves claims null, and status later reports
            // invalid_license instead of construction failing.
            if (!token.isEmpty() && verifier != null) {
                try {
                    claims = verifier.verify(token, device);
                    verifiedToken = token;
                } catch (IllegalArgumentException ignored) { }
            }
            clock = clock.advance(now, elapsed, boot, false);
            sameProcess = true;
            // Written even on first run so the fallback identity and the starting clock are on
            // disk before any check.
            persist(token, clock);
        } catch (Exception e) { fatalReason = "storage_error"; }
    }

    public synchronized String deviceCode() { return device; }

    public synchronized Status status() {
        if (!AppIntegrity.trusted(context)) return new Status("integrity_error", claims);
        if (!fatalReason.isEmpty()) return new Status(fatalReason, claims);
        try {
            long now = System.currentTimeMillis(), elapsed = SystemClock.elapsedRealtime(), boot = bootCount();
            // The new state is persisted before it is assigned, so after a write failure memory
            // still holds the last saved state and storage_error is set.
            LicenseVerifier.ClockState next = clock.advance(now, elapsed, boot, sameProcess);
            persist(token, next);
            clock = next; sameProcess = true;
            // A non-empty token that never verified gives invalid_license whatever the time is;
            // otherwise the reason comes from the claims, the highest trusted time and the
            // rollback flag.
            String reason = !token.isEmpty() && claims == null ? "invalid_license"
                    : LicenseVerifier.timeReason(claims, clock.maxUtcMillis, clock.rollback);
            return new Status(TrialAccessPolicy.evaluate(reason, claims, clock.maxUtcMillis));
        } catch (Exception e) { fatalReason = "storage_error"; return new Status(fatalReason, claims); }
    }

    public synchronized Status activate(String submitted) {
        AppIntegrity.requireTrusted(context);
        // Calling status first refreshes the clock and rollback flag that the next checks read.
        Status current = status();
        if (!fatalReason.isEmpty()) throw new IllegalStateException(reasonText(current.reason));
        if (clock.rollback) throw new IllegalStateException(reasonText("clock_rollback"));
        if (submitted == null || submitted.length() > 4096) throw new IllegalArgumentException("请粘贴完整激活码");
        String candidate = submitted.trim();
        LicenseVerifier.Claims next = verifier.verify(candidate, device);
        String reason = LicenseVerifier.timeReason(next, clock.maxUtcMillis, false);
        if (!"active".equals(reason)) throw new IllegalArgumentException(reasonText(reason));
        // While a license is active, a token that expires earlier is refused: current expiry 2000
        // and new expiry 1500 is rejected, while an equal expiry passes.
        if (current.active && claims != null && next.expiresAtMillis < claims.expiresAtMillis)
            throw new IllegalArgumentException("新授权到期时间早于当前授权，请核对激活码");
        // The new token is persisted before the in-memory swap; if the write fails, the old token
        // stays in memory and fatalReason blocks further use.
        try { persist(candidate, clock); } catch (Exception e) { fatalReason = "storage_error"; throw new IllegalStateException(reasonText(fatalReason), e); }
        token = candidate; claims = next; verifiedToken = candidate;
        return new Status("active", claims);
    }

    public synchronized void requireActive() { requireAccess(false); }

    public synchronized void requireActiveForWrite() { requireAccess(true); }

    /** Validates the token bytes that produced the current authorization from this protected instance. */
    private void requireAccess(boolean verifySignatureBeforeWrite) {
        AppIntegrity.requireTrusted(context);
        if (!fatalReason.isEmpty()) throw new SecurityException(reasonText(fatalReason));
        if (verifier == null || clock == null) throw new SecurityException(reasonText("invalid_license"));
        // With a token, claims must belong to the verified bytes; with no token, any leftover
        // claims or verifiedToken count as an inconsistent state.
        if (!token.isEmpty()) requireVerifiedClaims(verifySignatureBeforeWrite);
        else if (claims != null || !verifiedToken.isEmpty()) throw new SecurityException(reasonText("invalid_license"));
        // The time and rollback check still runs, and because status persists the clock, every
        // guard call writes the file.
        Status current = status();
        if (!current.active) throw new SecurityException(reasonText(current.reason));
    }

    /** Checks that the stored token is the one verified earlier; re-verifies its signature before a write. */
    private void requireVerifiedClaims(boolean verifySignatureBeforeWrite) {
        // The claims must also be bound to this device's code, not only to the token.
        if (!fatalReason.isEmpty() || verifier == null || clock == null || claims == null || token.isEmpty()
                || !token.equals(verifiedToken) || !device.equals(claims.deviceCode))
            throw new SecurityException(reasonText("invalid_license"));
        if (verifySignatureBeforeWrite) {
            // Before a write the signature is checked again and claims are replaced by the fresh
            // result.
            try { claims = verifier.verify(token, device); }
            catch (IllegalArgumentException e) { throw new SecurityException(reasonText("invalid_license"), e); }
        }
    }

    /**
     * Maps reason codes to user messages; any code not listed gets the generic prompt to enter an
     * activation code.
     */
    public static String reasonText(String reason) {
        if ("active".equals(reason)) return "已激活";
        if ("integrity_error".equals(reason)) return AppIntegrity.reasonText();
        if ("expired".equals(reason) || "trial_expired".equals(reason)) return "联系管理员获取授权码";
        if ("clock_rollback".equals(reason)) return "系统时间早于已校验时间，请核对时间或联系管理员";
        if ("issued_in_future".equals(reason)) return "激活码的签发时间晚于手机时间，请核对系统时间";
        if ("storage_error".equals(reason)) return "授权文件读写异常，请检查手机存储后重新打开";
        if ("key_error".equals(reason)) return "授权公钥配置异常，请联系管理员";
        if ("invalid_license".equals(reason)) return "本机授权校验失败，请重新输入激活码";
        return "请输入本机激活码后使用";
    }

    /**
     * Returns -1 when the setting is missing or reading it throws, and the load check accepts that
     * value.
     */
    private long bootCount() { try { return Settings.Global.getInt(context.getContentResolver(), Settings.Global.BOOT_COUNT, -1); } catch (RuntimeException e) { return -1L; } }

    /**
     * Writes through AtomicFile with an fsync before finishWrite, and calls failWrite on error; it
     * then reads the file back and throws if the text differs from what was written.
     */
    private void persist(String savedToken, LicenseVerifier.ClockState saved) throws Exception {
        JSONObject object = new JSONObject().put("version", 1).put("token", savedToken).put("fallbackIdentity", fallback)
                .put("maxUtcMillis", saved.maxUtcMillis).put("elapsedMillis", saved.elapsedMillis).put("bootCount", saved.bootCount);
        byte[] bytes = object.toString().getBytes(StandardCharsets.UTF_8);
        FileOutputStream out = null;
        try {
            out = store.startWrite(); out.write(bytes); out.getFD().sync(); store.finishWrite(out);
        } catch (Exception e) { if (out != null) store.failWrite(out); throw e; }
        if (!object.toString().equals(read(store.openRead(), 16384))) throw new IllegalStateException("授权保存校验失败");
    }

    private static String read(InputStream input, int limit) throws Exception {
        try (InputStream source = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // Throws before any write would pass the limit: with 16384, eight full 2048-byte
            // chunks are accepted and a ninth throws.
            byte[] buffer = new byte[2048]; int n; while ((n = source.read(buffer)) != -1) { if (out.size() + n > limit) throw new IllegalArgumentException("授权文件过长"); out.write(buffer, 0, n); }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
