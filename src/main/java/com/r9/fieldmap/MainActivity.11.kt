package com.r9.fieldmap

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import java.util.HashMap
import java.util.Locale
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    lateinit var b: ActivityMainBinding
    lateinit var db: AppDb

    private val wptMarkers = HashMap<Long, Marker>()

    // สีหมุดตามประเภท (index ตรงกับ CAT_NAMES)
    private val CAT_COLORS = intArrayOf(-2937041, -15108398, -8708190, -689152, -16738393, -13070788, -9614271,
        -8227049, -12232092, -1684967, -4776932, -1683200, -415707, -5434281, -12245088)

    // GPS overlay + navigation target
    private var myLoc: MyLocationNewOverlay? = null
    private var navTarget: GeoPoint? = null

    private var pendingPhotoWptId: Long = -1       // ติดรูปให้ waypoint ใด
    private var pendingPhotoFile: File? = null
    /**
     * Registered as a property so the launcher exists before the activity starts. Registering
     * later in the lifecycle is not allowed.
     */
    private val takePicture: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            if (ok && pendingPhotoWptId > 0 && pendingPhotoFile != null) {
                // The path is stored only when the camera reports success. A cancelled capture
                // leaves the waypoint's photo unchanged.
                db.updateWaypointPhoto(pendingPhotoWptId, pendingPhotoFile!!.absolutePath)
                db.waypoints().firstOrNull { it.id == pendingPhotoWptId }?.let { addMarker(it) }
                b.map.invalidate()
                toast("ติดรูปแล้ว")
            }
        }

    /** เมนูหมุด: พิกัด + ระดับความสูง, นำทาง, แชร์, ถ่ายรูป, แก้ไข, ลบ */
    private fun showWaypointDialog(id: Long) {
        val w = db.waypoints().firstOrNull { it.id == id } ?: return
        val elev: Double? = Dem.elevationAt(w.lat, w.lon)
        // An out-of-range category index falls back to the first category instead of throwing.
        val catName = CAT_NAMES.getOrElse(w.cat) { CAT_NAMES[0] }
        val title = buildString {
            append("[$catName] ${w.name}"); append("\n")
            append(fmtCoord(GeoPoint(w.lat, w.lon)))
            if (elev != null) append(String.format(Locale.US, "  ⛰%.0fม.", elev))
            if (w.note.isNotBlank()) append("\n").append(w.note)
        }
        val items = arrayOf(
            "นำทางไปหมุดนี้",
            "พิกัดทุกรูปแบบ",
            "\uD83D\uDCE4 แชร์พิกัด",
            if (w.photo.isNotBlank()) "\uD83D\uDCF7 ดูรูป / ถ่ายใหม่" else "\uD83D\uDCF7 ถ่ายรูปแนบหมุด",
            getString(R.string.edit),
            getString(R.string.delete)
        )
        // The cases in `which` follow the order of the items array. Reordering one requires
        // reordering the other.
        AlertDialog.Builder(this).setTitle(title).setMenuItems(items) { _, which ->
                    when (which) {
                        0 -> navChoicesFor(GeoPoint(w.lat, w.lon), w.name)
                        1 -> showCoordConverter(GeoPoint(w.lat, w.lon))
                        2 -> shareText(shareTextFor(w.name, w.lat, w.lon))
                        3 -> photoAction(w)
                        4 -> showEditWaypoint(w)
                        5 -> {
                            val nt = navTarget
                            // navTarget is a point, not a waypoint id. Navigation is therefore
                            // treated as aimed at this waypoint when the target lies within 5 m of
                            // it.
                            if (nt != null && nt.distanceToAsDouble(GeoPoint(w.lat, w.lon)) < 5.0) {
                                stopNavigation(true)
                                toast("หยุดนำทาง — หมุดปลายทางถูกลบ")
                            }
                            db.deleteWaypoint(w.id)
                            // The marker comes off both the id map and the map overlays, so no
                            // stale pin remains drawn.
                            wptMarkers.remove(w.id)?.let { b.map.overlays.remove(it) }
                            b.map.invalidate()
                        }
                    }
                }
                .setNegativeButton(R.string.close, null).show()
    }

    private fun photoAction(w: Waypoint) {
        // A blank path or a missing file goes straight to the camera.
        if (w.photo.isNotBlank() && File(w.photo).exists()) {
            val iv = ImageView(this).apply {
                adjustViewBounds = true
                // inSampleSize 2 halves each side. For example, a 4000×3000 photo decodes as
                // 2000×1500, a quarter of the memory.
                setImageBitmap(BitmapFactory.decodeFile(w.photo,
                    BitmapFactory.Options().apply { inSampleSize = 2 }))
            }
            AlertDialog.Builder(this).setTitle(w.name).setView(iv)
                .setPositiveButton("ถ่ายใหม่") { _, _ -> launchCamera(w) }
                .setNegativeButton(R.string.close, null).show()
        } else launchCamera(w)
    }

    private fun launchCamera(w: Waypoint) {
        try {
            val dir = File(getExternalFilesDir(null), "photos").apply { mkdirs() }
            // The file name depends only on the waypoint id, so taking a new photo overwrites the
            // previous file for that waypoint.
            val out = File(dir, "wpt_${w.id}.jpg")
            // These are set before launching because the result callback only receives a success
            // flag. The -1 default fails the > 0 check in the callback.
            pendingPhotoWptId = w.id
            pendingPhotoFile = out
            // The authority must match a FileProvider declared for this app. If it does not,
            // getUriForFile throws, and the catch below turns that into a toast.
            val uri = FileProvider.getUriForFile(this, "com.r9.fieldmap.fileprovider", out)
            takePicture.launch(uri)
        } catch (e: Exception) { toast("เปิดกล้องไม่ได้: ${e.message}") }
    }

    /** ข้อความ แชร์ พิกัด */
    fun shareTextFor(name: String, lat: Double, lon: Double): String {
        return buildString {
            append(name).append("\n")
            append("MGRS: ").append(CoordUtil.toMgrs(lat, lon)).append("\n")
            // Locale.US keeps a dot as the decimal separator on any device locale. For example,
            // 13.7563 and 100.5018 become "13.756300, 100.501800".
            append(String.format(Locale.US, "%.6f, %.6f\n", lat, lon))
            append(String.format(Locale.US, "https://maps.google.com/?q=%.6f,%.6f", lat, lon))
        }
    }

    fun shareText(t: String) {
        try {
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t), "แชร์พิกัด"))
        } catch (e: Exception) { toast("แชร์ไม่ได้: ${e.message}") }
    }

    fun shareMyLocation() {
        val p = myLoc?.myLocation
        if (p == null) { toast("ยังไม่มีตำแหน่ง GPS"); return }
        shareText(shareTextFor("ตำแหน่งของฉัน", p.latitude, p.longitude))
    }

    private fun showEditWaypoint(w: Waypoint) {
        val nameIn = EditText(this).apply { hint = getString(R.string.waypoint_name); setText(w.name) }
        val noteIn = EditText(this).apply { hint = getString(R.string.waypoint_note); setText(w.note) }
        val catSp = catSpinner(w.cat)
        val folderBtn = folderPickerButton(w.folder)
        // สีหมุด: เริ่มตามค่าที่บันทึกไว้
        val (colorView, colorOf) = makeColorPicker(w.color, CAT_COLORS.getOrElse(w.cat) { CAT_COLORS[0] })
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(nameIn); addView(noteIn); addView(catSp); addView(folderBtn); addView(colorView)
        }
        AlertDialog.Builder(this).setTitle(R.string.edit)
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton(R.string.save) { _, _ ->
                db.updateWaypoint(w.id, nameIn.text.toString(), noteIn.text.toString(),
                    catSp.selectedItemPosition, folderBtn.tag as String, colorOf())
                // The old marker is removed before a new one is built from the re-read record, so
                // edits do not leave duplicate pins.
                wptMarkers.remove(w.id)?.let { b.map.overlays.remove(it) }
                db.waypoints().firstOrNull { it.id == w.id }?.let { addMarker(it) }
                b.map.invalidate()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    fun showWaypointList() {
        val all = db.waypoints()
        if (all.isEmpty()) { toast("ยังไม่มีหมุด"); return }
        val labels: Array<CharSequence> = all.map { wpLabel(it) }.toTypedArray()
        AlertDialog.Builder(this).setTitle("หมุดทั้งหมด (${all.size})").setMenuItems(labels) { _, which ->
                    val clicked = all[which]
                    // ซูมไปที่หมุด
                    b.map.controller.animateTo(GeoPoint(clicked.lat, clicked.lon))
                    b.map.controller.setZoom(17.0)
                }
                .setNeutralButton("\uD83D\uDCC1 โฟลเดอร์") { _, _ -> showFolderManager() }
                .setPositiveButton("กรองประเภท") { _, _ -> showCatFilter() }
                .setNegativeButton(R.string.close, null).show()
    }

    private fun wpLabel(w: Waypoint): String = buildString {
        // Here an unknown category shows as "?", unlike the waypoint dialog, which falls back to
        // the first name.
        val catName = CAT_NAMES.getOrElse(w.cat) { "?" }
        append("[${catName}] ${w.name}")
        if (w.folder.isNotBlank()) append("  \uD83D\uDCC1${w.folder}")
        append("  (${fmtCoord(GeoPoint(w.lat, w.lon))})")
    }
}
