/*
 * Turns photo bytes, camera captures and picked images into bounded JPEG attachments and
 * thumbnails. It also holds small rules for review status, privacy mode records and per-account
 * app graphs. The image paths share one pattern: read the bounds first, then pick a power-of-two
 * sample that keeps the decoded longest side at or above the target, decode, scale with
 * scaledToFit and encode with jpeg. fromUri and fromCamera both end in draft, which fits the
 * photo, builds its thumbnail and recycles every intermediate bitmap. The privacy helpers read
 * state through effective, so a request older than a day counts as lapsed everywhere.
 */
package app.spirit.messenger.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.ImageDecoder
import android.graphics.Matrix
import android.media.ExifInterface

import androidx.compose.runtime.Latch
import androidx.core.graphics.scale

import app.relay.storage.ChatLockKeys
import app.relay.storage.LocalKeyManager
import app.relay.storage.PinGuard
import app.relay.storage.PrivacyModeRecord
import app.relay.storage.PrivacyState
import app.relay.storage.SpiritRecordException
import app.spirit.identity.OrderView
import app.spirit.identity.ReviewRecord
import app.spirit.messenger.ui.SpiritModeRoutesReplacement as BackupReplacement

import java.io.ByteArrayOutputStream
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import java.util.concurrent.CancellationException

import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException

import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

object PhotoPrep {
    /**
     * A review record, when present, decides the status alone. With no record, CanRequest needs a
     * view, the cutoff reached, permission to act, and either a COMPLETED order or a dispute
     * decided RELEASE. Any missing condition gives None.
     */
    @JvmStatic
    fun of(
        record: ReviewRecord?,
        view: OrderView?,
        atCutoff: Boolean,
        canActOnOrder: Boolean
    ): ReviewStatus = when (record) {
        is ReviewRecord.Requested -> ReviewStatus.Requested
        is ReviewRecord.Ready -> ReviewStatus.Ready
        ReviewRecord.Posted.INSTANCE -> ReviewStatus.Posted
        else -> if (view == null || !atCutoff || !canActOnOrder ||
            (view.state != "COMPLETED" && view.dispute?.decision != "RELEASE")
        ) {
            ReviewStatus.None
        } else {
            ReviewStatus.CanRequest
        }
    }

