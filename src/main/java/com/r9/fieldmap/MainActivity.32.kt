package com.r9.fieldmap

import android.content.res.ColorStateList
import android.media.MediaRecorder
import android.os.Build
import android.util.Base64
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import org.osmdroid.events.MapEventsReceiver

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding

    // ปุ่ม SOS ในหน้าแชต
    private var chatSosBtn: MaterialButton? = null

    // ---------- push-to-talk (อัดไฟล์ แนบ base64 ส่งขึ้นหลังบ้าน) ----------
    private var pttRec: android.media.MediaRecorder? = null
    private var pttFile: File? = null
    private var pttT0 = 0L
    private var pttPlayer: android.media.MediaPlayer? = null
    private var pttPlaying = false
    private val pttSeen = HashSet<String>()      // เสียงที่อ่านเล่นไปแล้ว
    private var pttFirst = true                  // รอบแรก รายการเก่าข้าม แค่ขีดว่าอ่านแล้ว
    private val pttQueue = ArrayDeque<TeamVoice>()
    private val PTT_MAX_MS = 20_000L

    @Suppress("DEPRECATION")
    private fun pttStart() {
        if (pttRec != null) return
        if (TeamState.team.isBlank()) { toast("เข้าร่วมภารกิจก่อนจึงจะส่งเสียงได้"); return }
        if (!pttHasMic()) {
            requestPermissions(arrayOf("android.permission.RECORD_AUDIO"), 77)
            toast("อนุญาตให้ใช้ไมโครโฟนก่อน แล้วกดค้างใหม่"); return
        }
        val f = File(cacheDir, "ptt_${System.currentTimeMillis()}.m4a")
        val r = if (Build.VERSION.SDK_INT >= 31) MediaRecorder(this) else MediaRecorder()
        try {
            r.setAudioSource(MediaRecorder.AudioSource.MIC)
            r.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            r.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            r.setAudioEncodingBitRate(24000)
            r.setAudioSamplingRate(22050)
            r.setOutputFile(f.absolutePath)
            r.prepare(); r.start()
        } catch (e: Exception) {
            // Releases the recorder when setup fails, so the microphone is not left held.
            try { r.release() } catch (_: Exception) {}
            toast("อัดเสียงไม่ได้: ${e.message ?: ""}"); return
        }
        pttRec = r
        pttFile = f
        pttT0 = System.currentTimeMillis()
        b.fabPtt.backgroundTintList = ColorStateList.valueOf(0xFFC62828.toInt())
        vibrate()
        // หยุดอัดและส่งอัตโนมัติเมื่อครบเวลาสูงสุด
        b.fabPtt.postDelayed({
            if (pttRec != null) { pttStop(); toast("ครบ 20 วินาที — ส่งให้แล้ว") }
        }, PTT_MAX_MS)
    }

    private fun pttStop() {
        val r = pttRec ?: return
        // Cleared before stop() so the 20-second timer and any repeated release call find no
        // recorder and do nothing.
        pttRec = null
        b.fabPtt.backgroundTintList = ColorStateList.valueOf(0xFF1B5E20.toInt())
        // Whole seconds, truncated: a 1.9 s press gives 1, and 0.8 s gives 0 and is dropped below.
        val dur = ((System.currentTimeMillis() - pttT0) / 1000).toInt()
        // stop() throws when nothing usable was recorded, as on a very short press. The recorder
        // is then released and the partial file deleted.
        try { r.stop() } catch (_: Exception) {
            try { r.release() } catch (_: Exception) {}
            pttFile?.delete(); toast("เสียงสั้นเกินไป"); return
        }
        try { r.release() } catch (_: Exception) {}
        val f = pttFile ?: return
        pttFile = null
        if (dur < 1) { f.delete(); toast("กดค้างไว้อย่างน้อย 1 วินาทีแล้วพูด"); return }
        Thread {
            try {
                val b64 = "data:audio/mp4;base64," + Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
                f.delete()
                // The limit counts the whole data URL, prefix included. At 24 kbps, 20 s is about
                // 60,000 bytes, or about 80,000 base64 characters.
                if (b64.length > 880_000) {
                    runOnUiThread { toast("เสียงยาวเกินไป พูดสั้นลงแล้วส่งใหม่") }
                    return@Thread
                }
                Fire.putVoice(
                    applicationContext, TeamState.team,
                    hashMapOf("by" to TeamState.selfId, "cs" to TeamState.callsign, "dur" to dur.toLong(), "mime" to "audio/mp4"),
                    b64
                ) { ok ->
                    runOnUiThread { if (!ok) toast("ส่งเสียงไม่สำเร็จ ลองใหม่") else toast("ส่งเสียง $dur วินาที") }
                }
            } catch (e: Exception) { f.delete(); runOnUiThread { toast("ส่งเสียงไม่สำเร็จ: ${e.message ?: ""}") } }
        }.start()
    }

    private fun pttOnVoice() {
        for (v in TeamState.voice.sortedBy { it.id }) {
            // Marked seen before the first-round check, so voices already present on the first
            // call are never played, even later.
            if (!pttSeen.add(v.id)) continue
            if (pttFirst) continue                   // เสียงเก่ารอบแรกข้าม ไม่อ่านย้อนหลัง
            if (v.by == TeamState.selfId) continue    // เสียงตัวเองไม่อ่าน
            pttQueue.addLast(v)
        }
        pttFirst = false
        if (!pttPlaying) pttPlayNext()
    }

    private fun pttPlayNext() {
        // An empty queue resets pttPlaying, so the next pttOnVoice call restarts playback.
        val v = pttQueue.removeFirstOrNull() ?: run { pttPlaying = false; return }
        pttPlaying = true
        Fire.getVoiceAud(applicationContext, TeamState.team, v.id) { aud ->
            if (aud.isNullOrBlank() || !aud.startsWith("data:audio/")) { pttPlayNext(); return@getVoiceAud }
            try {
                val b64 = aud.substringAfter("base64,")
                // WebM and Ogg both get a .webm file. Every other mime gets .m4a.
                val ext = if (v.mime.contains("webm") || v.mime.contains("ogg")) ".webm" else ".m4a"
                val f = File(cacheDir, "vp_${v.id}$ext")
                f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
                pttPlayer?.release()
                val mp = android.media.MediaPlayer()
                mp.setDataSource(f.absolutePath)
                mp.setOnCompletionListener { it.release(); f.delete(); pttPlayNext() }
                // Returning true marks the error handled, so the completion listener does not also
                // run and advance the queue twice.
                mp.setOnErrorListener { m, _, _ -> m.release(); f.delete(); pttPlayNext(); true }
                mp.prepare(); mp.start()
                pttPlayer = mp
                vibrate()
                runOnUiThread { toast("🎙 ${if (v.cs.isBlank()) "ศปก." else v.cs} (${v.dur} วิ)") }
            } catch (_: Exception) { pttPlayNext() }
        }
    }

    fun updateSosFab() {
        b.fabSos.visibility = View.GONE                       // ซ่อน FAB SOS
        b.fabPtt.visibility = if (TeamState.team.isNotBlank()) View.VISIBLE else View.GONE
        chatSosBtn?.let {
            it.text = if (TeamState.sos) "ยกเลิก SOS" else "🆘 ขอความช่วยเหลือ (SOS)"
            it.setBackgroundColor(
                if (TeamState.sos) 0xFFFF5252.toInt() else 0xFFC62828.toInt()
            )
        }
    }

}
