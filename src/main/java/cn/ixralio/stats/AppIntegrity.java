/*
 * Gates the app on two checks that share one failure message from reasonText. requireTrusted
 * throws a SecurityException when the application info carries the debuggable flag.
 * readVerifiedAsset hashes a bundled asset's bytes with SHA-256, formats the digest as lowercase
 * hex through LicenseVerifier.hex, and returns the bytes decoded as UTF-8 only when that hex
 * equals the entry pinned for the asset's name.
 */
package cn.ixralio.stats;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.Map;

/** Refuses debuggable builds and bundled assets that differ from the ones this build shipped. */
final class AppIntegrity {
    /** SHA-256 of each asset read through readVerifiedAsset, as shipped. */
    private static final Map<String, String> PINNED = Collections.singletonMap("license-public.json",
            "9272570be3ac2f986d3e94023b5bac2de52b0abea36e647a3fc288112d17a0e4");

    private AppIntegrity() { }

    static boolean trusted(Context context) {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    static void requireTrusted(Context context) {
        if (!trusted(context)) throw new SecurityException(reasonText());
    }

    static String readVerifiedAsset(Context context, String name, int limit) throws Exception {
        try (InputStream input = context.getAssets().open(name); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048]; int n;
            // The size check runs before each write, so the collected bytes never exceed limit;
            // with limit 4096, two full 2048-byte reads fit and any further byte throws.
            while ((n = input.read(buffer)) != -1) { if (out.size() + n > limit) throw new IllegalArgumentException("配置文件过长"); out.write(buffer, 0, n); }
            byte[] bytes = out.toByteArray();
            // A name missing from PINNED gives null here, which never equals the hex string, so an
            // unpinned asset fails the same way as a changed one.
            if (!LicenseVerifier.hex(MessageDigest.getInstance("SHA-256").digest(bytes), false).equals(PINNED.get(name)))
                throw new SecurityException(reasonText());
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    static String reasonText() { return "应用完整性校验失败，请重新安装官方正式版本"; }
}
