/*
 * Tests OfflineLicense and LicenseVerifier with no valid code available. A fresh install must
 * report inactive with the activation prompt and a 16-digit uppercase hex device code. activate
 * must reject codes with one message per failure stage. timeReason maps rollback and the
 * issue/expiry bounds to reason keys. ClockState.advance must keep a high-water mark of wall-clock
 * time.
 */
package cn.ixralio.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineLicenseTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newInstallAsksForTheActivationCode() {
        OfflineLicense license = OfflineLicense.get(context);
        OfflineLicense.Status status = license.status();
        assertFalse(status.active);
        assertEquals("请输入本机激活码后使用", OfflineLicense.reasonText(status.reason));
        assertTrue(license.deviceCode().matches("[0-9A-F]{16}"));
    }

    @Test
    public void activateRefusesEmptyMalformedAndForgedCodes() {
        OfflineLicense license = OfflineLicense.get(context);
        // Claims JSON for this very device, base64url-encoded without padding, so only the
        // signature can make the last code fail.
        String payload = Base64.getUrlEncoder().withoutPadding().encodeToString(("{\"keyId\":\"orders-offline-1\",\"deviceCode\":\""
                + license.deviceCode() + "\",\"plan\":\"年度\",\"issuedAtMillis\":1,\"expiresAtMillis\":4102444800000}").getBytes(StandardCharsets.UTF_8));
        // A 72-byte all-zero signature: it decodes as base64url yet cannot verify.
        String signature = Base64.getUrlEncoder().withoutPadding().encodeToString(new byte[72]);
        // Order of stages: blank input, no dot, an undecodable signature part, then a decodable
        // but forged one.
        assertRefused(license, "  ", "请输入激活码");
        assertRefused(license, "not-a-code", "激活码格式错误");
        assertRefused(license, payload + ".%%%", "激活码格式错误");
        assertRefused(license, payload + "." + signature, "激活码签名无效");
        // None of the refused codes may leave the licence active.
        assertFalse(license.status().active);
    }

    /**
     * Fails with the code as its message if activate returns normally; otherwise the exception
     * text must match exactly.
     */
    private static void assertRefused(OfflineLicense license, String code, String message) {
        try {
            license.activate(code);
            fail(code);
        } catch (IllegalArgumentException expected) {
            assertEquals(message, expected.getMessage());
        }
    }

    @Test
    public void timeReasonCoversEachState() {
        // Claims issued at 1000 and expiring at 2000.
        LicenseVerifier.Claims claims = new LicenseVerifier.Claims("年度", "AB", 1000, 2000);
        // The rollback flag wins even at 1500, inside the valid window.
        assertEquals("clock_rollback", LicenseVerifier.timeReason(claims, 1500, true));
        // Null claims yield the reason whose text is the activation prompt.
        assertEquals("请输入本机激活码后使用", OfflineLicense.reasonText(LicenseVerifier.timeReason(null, 1500, false)));
        // The window is half-open: 999 is before issue, 1999 is active and 2000 already expired.
        assertEquals("issued_in_future", LicenseVerifier.timeReason(claims, 999, false));
        assertEquals("active", LicenseVerifier.timeReason(claims, 1999, false));
        assertEquals("expired", LicenseVerifier.timeReason(claims, 2000, false));
    }

    @Test
    public void clockStateNeverGoesBack() {
        // Saved high-water mark 10,000,000 at uptime 5,000 in boot 3, no rollback.
        LicenseVerifier.ClockState saved = new LicenseVerifier.ClockState(10_000_000, 5_000, 3, false);
        // The wall clock stood still for a minute of uptime within one boot.
        LicenseVerifier.ClockState moved = saved.advance(10_000_000, 65_000, 3, false);
        // Uptime gained (65,000 − 5,000 = 60,000) is added: 10,000,000 + 60,000 = 10,060,000,
        // ahead of the unmoved wall clock.
        assertEquals(10_060_000, moved.maxUtcMillis);
        assertFalse(moved.rollback);
        // Set back an hour within the same boot.
        LicenseVerifier.ClockState back = saved.advance(10_000_000 - 3_600_000, 65_000, 3, false);
        // A wall time of 6,400,000 is far behind the expected 10,060,000, so rollback is set and
        // the mark stays.
        assertTrue(back.rollback);
        assertEquals(10_060_000, back.maxUtcMillis);
        // After a reboot uptime restarts and is not added; a minute behind is within the tolerance.
        LicenseVerifier.ClockState rebooted = saved.advance(10_000_000 - 60_000, 1_000, 4, false);
        // Boot 4 differs, so no uptime is added; the mark stays 10,000,000 and a wall time of
        // 9,940,000 is not flagged.
        assertEquals(10_000_000, rebooted.maxUtcMillis);
        assertFalse(rebooted.rollback);
    }
}