    /**
     * Yields a JPEG at most 256 px on its longest side and at most 32,768 bytes. It yields null
     * when the bytes don't decode, no quality fits, or anything throws, since runCatching turns
     * any exception into null.
     */
    @JvmStatic
    fun make(original: ByteArray): ByteArray? =
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(original, 0, original.size, bounds)
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null
            var sample = 1
            // The sample doubles while halving again still leaves the longest side at least 256.
            // For 3000 px it stops at 8, because 3000 / 16 = 187 is below 256, so the decode is
            // about 375 px.
            while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= 256) sample *= 2
            val bitmap = BitmapFactory.decodeByteArray(
                original, 0, original.size, BitmapFactory.Options().apply { inSampleSize = sample }
            ) ?: return null
            // Continuing the example, 256 / 375 ≈ 0.683 brings the longest side to exactly 256;
            // images already at or below 256 are kept as decoded.
            val scale = 256f / maxOf(bitmap.width, bitmap.height)
            val thumbnail = if (scale < 1f) {
                bitmap.scale(
                    (bitmap.width * scale).roundToInt().coerceAtLeast(1),
                    (bitmap.height * scale).roundToInt().coerceAtLeast(1), true
                )
            } else {
                bitmap
            }
            try {
                // Falling qualities are tried in turn, and the first encoding within 32,768 bytes
                // wins; if none fits the result is null.
                listOf(75, 60, 45, 30).firstNotNullOfOrNull { quality ->
                    ByteArrayOutputStream().also {
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, quality, it)
                    }.toByteArray()
                        .takeIf { it.size <= 32_768 }
                }
            } finally {
                // thumbnail is the same object as bitmap when no scaling happened, so the check
                // keeps it from being recycled twice.
                if (thumbnail != bitmap) thumbnail.recycle()
                bitmap.recycle()
            }
        }.getOrNull()

    // 25 MiB
    private const val MAX_PHOTO_BYTES = 26_214_400L

    @Throws(
        SpiritRecordException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class
    )
    /**
     * Stages the replacement recovery, uploads, and only after a successful upload calls onDone
     * and commits the pending recovery. A failed or cancelled upload discards the pending
     * recovery, so nothing staged survives it. Cancellation is rethrown unchanged, while any other
     * failure becomes a fixed user-facing message.
     */
    suspend fun run(
        replacement: BackupReplacement?,
        seed: ByteArray,
        wrapKey: () -> ByteArray,
        upload: suspend () -> Unit,
        onDone: () -> Unit
    ) {
        if (replacement != null) {
            // The wrap key bytes are zeroed whether staging succeeds or throws.
            val wrap = wrapKey()
            try {
                replacement.stage(seed, wrap)
            } finally {
                wrap.fill(0)
            }
        }
        try {
            upload()
        } catch (error: CancellationException) {
            if (replacement != null) {
                // Cancellation also discards the staged recovery before propagating, keeping
                // coroutine cancellation intact.
                replacement.keys.keyring().discardPendingRecovery()
            }
            throw error
        } catch (error: Exception) {
            if (replacement != null) {
                replacement.keys.keyring().discardPendingRecovery()
            }
            throw IllegalStateException(
                "Couldn't save the new backup. Check your connection and try again. Nothing was changed."
            )
        }
        // onDone runs before the commit, so it runs even when the commit later fails.
        onDone()
        if (replacement != null) {
            // The backup is already saved; a failed commit is left for the next run.
            runCatching { replacement.keys.keyring().commitPendingRecovery() }
        }
    }

    /**
     * Decodes with no side limit, though still sampled towards MAX_PHOTO_SIZE, then fits to
     * FULL_MAX_PX and re-encodes at quality 82. Bytes that don't decode give null.
     */
    @JvmStatic
    fun refit(original: ByteArray): ByteArray? {
        val decoded = boundedDecode(Int.MAX_VALUE, original) ?: return null
        val fitted = decoded.scaledToFit(FULL_MAX_PX)
        return try {
            fitted.jpeg(82)
        } finally {
            if (fitted != decoded) fitted.recycle()
            decoded.recycle()
        }
    }

    /**
     * Longest side used by refit.
     */
    private const val FULL_MAX_PX = 1024

    // Longest side of a sent photo.
    internal const val MAX_PHOTO_SIZE = 2048

    // Photos with more pixels than this are refused before decoding.
    internal const val MAX_DECODE_PIXELS = 100_000_000L

    /**
     * On API 28 and later, ImageDecoder does the decode and applies the orientation, with
     * PhotoHeaderListener refusing huge images and setting the target size. On older versions the
     * bounds read here drive the checks, the sampling and an explicit EXIF transform.
     */
    @JvmStatic
    fun fromUri(
        context: android.content.Context,
        uri: android.net.Uri
    ): AttachmentDraft? {
        val resolver = context.contentResolver
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // If the stream can't be opened the bounds stay at zero, and the older path reports the
        // format as unsupported.
        resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, options)
        }
        val bitmap = if (android.os.Build.VERSION.SDK_INT >= 28) {
            val source = android.graphics.ImageDecoder.createSource(resolver, uri)
            android.graphics.ImageDecoder.decodeBitmap(source, PhotoHeaderListener())
        } else {
            if (options.outWidth <= 0 || options.outHeight <= 0) {
                throw IllegalStateException("This photo's format isn't supported on this phone.")
            }
            // The Long multiply avoids Int overflow: 20,000 × 20,000 = 400,000,000, which exceeds
            // the 100,000,000 limit.
            if (options.outWidth.toLong() * options.outHeight.toLong() > MAX_DECODE_PIXELS) {
                throw IllegalStateException("That photo is too large.")
            }
            var sample = 1
            val largest = max(options.outWidth, options.outHeight)
            // For a 5000 px side the sample stops at 2, because 5000 / 4 = 1250 is below 2048.
            // That decodes 2500 px, which draft then fits to 2048.
            while (largest / (sample * 2) >= MAX_PHOTO_SIZE) sample *= 2
            val decoded = resolver.openInputStream(uri)?.use {
                BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply {
                    inSampleSize = sample
                })
            } ?: throw IllegalStateException("Couldn't open that photo.")
            // EXIF is read from a third stream, and unreadable or missing data counts as normal
            // orientation.
            val orientation = resolver.openInputStream(uri)?.use {
                runCatching {
                    ExifInterface(it).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL
                    )
                }.getOrDefault(ExifInterface.ORIENTATION_NORMAL)
            } ?: ExifInterface.ORIENTATION_NORMAL
            // For normal or unknown orientations, the else branch returns from fromUri itself,
            // since apply is inline, and drafts the unrotated bitmap.
            val matrix = android.graphics.Matrix().apply {
                when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_90 -> setRotate(90f)
                    ExifInterface.ORIENTATION_ROTATE_180 -> setRotate(180f)
                    ExifInterface.ORIENTATION_ROTATE_270 -> setRotate(270f)
                    ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> setScale(-1f, 1f)
                    ExifInterface.ORIENTATION_FLIP_VERTICAL -> setScale(1f, -1f)
                    // Transpose is a 90° rotation followed by a horizontal mirror; transverse uses
                    // −90° with the same mirror.
                    ExifInterface.ORIENTATION_TRANSPOSE -> {
                        setRotate(90f); postScale(-1f, 1f)
                    }
                    ExifInterface.ORIENTATION_TRANSVERSE -> {
                        setRotate(-90f); postScale(-1f, 1f)
                    }
                    else -> return draft(decoded)
                }
            }
            // createBitmap may hand back its source, so the identity check keeps the result from
            // being recycled.
            val turned = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            if (turned != decoded) decoded.recycle()
            turned
        }
        return draft(bitmap)
    }

    /** Decodes [bytes] only if both sides are within [maxSide], sampled down towards [MAX_PHOTO_SIZE]. */
    @JvmStatic
    fun boundedDecode(maxSide: Int, bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        // Undecodable headers or either side over maxSide give null. refit passes Int.MAX_VALUE,
        // so for it only the first check applies.
        if (width <= 0 || height <= 0 || width > maxSide || height > maxSide) return null
        var sample = 1
        // The sampling rule matches the other decoders: the decode stays at or above
        // MAX_PHOTO_SIZE on its longest side, and draft or refit scale it down afterwards.
        while (max(width, height) / (sample * 2) >= MAX_PHOTO_SIZE) sample *= 2
        return BitmapFactory.decodeByteArray(
            bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample }
        )
    }

    /** Whether a request to turn privacy mode on ([enable]) or off may be sent now. */
    @JvmStatic
    fun canRequest(record: PrivacyModeRecord, enable: Boolean, now: Long, policy: PhotoPrep): Boolean {
        // The check runs on the effective record, so a lapsed request counts as settled. Enabling
        // needs OFF and disabling needs ACTIVE, so any pending request blocks both.
        val current = effective(record, now, policy)
        if (current.state != (if (enable) PrivacyState.OFF else PrivacyState.ACTIVE)) return false
        // A decline at time t allows a new request from exactly t + 3,600,000 ms.
        val declinedAt = current.declinedAt
        // After a decline, wait an hour before asking again.
        return declinedAt == null || now - declinedAt >= 3_600_000L
    }

    /**
     * Fits to MAX_PHOTO_SIZE, encodes at quality 82 and builds the thumbnail from the fitted
     * bitmap, then recycles both. The caller's bitmap must not be used after this call.
     */
    @JvmStatic
    fun draft(bitmap: Bitmap): AttachmentDraft {
        val fitted = bitmap.scaledToFit(MAX_PHOTO_SIZE)
        val bytes = fitted.jpeg(82)
        val preview = thumbnail(fitted)
        val width = fitted.width
        val height = fitted.height
        if (fitted != bitmap) bitmap.recycle()
        fitted.recycle()
        // The size is checked after recycling, so a rejected photo has still freed its bitmaps.
        if (bytes.size > MAX_PHOTO_BYTES) throw IllegalStateException("That photo is too large.")
        // read returns the same encoded array on every call.
        return AttachmentDraft(
            AttachmentType.Photo, "image/jpeg", null, bytes.size.toLong(), width, height,
            0L, preview, { bytes }
        )
    }

    /** An unanswered request lapses after a day: an enable request falls back to off, a disable request to active. */
    @JvmStatic
    fun effective(record: PrivacyModeRecord, now: Long, policy: PhotoPrep): PrivacyModeRecord {
        // Lapse is inclusive: a request made 86,400,000 ms before now already lapses. The copy
        // keeps every other field, requestId included.
        if (open(record) && now - record.requestedAt >= 86_400_000L) {
            return if (record.state == PrivacyState.REQUESTED) {
                record.copy(state = PrivacyState.OFF)
            } else {
                record.copy(state = PrivacyState.ACTIVE)
            }
        }
        return record
    }

    /**
     * Rotation comes from the caller rather than EXIF. captured is zeroed only after a successful
     * decode; when decoding fails the array is left intact and the call throws.
     */
    @JvmStatic
    fun fromCamera(rotation: Int, captured: ByteArray): AttachmentDraft {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(captured, 0, captured.size, bounds)
        var sample = 1
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_PHOTO_SIZE) sample *= 2
        val decoded = BitmapFactory.decodeByteArray(
            captured, 0, captured.size, BitmapFactory.Options().apply { inSampleSize = sample }
        ) ?: throw IllegalStateException("Couldn't take that photo.")
        // The raw capture is not kept once decoded.
        captured.fill(0)
        var bitmap = decoded
        // Angles such as −90 or 450 still rotate; only multiples of 360 skip the copy.
        if (rotation % 360 != 0) {
            val matrix = Matrix().apply { setRotate(rotation.toFloat()) }
            val turned = Bitmap.createBitmap(decoded, 0, 0, decoded.width, decoded.height, matrix, true)
            if (turned != decoded) decoded.recycle()
            bitmap = turned
        }
        return draft(bitmap)
    }

    @JvmStatic
    fun isActive(record: PrivacyModeRecord?, now: Long, policy: PhotoPrep): Boolean {
        if (record == null) return false
        val state = effective(record, now, policy).state
        return state == PrivacyState.ACTIVE || state == PrivacyState.DISABLE_REQUESTED
    }

    /**
     * Encodes the whole bitmap with no size limit; callers check sizes themselves.
     */
    @JvmStatic
    fun Bitmap.jpeg(quality: Int): ByteArray =
        ByteArrayOutputStream().also { compress(Bitmap.CompressFormat.JPEG, quality, it) }.toByteArray()

    /**
     * While this device's own request to turn the mode on is pending, only that request's id is
     * live; otherwise the current period id is. A null id gives an empty set.
     */
    @JvmStatic
    fun livePeriods(record: PrivacyModeRecord?): Set<String> {
        if (record == null) return emptySet()
        if (record.state == PrivacyState.REQUESTED && record.requestMine && record.requestOn) {
            return setOfNotNull(record.requestId)
        }
        return setOfNotNull(record.periodId)
    }

    /**
     * Returns the receiver itself when it already fits, which is why callers compare identities
     * before recycling. For example, 4000×3000 with maxSide 2048 gives a factor of 0.512 and a
     * 2048×1536 result.
     */
    @JvmStatic
    fun Bitmap.scaledToFit(maxSide: Int): Bitmap {
        val factor = maxSide.toFloat() / max(width, height)
        if (factor >= 1f) return this
        return this.scale(
            (width * factor).roundToInt().coerceAtLeast(1),
            (height * factor).roundToInt().coerceAtLeast(1), true
        )
    }

    /**
     * Clears any pending request and stamps updatedAt. periodId survives only for ACTIVE, where a
     * given id wins over the existing one; every other state drops it.
     */
    @JvmStatic
    fun settled(record: PrivacyModeRecord, state: PrivacyState, now: Long, periodId: String?): PrivacyModeRecord =
        record.copy(
            state = state,
            requestId = null,
            requestMine = false,
            requestedAt = 0L,
            updatedAt = now,
            periodId = if (state != PrivacyState.ACTIVE) null else periodId ?: record.periodId
        )

    /** Center-crops to a square and encodes it at 256 x 256. */
    @JvmStatic
    fun squareFrom(maxSide: Int, bytes: ByteArray): ByteArray? {
        val decoded = boundedDecode(maxSide, bytes) ?: return null
        val side = min(decoded.width, decoded.height)
        // The crop offsets split the excess evenly: a 300×200 image yields a 200 square starting
        // at x = 50.
        val square = Bitmap.createBitmap(
            decoded, (decoded.width - side) / 2, (decoded.height - side) / 2, side, side
        )
        // A 256 px crop is encoded as it is; any other size, smaller ones too, is scaled to
        // exactly 256.
        val sized = if (side == 256) square else square.scale(256, 256, true)
        return try {
            sized.jpeg(85)
        } finally {
            // Identity checks make sure each distinct bitmap is recycled exactly once.
            if (sized !== square) sized.recycle()
            if (square !== decoded) square.recycle()
            decoded.recycle()
        }
    }

    /**
     * Aims for a 160 px JPEG whose Base64 form fits in 16,000 characters, stepping the quality
     * down. If quality 20 still doesn't fit, it falls back to 80 px at quality 20 without a
     * further size check.
     */
    @JvmStatic
    internal fun thumbnail(bitmap: Bitmap): ByteArray {
        val small = bitmap.scaledToFit(160)
        try {
            // For example, 11,999 bytes give 4000 × 4 = 16,000 and pass, while 12,001 bytes give
            // 16,004 and fail.
            for (quality in listOf(50, 35, 20)) {
                val bytes = small.jpeg(quality)
                // (size + 2) / 3 * 4 is the Base64 length of the bytes.
                if ((bytes.size + 2) / 3 * 4 <= 16000) return bytes
            }
            return small.scaledToFit(80).jpeg(20)
        } finally {
            if (small != bitmap) small.recycle()
        }
    }

    /**
     * A record is open while a request, whether to enable or to disable, awaits an answer.
     */
    @JvmStatic
    fun open(record: PrivacyModeRecord): Boolean =
        record.state == PrivacyState.REQUESTED || record.state == PrivacyState.DISABLE_REQUESTED
}
