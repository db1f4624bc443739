/*
 * Holds one update manifest as public final fields that the constructor assigns unchanged, with no
 * checks made here. The static patterns and feature list sit alongside for code that validates a
 * manifest, and the verdict classes wrap an instance of it.
 */
package app.spirit.identity;

import java.time.Instant;
import java.util.List;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.text.Regex;

/**
 * The fields of an update manifest.
 */
public final class UpdateManifest {
    /**
     * Five feature names in a fixed order; listOf gives a read-only list.
     */
    public static final List FEATURES = CollectionsKt.listOf(new String[]{"wallet", "market", "avatar", "gallery", "calls"});
    // 64 lowercase hex characters
    public static final Regex HEX64 = new Regex("^[0-9a-f]{64}$");
    // a plain .apk file name, no path
    public static final Regex FILE = new Regex("^[A-Za-z0-9._-]{1,80}\\.apk$");
    // a dotted, lowercase package name
    public static final Regex APP_ID = new Regex("^[a-z][a-z0-9_]*(\\.[a-z][a-z0-9_]*)+$");
    public final String channel;
    public final String applicationId;
    public final long sequence;
    public final Instant issued;
    public final Instant expires;
    public final long versionCode;
    public final String versionName;
    public final int minSdk;
    public final long size;
    public final String sha256;
    public final String signerSha256;
    public final String file;
    public final String notes;
    public final long minVersionCode;
    public final Set features;

    /**
     * Each argument is stored as given, and the features Set is kept by reference.
     */
    public UpdateManifest(String channel, String applicationId, long sequence, Instant issued, Instant expires, long versionCode, String versionName, int minSdk, long size, String sha256, String signerSha256, String file, String notes, long minVersionCode, Set features) {
        this.channel = channel;
        this.applicationId = applicationId;
        this.sequence = sequence;
        this.issued = issued;
        this.expires = expires;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.minSdk = minSdk;
        this.size = size;
        this.sha256 = sha256;
        this.signerSha256 = signerSha256;
        this.file = file;
        this.notes = notes;
        this.minVersionCode = minVersionCode;
        this.features = features;
    }

    @Override
    public final String toString() {
        // Prints only channel, sequence and version code, for example "UpdateManifest(beta, seq 7,
        // code 120)"; hashes, file and notes are left out.
        return "UpdateManifest(" + this.channel + ", seq " + this.sequence + ", code " + this.versionCode + ")";
    }
}
