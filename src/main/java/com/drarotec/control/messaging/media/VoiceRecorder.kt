/*
 * Records mono AAC audio into an MPEG-4 file under the directory MediaFiles gives for a uid, using
 * one MediaRecorder at a time. start clears any earlier session, then posts tick on the main
 * looper every SAMPLE_MS. Each tick turns maxAmplitude into a 0–100 level, appends it to samples
 * and reports it through onLevel. stop and cancel both go through stopInternal, which ends the
 * ticks and releases the recorder. stop keeps target and samples so envelope can reduce them to
 * BARS bars.
 */
package com.drarotec.control.messaging.media

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import kotlin.math.log10

/**
 * Sprachnachrichten-Aufnahme: `MediaRecorder` → AAC/M4A. Während der Aufnahme wird die
 * Lautstärke periodisch gesampelt (für die Live-Pegelanzeige) und anschließend zu einer 48-Balken-HÜLLE
 * komprimiert.
 */
class VoiceRecorder(private val ctx: Context) {

    private var recorder: MediaRecorder? = null
    private var startedAt: Long = 0
    private var target: File? = null
    private val samples = ArrayList<Int>(256)
    private val handler = Handler(Looper.getMainLooper())
    private var ticking = false

    /** Laufender Pegel (für die Live-Anzeige). */
    var onLevel: ((level: Int, elapsedMs: Long) -> Unit)? = null

    val isRecording: Boolean get() = recorder != null
    /**
     * Is 0 whenever no recording has started, because stopInternal resets startedAt.
     */
    val elapsedMs: Long get() = if (startedAt != 0L) System.currentTimeMillis() - startedAt else 0

    /**
     * Equality and hash use only file, so waveform is ignored; otherwise the IntArray would
     * compare by identity.
     */
    data class Recording(val file: File, val durationMs: Long, val waveform: IntArray) {
        // Gleichheit nur über die Datei
        override fun equals(other: Any?): Boolean =
            this === other || other is Recording && other.file == file

        override fun hashCode(): Int = file.hashCode()
    }

    /**
     * Returns false and leaves isRecording false if any setup call throws; the fixed file name
     * means every recording for a uid reuses one path.
     */
    fun start(uid: String): Boolean {
        // Ends a still-running session first so its recorder and pending ticks cannot mix with the
        // new one.
        stopInternal(discard = true)
        val dir = MediaFiles.mediaDir(ctx, uid)
        val out = File(dir, "sprachnachricht.m4a")
        out.parentFile?.mkdirs()
        val r = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(ctx) else @Suppress("DEPRECATION") MediaRecorder()
        return try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioChannels(1)
            r.setAudioSamplingRate(44_100)
            r.setAudioEncodingBitRate(64_000)
            r.setOutputFile(out.absolutePath)
            r.prepare()
            r.start()
            // State is assigned only after start succeeds, so a failed prepare or start leaves
            // nothing half-set.
            recorder = r
            target = out
            startedAt = System.currentTimeMillis()
            samples.clear()
            ticking = true
            handler.postDelayed(tick, SAMPLE_MS)
            true
        } catch (e: Exception) {
            Log.w("AegisUX", "voice recorder start failed", e)
            runCatching { r.release() }
            recorder = null
            target = null
            false
        }
    }

    /** Beendet & liefert die Aufnahme — oder null, wenn zu kurz oder leer. Die Datei wird dann HART gelöscht. */
    fun stop(): Recording? {
        val file = target
        // Read before stopInternal, which zeroes startedAt and would make elapsedMs 0.
        val dur = elapsedMs
        stopInternal(discard = false)
        // Files under 512 bytes or shorter than MIN_MS (700 ms) go to MediaFiles.shred and yield
        // null.
        if (file == null || !file.isFile || file.length() < 512 || dur < MIN_MS) {
            MediaFiles.shred(file)
            return null
        }
        return Recording(file, dur, envelope())
    }

    /** Bricht ab und zerstört ein evtl. schon begonnenes File. */
    fun cancel() {
        val file = target
        stopInternal(discard = true)
        MediaFiles.shred(file)
    }

    private val tick = object : Runnable {
        override fun run() {
            // A run still queued after recorder was cleared does nothing and does not reschedule.
            val r = recorder ?: return
            val amp = try { r.maxAmplitude } catch (e: Exception) { 0 }
            // Level is dB relative to 32767 plus 50, scaled to percent: 32767 gives 100, 3277 (−20
            // dB) gives 60, and −50 dB or quieter gives 0.
            val level = if (amp <= 0) 0 else (20.0 * log10(amp / 32767.0) + 50.0).let { (it / 50.0 * 100.0).coerceIn(0.0, 100.0) }.toInt()
            samples.add(level)
            onLevel?.invoke(level, elapsedMs)
            if (ticking) handler.postDelayed(this, SAMPLE_MS)
        }
    }

    private fun stopInternal(discard: Boolean) {
        ticking = false
        handler.removeCallbacks(tick)
        val r = recorder
        if (r != null) {
            runCatching { r.stop() }
            runCatching { r.reset() }
            runCatching { r.release() }
        }
        recorder = null
        startedAt = 0
        // With discard false, target and samples survive so stop can still build the envelope.
        if (discard) { target = null; samples.clear() }
    }

    /** Komprimiert die Pegel-Samples auf [BARS] Balken (Maximum pro Bucket). */
    private fun envelope(): IntArray {
        // Stopping before the first tick leaves no samples and gives 48 zero bars.
        if (samples.isEmpty()) return IntArray(BARS)
        val buckets = IntArray(BARS)
        for (i in 0 until BARS) {
            val from = (samples.size * i) / BARS
            // Each bucket holds at least one sample, so with 10 samples bars 0–4 all repeat sample
            // 0 and bar 5 shows sample 1.
            val to = (samples.size * (i + 1) / BARS).coerceAtLeast(from + 1).coerceAtMost(samples.size)
            var m = 0
            for (j in from until to) m = maxOf(m, samples[j])
            buckets[i] = m
        }
        return buckets
    }

    companion object {
        const val BARS = 48
        const val SAMPLE_MS = 90L
        const val MIN_MS = 700L
        const val MAX_MS = 5 * 60_000L
    }
}
