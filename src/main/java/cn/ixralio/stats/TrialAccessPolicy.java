/*
 * Turns a license time reason into an access decision: access is granted only for an "active"
 * reason that comes with claims, "active" without claims becomes invalid_license, and every other
 * reason passes through with the claims' plan and expiry.
 */
package cn.ixralio.stats;

/** Maps a license time reason to an access decision. */
public final class TrialAccessPolicy {
    public static final boolean REQUIRE_ACTIVATION = true;

    private TrialAccessPolicy() { }

    public static final class Decision {
        public final boolean active; public final String reason; public final String plan; public final long expiresAtMillis;
        private Decision(String reason, String plan, long expiresAtMillis) { this.reason = reason; this.active = "active".equals(reason); this.plan = plan; this.expiresAtMillis = expiresAtMillis; }
    }

    public static Decision evaluate(String baseReason, LicenseVerifier.Claims claims, long protectedUtcMillis) {
        String plan = claims == null ? "" : claims.plan;
        long expires = claims == null ? 0L : claims.expiresAtMillis;
        if ("active".equals(baseReason) && claims != null) return new Decision("active", plan, expires);
        return new Decision("active".equals(baseReason) ? "invalid_license" : baseReason, plan, expires);
    }
}
