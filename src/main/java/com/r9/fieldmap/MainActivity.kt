package com.r9.fieldmap

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.hardware.GeomagneticField
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.OpenableColumns
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.text.InputType
import android.util.Base64
import android.view.Gravity
import android.view.Surface
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import com.google.android.material.button.MaterialButton
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.HashSet
import java.util.Locale
import java.util.UUID
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlin.jvm.internal.Ref
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.MapTileProviderBasic
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.tileprovider.modules.OfflineTileProvider
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.tileprovider.util.SimpleRegisterReceiver
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.MapTileIndex
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.ScaleBarOverlay
import org.osmdroid.views.overlay.compass.CompassOverlay
import org.osmdroid.views.overlay.compass.InternalCompassOrientationProvider
import org.osmdroid.views.overlay.gestures.RotationGestureOverlay
import org.osmdroid.views.overlay.infowindow.InfoWindow
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.IMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MainActivity : AppCompatActivity(), MapEventsReceiver {

    /**
     * True while map taps add polygon corners to areaPts; singleTapConfirmedHelper checks it after
     * route planning and before distance measuring, so only one of the three tap tools handles a
     * tap.
     */
    private var areaMeasuring = false

    /**
     * Polygon of the area tool; it is created on the first corner tap and also registered in
     * toolOverlays, so clearTools removes it together with the other tool drawings.
     */
    private var areaPoly: Polygon? = null

    /**
     * Set once the last target comes within 15 m, so the arrival vibration and spoken message fire
     * only once per navigation; startNavigation resets it for each new route.
     */
    private var arrivedNotified = false

    /**
     * Only a track that startNavigation itself started is stopped by stopNavigation; when a
     * recording was already running before navigation began, this stays false and that recording
     * is left alone.
     */
    private var autoNavTrack = false // นำทาง → เปิดบันทึกเส้นทางอัตโนมัติ (หยุดนำทางแล้วค่อยหยุดเทรค)

  /**
   * View binding inflated in onCreate; every map, button and panel access goes through it, so it
   * has to be set before any listener, receiver or sensor callback runs.
   */
  lateinit var b: ActivityMainBinding

    // ===== mini-chat =====
    private var chatDialog: AlertDialog? = null

    /**
     * Log view of the open chat dialog; handleChat rewrites its text while the dialog shows, and
     * the dismiss listener clears it together with chatDialog and chatSosBtn.
     */
    private var chatLogView: TextView? = null

  /**
   * SOS button inside the chat dialog; updateSosFab relabels and recolors it when it exists, so it
   * follows TeamState.sos while the chat is open.
   */
  private var chatSosBtn: MaterialButton? = null

    @Volatile private var compassLowAcc = false // แม่เหล็ก low/unreliable → เข็มหมุนไม่ตรง (บอกผู้ใช้)

  /**
   * Created in onCreate from this activity; exportBackup and confirmRestore close it before
   * copying or replacing its files.
   */
  lateinit var db: AppDb

    /**
     * Time of the last declination computation; updateDeclination does nothing until 10 minutes
     * have passed since this value.
     */
    private var declAt = 0L

    /** ---------- Offline map download --------------------------------- */
    private var dlTask: CacheManager.CacheManagerTask? = null

    // ── Field photo (camera) ─────────────────────────────────────────────────
    private var fieldPhotoFile: File? = null

    /**
     * Temporary marker placed by showPointOnMap; each new coordinate search removes the previous
     * one before adding its own.
     */
    var gotoMarker: Marker? = null

  /**
   * MGRS grid overlay added in onCreate; its enabled flag starts from the "grid" preference and
   * the layers menu reads it to label the toggle entry.
   */
  var gridOverlay: GridOverlay? = null

    // --- compass / heading-up ------------------------------------------------
    private var headingUp = false

  /**
   * Time of the last compass calibration toast; onAccuracyChanged shows at most one per minute
   * even if the accuracy keeps dropping.
   */
  private var lastCalibToast = 0L

    /** Timestamp of the newest chat message already seen; 0 = nothing seen yet. */
    var lastChatTs = 0L

    /**
     * Time of the last off-route vibration in onNavLocation; further off-route buzzes wait at
     * least 30 seconds after it.
     */
    private var lastOffRouteBuzz = 0L

  /**
   * Time of the last map redraw caused by the target tip arrow; rotListener keeps such redraws at
   * least 120 ms apart.
   */
  private var lastTipDrawMs = 0L

    /**
     * Polyline of the track being recorded; redrawLiveTrack creates it on first use and
     * onTrackUpdate removes it and sets it back to null when recording stops.
     */
    private var liveTrackLine: Polyline? = null

    // ---- Declination ----
    @Volatile private var magDecl = 0f

    /**
     * Red polyline of the distance tool; clearMeasure removes it and resets it to null so the next
     * measuring tap creates a fresh one.
     */
    private var measureLine: Polyline? = null

    // วาดเดินเส้น: จุดเช็คปอยท์เรียงตามลำดับ + เส้นทางเดิน + สรุประยะสด
    private var measuring = false

    // GPS overlay + navigation target
    private var myLoc: MyLocationNewOverlay? = null

    /**
     * Index into navQueue of the checkpoint currently steered to; onNavLocation advances it and
     * never moves it past the last index.
     */
    private var navIdx = 0

    // ── นำทางไปจุด (bearing + ระยะ + เส้นลูกศร) ──
    private var navLine: Polyline? = null

    // ── นำทาง ─────────
    private var navTarget: GeoPoint? = null

  /**
   * Read when the menu label is built; only setNightMode changes it.
   */
  var nightMode = false
    private set

  /**
   * Export request parked while the save dialog is open; runExport takes it and clears it first,
   * so a cancelled dialog or a second result finds null and writes nothing.
   */
  var pendingExport: ExportJob? = null

    /**
     * File handed to the camera for a waypoint photo; the takePicture callback stores its path on
     * the waypoint pendingPhotoWptId.
     */
    private var pendingPhotoFile: File? = null

    /**
     * While true, map taps append to routePts instead of measuring or falling through to other
     * overlays.
     */
    private var planningRoute = false                 // โหมดวางหมุดใหม่

  /**
   * The "fieldmap" preference file, assigned in onCreate; pendPrefs opens the same file by name.
   */
  lateinit var prefs: SharedPreferences

    /**
     * File being written by pttRec; pttStop takes it, clears the field and either sends or deletes
     * it.
     */
    private var pttFile: File? = null

  /**
   * Player of the last received voice clip; pttPlayNext releases it before starting the next clip.
   */
  private var pttPlayer: MediaPlayer? = null

    /**
     * True while a clip from pttQueue is being fetched or played, so pttOnVoice does not start a
     * second playback chain alongside the first.
     */
    private var pttPlaying = false

  /**
   * Active recorder; non-null means push-to-talk is recording, which makes pttStart return early
   * and lets pttStop act.
   */
  private var pttRec: MediaRecorder? = null

    /**
     * Recording start time; pttStop subtracts it to get the clip length in whole seconds.
     */
    private var pttT0 = 0L

    /**
     * Also reused by showRouteLine for terrain routes; stopNavigation and both route drawers
     * remove the previous line before setting a new one.
     */
    private var roadRoutePolyline: Polyline? = null // เส้นทางถนนบนแผนที่

  /**
   * Compass rose drawn around the own position; navigation or heading-up enables it, and the
   * location listeners keep its center on the latest fix.
   */
  private var roseOverlay: CompassRoseOverlay? = null

    /**
     * Dashed preview line of the route being planned; updateRoutePreview creates it and
     * exitRoutePlanning removes it.
     */
    private var routeLine: Polyline? = null

    /**
     * True while rotListener is registered; ensureSensor returns early when it is set, and onPause
     * clears it after unregistering so the next resume registers again.
     */
    private var sensorOn = false

    /**
     * The one saved track shown on the map; showing another track removes this line first.
     */
    private var shownTrackLine: Polyline? = null

    /**
     * Progress dialog of the tile build; null when closed or sent to the background, which is how
     * onResume decides to reopen it for a build still running.
     */
    private var tileProgressDialog: AlertDialog? = null

    /**
     * Text view inside tileProgressDialog where onTileBuildUpdate writes the message and
     * percentage; null whenever the dialog is gone.
     */
    private var tileProgressText: TextView? = null

    /**
     * Its center follows the own position and rotListener redraws it on noticeable heading
     * changes.
     */
    private var tipOverlay: TargetTipOverlay? = null // ลูกศรชี้ไปจุดนำทาง

  /**
   * Created lazily by ensureTts and shut down in onDestroy.
   */
  private var tts: TextToSpeech? = null

    /**
     * Set in the TextToSpeech init callback; until it is true speak drops its text, so the first
     * call only starts the engine.
     */
    private var ttsReady = false

  /**
   * Ordered points of the distance tool; the total shown is the sum of consecutive segment
   * lengths.
   */
  private val measurePts = mutableListOf<GeoPoint>()

    /** หมุดจุดบนแผนที่ ตาม id จุด */
    private val wptMarkers = HashMap<Long, Marker>()

  /**
   * Registry of GeoTIFF image overlays, loaded from and saved to the "overlays_json" preference.
   */
  val overlayInfos = mutableListOf<MapOverlayInfo>()

  /**
   * Image overlays currently on the map, keyed by overlay id.
   */
  val imgOverlays = HashMap<Long, ImageOverlay>()

  /**
   * Registry of MBTiles layers saved in "mbtiles_json"; reconcileMbLayers treats the last entry
   * not seen before a reload as the newest layer.
   */
  val mbLayers = mutableListOf<MbLayerInfo>()

  /**
   * Layers attached to the map, keyed by layer id; attachMbLayer checks it so a layer is never
   * attached twice.
   */
  val activeMb = HashMap<String, MbTilesLayer.Layer>()

    /**
     * Destination name shown in the status text and used as the name of the last checkpoint.
     */
    private var navName = ""

    // ── นำทางหลายจุด ──
    private val navQueue = mutableListOf<GeoPoint>()

    // คำสั่งเสียงเลี้ยวต่อเลี้ยว — navInstr[i] = คำสั่งเลี้ยวเมื่อถึงจุดที่ i
    private var navInstr: List<String> = emptyList()

    /**
     * Queue index whose turn instruction was spoken last; -1 means none, so each instruction is
     * spoken at most once per navigation.
     */
    private var navAnnouncedIdx = -1

  /**
   * Points placed while planning a route, in tap order; the last one is the destination.
   */
  val routePts = mutableListOf<GeoPoint>()

    /**
     * Numbered markers for routePts; clearRouteMarkers removes them from the map and empties both
     * lists.
     */
    val routeMarkers = mutableListOf<Marker>()

    /**
     * Fewer than 2 points disables the off-route check in onNavLocation.
     */
    private var navPath: List<GeoPoint> = emptyList() // เส้นถนนทั้งสาย สำหรับเช็คนอกเส้นทาง

    /** ---------- เตือนเมื่อเข้าใกล้จุดอันตราย ---------- */
    private val dangerAlerted = HashMap<Long, Long>()   // wpId -> เวลาที่เตือน (เตือนซ้ำทุก 10 นาที)

  /**
   * Heading at the last tip redraw; 999 lies outside 0..360, so the first reading always differs
   * by more than 2 degrees and triggers a redraw.
   */
  private var lastTipDeg = 999f

    /**
     * Last map orientation applied in heading-up mode; 999 forces the first rotation, and
     * toggleHeadingUp restores 999 when leaving the mode.
     */
    private var lastMapRot = 999f

  /**
   * Corners of the area tool in tap order; the ring is closed from the last corner back to the
   * first.
   */
  private val areaPts = mutableListOf<GeoPoint>()

    /**
     * clearTools removes every entry; a tool marker kept as a permanent pin is taken out of this
     * list first so it survives.
     */
    private val toolOverlays = mutableListOf<Overlay>()   // tool-drawn overlays, tracked for clearing

    /**
     * The camera callback acts only on a positive id, so the initial -1 never attaches a photo.
     */
    private var pendingPhotoWptId: Long = -1       // ติดรูปให้ waypoint ใด

    /**
     * Team member markers keyed by member id; they are reused across updates so only position and
     * icon change.
     */
    private val friendMarkers = HashMap<String, Marker>()

    /**
     * Same keys as friendMarkers; both maps are pruned together when a member leaves the list.
     */
    private val friendLabels = HashMap<String, Marker>()   // ป้าย callsign แยกจาก marker ของสมาชิก

    /**
     * Paint shared by friendIcon; its style, width and color are set before every draw call.
     */
    private val friendPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    // ===== คำสั่งจากศูนย์: หมุด ป้ายชื่อ และการแจ้งเตือน =====
    private val cmdMarkers = HashMap<String, Marker>() // cid -> marker ของมาร์กเกอร์คำสั่ง

    /**
     * Cleared when the label positions change, so every command pin icon is rebuilt on the next
     * pass.
     */
    private val cmdIcons = HashMap<String, String>() // cid -> signature ของไอคอน (กันสร้าง emoji pin ซ้ำ)

    /**
     * While this set is empty, handleCommands stores the whole current list silently instead of
     * showing a dialog.
     */
    private val seenCmds = HashSet<String>()           // cid ของคำสั่งทั่วไปที่เคยเห็นแล้ว

  /**
   * Registered in onResume and unregistered in onPause, so team broadcasts only trigger redraws
   * while the screen is in front.
   */
  private val teamReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      onTeamUpdate()
    }
  }

  /**
   * Category names indexed by waypoint cat; positions must stay aligned with CAT_COLORS,
   * CAT_EMOJI, the vector symbols for 10 to 13 in drawCatSymbol and the danger check on 3 in
   * checkDanger.
   */
  private val CAT_NAMES = arrayOf("\u0e17\u0e31\u0e48\u0e27\u0e44\u0e1b",
      "\u0e10\u0e32\u0e19/\u0e41\u0e04\u0e21\u0e1b\u0e4c", "\u0e40\u0e1b\u0e49\u0e32\u0e2b\u0e21\u0e32\u0e22",
      "\u0e2d\u0e31\u0e19\u0e15\u0e23\u0e32\u0e22", "\u0e41\u0e2b\u0e25\u0e48\u0e07\u0e19\u0e49\u0e33",
      "\u0e08\u0e38\u0e14\u0e2a\u0e31\u0e07\u0e40\u0e01\u0e15", "\ud83c\udfe0 \u0e1a\u0e49\u0e32\u0e19",
      "\u26fa \u0e40\u0e15\u0e47\u0e19\u0e17\u0e4c",
      "\ud83d\udce1 \u0e40\u0e2a\u0e32\u0e42\u0e17\u0e23\u0e28\u0e31\u0e1e\u0e17\u0e4c",
      "\ud83d\udca3 \u0e23\u0e30\u0e40\u0e1a\u0e34\u0e14",
      "\ud83d\udd2b \u0e40\u0e2b\u0e15\u0e38\u0e0b\u0e38\u0e48\u0e21\u0e22\u0e34\u0e07",
      "\ud83d\ude97 \u0e04\u0e32\u0e23\u0e4c\u0e1a\u0e2d\u0e21",
      "\ud83c\udfcd \u0e08\u0e22\u0e22.\u0e1a\u0e2d\u0e21",
      "\ud83c\udfcd \u0e1b\u0e23\u0e30\u0e01\u0e1a\u0e22\u0e34\u0e07", "\ud83d\udca5 \u0e27.19")

    // สีเรนเดอร์หมุด: ใช้สีที่ผู้ใช้ตั้งเอง ถ้าไม่มีใช้สี "อัตโนมัติ" ของหมวด (15 สี ตามลำดับ cat)
    private val CAT_COLORS = intArrayOf(
        0xFFD32F2F.toInt(),
        0xFF1976D2.toInt(),
        0xFF7B1FA2.toInt(),
        0xFFF57C00.toInt(),
        0xFF0097A7.toInt(),
        0xFF388E3C.toInt(),
        0xFF6D4C41.toInt(),
        0xFF827717.toInt(),
        0xFF455A64.toInt(),
        0xFFE64A19.toInt(),
        0xFFB71C1C.toInt(),
        0xFFE65100.toInt(),
        0xFFF9A825.toInt(),
        0xFFAD1457.toInt(),
        0xFF4527A0.toInt()
    )

  /**
   * Emoji per category, same indexing as CAT_NAMES; the first six are empty, which makes addMarker
   * draw a stick pin anchored at its bottom, while the rest get a round pin anchored at its
   * center.
   */
  private val CAT_EMOJI = arrayOf("", "", "", "", "", "", "\ud83c\udfe0", "\u26fa", "\ud83d\udce1",
      "\ud83d\udca3", "\ud83d\udd2b", "\ud83d\ude97\ud83d\udca3", "\ud83c\udfcd\ud83d\udca3",
      "\ud83c\udfcd\ud83d\udd2b", "\ud83d\udca5")

    // สีหมุดให้ผู้ใช้เลือกเอง
    private val PIN_PALETTE = intArrayOf(
        0xFFE53935.toInt(), 0xFFD81B60.toInt(), 0xFF8E24AA.toInt(), 0xFF5E35B1.toInt(),
        0xFF3949AB.toInt(), 0xFF1E88E5.toInt(), 0xFF039BE5.toInt(), 0xFF00ACC1.toInt(),
        0xFF00897B.toInt(), 0xFF43A047.toInt(), 0xFF7CB342.toInt(), 0xFFC0CA33.toInt(),
        0xFFFDD835.toInt(), 0xFFFFB300.toInt(), 0xFFFB8C00.toInt(), 0xFFF4511E.toInt(),
        0xFF6D4C41.toInt(), 0xFF546E7A.toInt(), 0xFF212121.toInt(), 0xFFECEFF1.toInt()
    )

  /**
   * Rotation-vector listener that turns each sensor event into a true-north heading for the
   * compass view, the target tip and the heading-up map rotation.
   */
  private val rotListener = object : SensorEventListener {
    // Scratch buffers reused on every event: the 3x3 rotation matrix, its screen-remapped copy and
    // the azimuth, pitch and roll output.
    private val rm = FloatArray(9)
    private val rmOut = FloatArray(9)
    private val ori = FloatArray(3)

    // getOrientation returns the azimuth in radians in -pi..pi; it is converted to degrees and the
    // magnetic declination is added so the heading is relative to true north.
    override fun onSensorChanged(e: SensorEvent) {
      SensorManager.getRotationMatrixFromVector(rm, e.values)
      // From API 30 the activity's display gives the rotation; older versions use the deprecated
      // default display.
      val disp = if (Build.VERSION.SDK_INT >= 30) {
        this@MainActivity.display?.rotation ?: 0
      } else {
        @Suppress("DEPRECATION")
        windowManager.defaultDisplay.rotation
      }
      // Remap the device axes so the azimuth follows the current screen rotation
      val (ax, ay) = when (disp) {
        Surface.ROTATION_90 -> SensorManager.AXIS_Y to SensorManager.AXIS_MINUS_X
        Surface.ROTATION_180 -> SensorManager.AXIS_MINUS_X to SensorManager.AXIS_MINUS_Y
        Surface.ROTATION_270 -> SensorManager.AXIS_MINUS_Y to SensorManager.AXIS_X
        else -> SensorManager.AXIS_X to SensorManager.AXIS_Y
      }
      SensorManager.remapCoordinateSystem(rm, ax, ay, rmOut)
      SensorManager.getOrientation(rmOut, ori)
      val az = Math.toDegrees(ori[0].toDouble()).toFloat()
      // Example: a raw azimuth of -30 with declination -1 gives (-30 - 1 + 360) % 360 = 329.
      val az1 = (az + magDecl + 360f) % 360f
      val prev = b.compassView.headingDeg
      // The change from the previous heading is wrapped into -180..180, so turning from 350 to 10
      // counts as +20 rather than -340.
      var diff = az1 - prev
      if (diff > 180f) diff -= 360f
      if (diff < -180f) diff += 360f
      // Low-pass smoothing along the shortest arc
      val smooth = (0.25f * diff + prev + 360f) % 360f
      // Example: previous 350, new 10 gives diff 20 and smooth (5 + 350 + 360) % 360 = 355; each
      // event moves a quarter of the way toward the new heading.
      b.compassView.headingDeg = smooth
      tipOverlay?.let { tip ->
        tip.headingBearing = smooth
        // Until the first fix the tip may have no center, so it is filled here from the
        // own-position overlay.
        if (tip.center == null) tip.center = selfDrawPoint()
        // In heading-up mode the map rotation below already redraws, so the tip only invalidates
        // the map itself when north is up.
        if (!headingUp && tip.center != null) {
          var dd = smooth - lastTipDeg
          if (dd > 180f) dd -= 360f
          if (dd < -180f) dd += 360f
          val now = System.currentTimeMillis()
          // Redraw only on a noticeable turn, at most about every 120 ms
          if (abs(dd) > 2f && now - lastTipDrawMs > 120L) {
            lastTipDeg = smooth
            lastTipDrawMs = now
            b.map.invalidate()
          }
        }
      }
      if (headingUp) {
        // The map orientation is the negative heading so the facing direction points up; changes
        // under 1.2 degrees are ignored. Example: heading 90 gives orientation (-90 + 360) % 360 =
        // 270.
        var d = -smooth - lastMapRot
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        if (abs(d) > 1.2f) {
          lastMapRot = (-smooth + 360f) % 360f
          b.map.mapOrientation = lastMapRot
        }
      }
    }

    // Acts only when the low/ok state flips, so repeated reports of the same level do nothing; the
    // view and toast updates are posted to the UI thread.
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
      val low = accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW || accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE
      if (low != compassLowAcc) {
        compassLowAcc = low
        runOnUiThread {
          b.compassView.lowAccuracy = low
          if (low && System.currentTimeMillis() - lastCalibToast > 60_000L) {
            lastCalibToast = System.currentTimeMillis()
            toast("\ud83e\udded \u0e40\u0e02\u0e47\u0e21\u0e17\u0e34\u0e28\u0e04\u0e25\u0e32\u0e14\u0e40\u0e04\u0e25\u0e37\u0e48\u0e2d\u0e19 \u2014 \u0e41\u0e01\u0e27\u0e48\u0e07\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e40\u0e1b\u0e47\u0e19\u0e40\u0e25\u0e02 8 \u0e2a\u0e31\u0e01 3 \u0e27\u0e34 \u0e41\u0e25\u0e30\u0e2d\u0e22\u0e39\u0e48\u0e2b\u0e48\u0e32\u0e07\u0e40\u0e2b\u0e25\u0e47\u0e01/\u0e27\u0e34\u0e17\u0e22\u0e38")
          }
        }
      }
    }
  }

  /**
   * Active while the screen is resumed (GPS every 5 s, network every 8 s): checks nearby dangers,
   * refreshes the declination and keeps the tip and rose centered when no navigation target
   * controls them.
   */
  private val watchListener = object : LocationListener {
    override fun onLocationChanged(loc: Location) {
      checkDanger(loc)
      updateDeclination(loc.latitude, loc.longitude, loc.altitude)
      // During navigation onNavLocation positions these overlays instead.
      if (navTarget == null) tipOverlay?.center = selfDrawPoint()
      if (navTarget == null && roseOverlay?.enabledRose == true) {
        roseOverlay?.center = GeoPoint(loc.latitude, loc.longitude)
        b.map.invalidate()
      }
    }

    @Deprecated("Deprecated in Java")
    override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
    override fun onProviderEnabled(provider: String) {}
    override fun onProviderDisabled(provider: String) {}
  }

  /**
   * Fetched on first use, so no location call touches it before it is needed.
   */
  private val lm by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }

    /**
     * A separate listener so stopNavigation can drop the 1 s / 2 m navigation updates without
     * affecting watchListener.
     */
    private val navListener = object : LocationListener {
        override fun onLocationChanged(loc: Location) = onNavLocation(loc)
        @Deprecated("Deprecated in Java")
        override fun onStatusChanged(provider: String?, status: Int, extras: Bundle?) {}
        override fun onProviderEnabled(provider: String) {}
        override fun onProviderDisabled(provider: String) {}
    }

    /**
     * Upper zoom passed to every deepSource together with that source's native maximum.
     */
    private val DEEP_MAX = 21 // ระดับซูมลึกสุดที่อนุญาตในแอป

    // แหล่งแผนที่ออนไลน์
    private val openTopo = deepSource("OpenTopoMap", 17,
        arrayOf("https://a.tile.opentopomap.org/",
            "https://b.tile.opentopomap.org/",
            "https://c.tile.opentopomap.org/"),
        "© OpenTopoMap") { zxy(it, ".png") }

    /**
     * Standard OSM tiles with native zoom up to 19; applyLayer also falls back to it for unknown
     * keys and unusable custom sources.
     */
    private val osmStd = deepSource("Mapnik", 19,
        arrayOf("https://tile.openstreetmap.org/"), "© OpenStreetMap") { zxy(it, ".png") }

    // Esri ใช้ลำดับ z/y/x

    private val esriSat = deepSource("EsriWorldImagery", 18,
        arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
        "© Esri") { t ->
        "${MapTileIndex.getZoom(t)}/${MapTileIndex.getY(t)}/${MapTileIndex.getX(t)}"
    }

    /**
     * Either location grant is enough to add the own-position overlay; the background-location
     * prompt follows only after such a grant.
     */
    private val permLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { g ->
        if (g[Manifest.permission.ACCESS_FINE_LOCATION] == true ||
            g[Manifest.permission.ACCESS_COARSE_LOCATION] == true) { enableMyLocation(); requestBgLocation() }
    }

    /**
     * The result is not used; requestBgLocation checks the permission itself each time it runs.
     */
    private val bgLocLauncher = registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    /**
     * The picked file is copied into the maps folder by importMbtiles.
     */
    internal val mbtilesPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) importMbtiles(uri) }

    /**
     * The picked GeoTIFF goes to a menu that chooses between a tile layer and a single image.
     */
    internal val tiffPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) chooseTiffImportMode(uri) }

    /**
     * The picked file is read and parsed on a worker thread by importDataFile.
     */
    internal val dataPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) importDataFile(uri) }

    /**
     * Camera result for waypoint photos: on success the path is saved and the waypoint's marker is
     * rebuilt from db so its bubble and menu see the new photo.
     */
    private val takePicture: ActivityResultLauncher<Uri> =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
            if (ok && pendingPhotoWptId > 0 && pendingPhotoFile != null) {
                db.setPhoto(pendingPhotoWptId, pendingPhotoFile!!.absolutePath)
                // The old marker is removed first; adding without removing would leave two markers
                // for the same waypoint.
                wptMarkers.remove(pendingPhotoWptId)?.let { b.map.overlays.remove(it) }
                db.waypoints().firstOrNull { it.id == pendingPhotoWptId }?.let { addMarker(it) }
                b.map.invalidate()
                toast("ติดรูปแล้ว")
            }
        }

    /**
     * Camera result for field photos meant for the command post; the photo continues to the note
     * dialog only while the user shares with a team, otherwise the file is deleted.
     */
    private val takeFieldPic = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        // The path saved before the camera opened stands in when the process was killed meanwhile.
        val f = fieldPhotoFile ?: pendPrefs().getString("pending_photo", null)?.let { File(it) }
        // Any failed check, including a cancelled capture or a file that was not written, deletes
        // the file instead of asking for a note.
        if (ok && f != null && f.exists() && TeamState.sharing) askPhotoNote(f, TakeFieldPicCallback(this, f)) else f?.delete()
    }

    /**
     * Destination of the backup zip; exportBackup writes it on a worker thread.
     */
    private val zipSaver: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
            if (uri != null) exportBackup(uri)
        }

    /**
     * Restore goes through a confirmation dialog first because it replaces all current data.
     */
    private val zipRestorePicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) confirmRestore(uri) }

    /**
     * Road graph zip handled by importGraph.
     */
    internal val graphPicker = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri -> if (uri != null) importGraph(uri) }

    /**
     * Folder chosen for the last new waypoint, offered as the default by showAddWaypoint; folder
     * rename and delete keep it in step.
     */
    private var lastFolder = ""

    // ====== Export ส่งออก (GPX / KML / KMZ) ======
    internal val gpxSaver = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/gpx+xml")
    ) { uri -> runExport(uri) }

    /**
     * All three savers hand the chosen URI to runExport, which takes the format from pendingExport
     * rather than from the launcher that fired.
     */
    internal val kmlSaver = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.google-earth.kml+xml")
    ) { uri -> runExport(uri) }

    internal val kmzSaver = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/vnd.google-earth.kmz")
    ) { uri -> runExport(uri) }

    /**
     * Refreshes the live track line and status on each TRACK_UPDATE broadcast; registered only
     * while resumed.
     */
    private val trackReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            onTrackUpdate()
        }
    }

    /**
     * Listens for TILE_PROGRESS broadcasts while the screen is resumed.
     */
    private val tileReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Updates the progress dialog if one is open; once the build stops, closes it and
            // reconciles the MBTiles layers.
            onTileBuildUpdate()
        }
    }

    // ====== info-window ของหมุด (layout marker_bubble) ======
    private val wptInfoWindow by lazy { WptInfoWindow(this, R.layout.marker_bubble, b.map) }

    /**
     * Spinner labels of the coordinate converter; positions 6 and 7 make coordInputFor prefix the
     * input with IND, and coordHints follows the same order.
     */
    private val coordFormats = arrayOf(
        "อัตโนมัติ (ทุกรูปแบบ)",
        "องศาทศนิยม (lat, lon)",
        "องศา ลิปดา ฟิลิปดา (DMS)",
        "องศา ลิปดาทศนิยม (DDM)",
        "UTM (WGS84)", "MGRS (WGS84)", "UTM (Indian 1975 / L7017)", "MGRS (Indian 1975 / L7017)")

    /**
     * One input hint per entry of coordFormats, in the same order.
     */
    internal val coordHints = arrayOf(
        "พิมพ์พิกัดรูปแบบใดก็ได้",
        "เช่น 7.0086, 100.4747",
        "เช่น 7°00'31\"N 100°28'29\"E",
        "เช่น 7°00.516'N 100°28.482'E",
        "โซน ตะวันออก เหนือ เช่น 47 663349 775046",
        "เช่น 47NPH6334975046",
        "โซน E N (ดาตัมทหาร) เช่น 47 663349 775046",
        "เช่น 47NPH6334975046 (ดาตัมทหาร)")

    /**
     * Status codes sent to the command post with their labels; linkedMapOf keeps insertion order,
     * so dialog positions match keys.toList().
     */
    internal val STATUS_LABELS = linkedMapOf(
        "arrived" to "✅ ถึงจุดหมาย",
        "recon" to "👁 กำลังลาดตระเวน",
        "target" to "🎯 พบเป้าหมาย",
        "backup" to "🆘 ขอกำลังเสริม",
        "ied" to "💣 พบวัตถุต้องสงสัย")

    private val pttSeen = HashSet<String>()      // เสียงที่อ่านเล่นไปแล้ว

    /**
     * pttOnVoice clears it once TeamState.lastSync is set.
     */
    private var pttFirst = true                  // รอบแรก รายการเก่าข้าม แค่ขีดว่าอ่านแล้ว

    /**
     * Voice clips waiting to play, added in ascending id order.
     */
    private val pttQueue = ArrayDeque<TeamVoice>()

    /**
     * Longest push-to-talk clip; pttStart schedules an automatic stop after this many
     * milliseconds.
     */
    private val PTT_MAX_MS = 20_000L

    private val photoMarkers = HashMap<String, Marker>()  // หมุดรูป

    /**
     * A new status time gives a new key, so a repeated urgent status alerts again.
     */
    private val urgentStAlerted = HashSet<String>() // "id:ts" ของสถานะเร่งด่วนที่แจ้งไปแล้ว (กันเตือนซ้ำ)

    private val lostFriendAlerted = HashSet<String>() // id ที่แจ้งขาดการติดต่อไปแล้ว (จนกว่าจะกลับมาสัญญาณ)

    /** Map markers of pins shared by teammates, keyed by pin key. */
    private val sharedPinMarkers = HashMap<String, Marker>()

    /** วาดคำสั่งแบบ grid: แต่ละ cell = polygon + เลเบลชื่อ cell
     *  สีตามสถานะ cell: g = เคลียร์แล้ว / r = ยังไม่เคลียร์ / ไม่มีสถานะ = สีของกรอบ
     *  เก็บ overlay แยกตาม cid ใน gridOverlays และวาดใหม่เฉพาะกรอบที่ค่า signature เปลี่ยน */
    private val gridOverlays = HashMap<String, List<Overlay>>()

    /**
     * Last drawn signature per grid command; an equal signature makes drawGridCommands skip that
     * grid.
     */
    private val gridSigs = HashMap<String, String>()

    // overlay ของภาพวาดที่วาดอยู่บนแผนที่ตอนนี้
    private val drawOverlays = mutableListOf<Overlay>()

    private var drawSig: String? = null   // เซ็นลายภาพวาดเราที่วาดอยู่ → กันวาดซ้ำถี่

    private val lblMarkers = HashMap<String, Marker>()      // label markers, by label key

    private val lblLines = HashMap<String, Polyline>()      // dashed leader lines, by label key

    /**
     * A change of this value clears cmdIcons so all pin icons are rebuilt.
     */
    private var lblSig: String? = null                 // ค่า labels ล่าสุดที่เห็น

    // ---- เขตอันตราย + เส้นทางนำทีม — overlay บนแผนที่ ----
    // เก็บ overlay ของแต่ละคำสั่ง (cid) ไว้ เพื่อวาดครั้งเดียว redraw เฉพาะเมื่อรายการเปลี่ยน
    private val zoneOverlays = HashMap<String, MutableList<Overlay>>()

    /**
     * Zone command ids the user is currently inside; adding marks an entry (alert), removing marks
     * an exit (notice), and the set is trimmed to zones that still exist on each check.
     */
    private val zoneInside = HashSet<String>()

    private val seenSosCmds = HashSet<String>()  // cid ของ sosack/sosclear ที่เตือนไปแล้ว

    private val seenRollCmds = HashSet<String>() // cid ของ rollcall ที่เตือนไปแล้ว

    private var rollFirst = false                // true ⇒ รอบถัดไปไม่เด้งเตือนเช็คชื่อ

    /** สีเรนเดอร์ของหมุด: มีสีตั้งเอง → ใช้นั้น; ไม่งั้นสี "อัตโนมัติ" ตามหมวด */
    internal fun wpColor(w: Waypoint): Int =
        if (w.color != 0) w.color
        else w.cat.takeIf { it in CAT_COLORS.indices }?.let { CAT_COLORS[it] } ?: CAT_COLORS[0]

    /**
     * GeomagneticField takes the time in milliseconds; an exception keeps the previous
     * declination.
     */
    private fun updateDeclination(lat: Double, lon: Double, alt: Double) {
        val now = System.currentTimeMillis()
        if (now - declAt < 10 * 60_000) return   // recompute at most every 10 min
        declAt = now
        try {
            magDecl = GeomagneticField(lat.toFloat(), lon.toFloat(), alt.toFloat(), now).declination
        } catch (_: Exception) {}
    }

    /**
     * Wraps an online source so the map may zoom to DEEP_MAX while nativeMax records the deepest
     * level the source serves itself.
     */
    private fun deepSource(name: String, nativeMax: Int, urls: Array<String>, attr: String,
                           path: (Long) -> String) =
        DeepSource(name, urls, attr, nativeMax, path, DEEP_MAX)

    // tile path "z/x/y" + นามสกุลไฟล์
    private fun zxy(i: Long, ext: String): String =
        "${MapTileIndex.getZoom(i)}/${MapTileIndex.getX(i)}/${MapTileIndex.getY(i)}$ext"

    /**
     * Asks once for background location: only on API 29 and above, only when not already granted,
     * and only while the "bgloc_asked" flag is unset; the flag is set before the dialog shows, so
     * dismissing it also counts as asked.
     */
    private fun requestBgLocation() {
        if (Build.VERSION.SDK_INT < 29) return
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
            == PackageManager.PERMISSION_GRANTED) return
        if (prefs.getBoolean("bgloc_asked", false)) return
        prefs.edit().putBoolean("bgloc_asked", true).apply()
        AlertDialog.Builder(this)
            .setTitle("ตำแหน่ง \"อนุญาตตลอดเวลา\"")
            .setMessage("เพื่อให้แชร์ตำแหน่งกับทีมต่อเนื่องแม้เครื่องรีบูตหรือระบบปิดแอปเอง ให้เลือก \"อนุญาตตลอดเวลา\" ในหน้าถัดไป\n\n(สำคัญกับภารกิจค้างคืน/พื้นที่ป่าเขา)")
            .setPositiveButton("ตั้งค่า") { _, _ ->
                try { bgLocLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION) } catch (_: Exception) {}
            }
            .setNegativeButton("ภายหลัง", null)
            .show()
    }

    /**
     * Opens the same "fieldmap" preference file as prefs, by name.
     */
    private fun pendPrefs() = getSharedPreferences("fieldmap", MODE_PRIVATE)

    /**
     * Field photos require an active team; the file goes to cacheDir and reaches the camera
     * through the FileProvider authority.
     */
    fun takeFieldPhoto() {
        if (!TeamState.sharing) { toast("เข้าร่วมทีมก่อนจึงจะส่งรูปได้"); return }
        try {
            val f = File(cacheDir, "field_${System.currentTimeMillis()}.jpg")
            fieldPhotoFile = f
            // save the file path before the camera opens, in case the process is killed meanwhile
            pendPrefs().edit().putString("pending_photo", f.absolutePath).commit()
            // The commit above writes synchronously, so the saved path is on disk before the
            // camera launches.
            val uri = FileProvider.getUriForFile(this, "com.r9.fieldmap.fileprovider", f)
            takeFieldPic.launch(uri)
        } catch (e: Exception) { toast("เปิดกล้องไม่ได้: ${e.message}") }
    }

    /**
     * Only the send button passes the trimmed note on; both the cancel button and cancelling the
     * dialog delete the photo file.
     */
    private fun askPhotoNote(f: File?, cb: (String) -> Unit) {
        val et = EditText(this).apply { hint = "คำอธิบายรูป (เว้นว่างได้)" }
        AlertDialog.Builder(this).setTitle("📷 ส่งรูปให้ ศปก.").setView(et)
            .setPositiveButton("ส่ง") { _, _ -> cb(et.text?.toString()?.trim() ?: "") }
            .setNegativeButton(R.string.cancel) { _, _ -> try { f?.delete() } catch (_: Exception) {} }
            .setOnCancelListener { try { f?.delete() } catch (_: Exception) {} }.show()
    }

    /**
     * Runs on a worker thread: decode subsampled, scale to at most 1280 px, apply the EXIF
     * rotation, compress until the data URL fits, then hand it to Fire.putPhoto. The local file is
     * deleted after a successful upload or when it stays too large, and kept on any other failure.
     */
    fun uploadFieldPhoto(f: File, note: String) {
        toast("กำลังย่อรูป…")
        Thread {
            try {
                // open, downscale to <=1280px, correct orientation, re-encode smaller
                val opt0 = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(f.absolutePath, opt0)
                // The bounds-only decode yields the image size without allocating pixels.
                val maxDim = max(opt0.outWidth, opt0.outHeight)
                // Example: a 4000 px photo gets sampleFor(4000, 1280) = 2, since 4000 / 2 = 2000
                // is no longer above 2560.
                val opt = BitmapFactory.Options().apply { inSampleSize = sampleFor(maxDim, 1280) }
                var bmp = BitmapFactory.decodeFile(f.absolutePath, opt) ?: throw Exception("อ่านรูปไม่ได้")
                val mx = max(bmp.width, bmp.height)
                // Example continued: the decoded 2000 x 1500 image gets sc = 0.64 and becomes 1280
                // x 960.
                if (mx > 1280) {
                    val sc = 1280f / mx
                    val scaled = Bitmap.createScaledBitmap(bmp, (bmp.width * sc).toInt().coerceAtLeast(1),
                                                           (bmp.height * sc).toInt().coerceAtLeast(1), true)
                    // createScaledBitmap can return the same instance, so the source is recycled
                    // only when a new bitmap came back.
                    if (scaled !== bmp) { bmp.recycle(); bmp = scaled }
                }
                try {
                    // Rotation follows the EXIF orientation tag; any error leaves the bitmap as
                    // decoded.
                    val deg = when (ExifInterface(f.absolutePath).getAttributeInt(
                        ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> 90f; ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                        ExifInterface.ORIENTATION_ROTATE_270 -> 270f; else -> 0f }
                    if (deg != 0f) {
                        val rot = android.graphics.Matrix().apply { postRotate(deg) }
                        val rb = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, rot, true)
                        if (rb !== bmp) { bmp.recycle(); bmp = rb }
                    }
                } catch (_: Throwable) {}
                // step JPEG quality down from q=62 by 12 (stopping at 25 or below) until the
                // base64 data URL is shorter than 660000 characters
                var bytes = ByteArray(0); var q = 62
                while (true) {
                    ByteArrayOutputStream().also { bos ->
                        bmp.compress(Bitmap.CompressFormat.JPEG, q, bos); bytes = bos.toByteArray()
                    }
                    // Base64 text for n bytes is 4 * ceil(n / 3) characters, and the 23 added in
                    // the check is the length of the data-URL prefix. Example: 480000 bytes give
                    // 640000 + 23, under 660000, so quality 62 is kept.
                    val b64len = 4 * ((bytes.size + 2) / 3)
                    // The qualities tried are 62, 50, 38, 26 and 14; the loop ends at the first
                    // that fits or after 14.
                    if (b64len + 23 < 660000 || q <= 25) break
                    q -= 12
                }
                val b64 = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                if (b64.length >= 700_000) {   // still too large → give up and drop the file
                    runOnUiThread { toast("รูปใหญ่เกินไป — ลองถ่ายใหม่") }
                    try { f.delete() } catch (_: Exception) {}
                    return@Thread
                }
                // attach the last known fix only if it is at most 3 minutes old
                val freshLoc = TeamService.lastKnownForSos
                // A fix with a negative age also fails the range check and is left out.
                val loc = if (freshLoc != null && (System.currentTimeMillis() - freshLoc.time) in 0..180_000L)
                              freshLoc else null
                // w and h are the size of the bitmap that was encoded, after scaling and rotation.
                val data = hashMapOf<String, Any?>("by" to TeamState.selfId, "cs" to TeamState.callsign, "note" to note, "img" to b64,
                    "w" to bmp.width, "h" to bmp.height)
                // Coordinates are attached only when the fix passed the freshness check.
                if (loc != null) { data["lat"] = loc.latitude; data["lon"] = loc.longitude }
                // The bitmap is recycled only after its size has been copied into data.
                bmp.recycle()
                runOnUiThread { toast("กำลังส่งรูป (${bytes.size/1024} KB)…") }
                // err is null on success; on failure only a toast is shown and the local file
                // stays in cacheDir.
                Fire.putPhoto(applicationContext, TeamState.team, data) { err ->
                    if (err == null) {
                        try { f.delete() } catch (_: Exception) {}
                        pendPrefs().edit().remove("pending_photo").apply()   // uploaded — nothing left to recover
                        runOnUiThread { toast("ส่งรูปให้ ศปก.แล้ว ✓") }
                    } else runOnUiThread { toast("ส่งรูปไม่สำเร็จ: $err") }
                }
            
            } catch (ex: Throwable) { runOnUiThread { toast("ส่งรูปไม่สำเร็จ: ${ex.message}") } }
        }.start()
    }

    /**
     * Takes and clears pendingExport first, so a null URI from a cancelled dialog also drops the
     * job. Format codes: 0 GPX, 1 KML, 2 KMZ; the file is written on a worker thread.
     */
    private fun runExport(uri: Uri?) {
        val job = pendingExport; pendingExport = null
        if (uri == null || job == null) return
        val label = when (job.fmt) { 1 -> "KML"; 2 -> "KMZ"; else -> "GPX" }
        Thread {
            try {
                contentResolver.openOutputStream(uri)!!.use { os ->
                    when (job.fmt) {
                        1 -> os.write(Kml.document(job.wpts, job.tracks, CAT_NAMES, CAT_COLORS, docName = job.docName).toByteArray(Charsets.UTF_8))
                        2 -> Kml.writeKmz(os, job.wpts, job.tracks, CAT_NAMES, CAT_COLORS, job.photoFiles, job.docName)
                        // GPX holds either the waypoints or, when there are none, the first track;
                        // the callers in this class pass one kind or the other.
                        0 -> os.write((if (job.wpts.isNotEmpty()) Gpx.waypoints(job.wpts) else Gpx.track(job.tracks[0].name, job.tracks[0].points)).toByteArray(Charsets.UTF_8))
                    }
                }
                runOnUiThread { toast("ส่งออก $label แล้ว ✓") }
            
            } catch (ex: Throwable) { runOnUiThread { toast("ส่งออกไม่สำเร็จ: ${ex.message}") } }
        }.start()
    }

    /**
     * Order matters: the osmdroid configuration is loaded before the layout with the map is
     * inflated, the binding and db exist before markers and layers are restored, and the
     * permission request comes last.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = getSharedPreferences("fieldmap", MODE_PRIVATE)

        // osmdroid config
        Configuration.getInstance().apply {
            load(this@MainActivity, getSharedPreferences("osmdroid", MODE_PRIVATE))
            userAgentValue = packageName
            osmdroidBasePath = File(getExternalFilesDir(null), "osmdroid").apply { mkdirs() }
            osmdroidTileCache = File(osmdroidBasePath, "tiles").apply { mkdirs() }
            tileFileSystemCacheMaxBytes = 4L * 1024 * 1024 * 1024   // 4 GB
            tileFileSystemCacheTrimBytes = 3800L * 1024 * 1024      // 3800 MB
            setExpirationExtendedDuration(1000L * 60 * 60 * 24 * 365)   // ถือว่าหมดอายุ 1 ปี
            setExpirationOverrideDuration(1000L * 60 * 60 * 24 * 365)   // บังคับอายุ cache 1 ปี
            setTileDownloadThreads(8)             // โหลดแผนที่พร้อมกัน 8 เส้น
            setTileDownloadMaxQueueSize(64)
            setTileFileSystemThreads(8)           // อ่าน/เขียน cache ไฟล์ 8 เส้น
            setTileFileSystemMaxQueueSize(64)
            // in-memory tile cache
            setCacheMapTileCount(32)
            setCacheMapTileOvershoot(2)
        }

        b = ActivityMainBinding.inflate(layoutInflater)
        setContentView(b.root)

        // db has to exist before the waypoint markers are loaded below.
        db = AppDb(this)

        val map = b.map
        map.setMultiTouchControls(true)
        // ปุ่มซูม (+/-): ชิดซ้าย กึ่งกลางแนวตั้ง
        // SHOW_AND_FADEOUT = แสดงแล้วค่อยจางหายไป
        map.zoomController.setVisibility(org.osmdroid.views.CustomZoomButtonsController.Visibility.SHOW_AND_FADEOUT)
        // A failure while positioning the zoom buttons leaves their default position.
        try { map.zoomController.display.setPositions(false,
            org.osmdroid.views.CustomZoomButtonsDisplay.HorizontalPosition.LEFT,
            org.osmdroid.views.CustomZoomButtonsDisplay.VerticalPosition.CENTER) } catch (_: Exception) {}
        map.maxZoomLevel = 21.0   // default

        // Center and zoom saved by onPause; the first launch uses zoom 14 and a fixed default
        // center.
        map.controller.setZoom(prefs.getFloat("zoom", 14f).toDouble())
        map.controller.setCenter(GeoPoint(prefs.getFloat("lat", 7.0086f).toDouble(),
            prefs.getFloat("lon", 100.4747f).toDouble()))

        // keep max zoom at 21
        map.addMapListener(object : org.osmdroid.events.MapListener {
            override fun onScroll(e: org.osmdroid.events.ScrollEvent?): Boolean = false
            // Whenever a zoom event sees a maximum below 20.9, it is set back to 21.
            override fun onZoom(e: org.osmdroid.events.ZoomEvent?): Boolean {
                // อนุญาตซูมถึงระดับ 21 เสมอ
                if (b.map.maxZoomLevel < 20.9) b.map.maxZoomLevel = 21.0
                updateCoordBar()
                return false
            }
        })

        // map events → MapEventsReceiver
        map.overlays.add(MapEventsOverlay(this))

        // rotation gesture (หมุนแผนที่ 2 นิ้ว)
        val rotate = RotationGestureOverlay(map).apply { isEnabled = true }
        map.overlays.add(rotate)

        // scale bar
        val scale = ScaleBarOverlay(map).apply { setAlignBottom(true) }
        map.overlays.add(scale)

        // compass
        val compassProvider = InternalCompassOrientationProvider(this)
        // This compass overlay has its own orientation provider, separate from rotListener.
        val compass = CompassOverlay(this, compassProvider, map).apply { enableCompass() }
        map.overlays.add(compass)

        // update the coordinate bar on scroll/zoom
        map.addMapListener(object : org.osmdroid.events.MapListener {
            override fun onScroll(event: org.osmdroid.events.ScrollEvent?): Boolean { updateCoordBar(); return false }
            override fun onZoom(event: org.osmdroid.events.ZoomEvent?): Boolean { updateCoordBar(); return false }
        })

        // grid overlay (พิกัดกริด)
        val grid = GridOverlay(map).apply { isEnabled = prefs.getBoolean("grid", false) }
        // gridOverlay is kept so the layers menu can show and toggle its state.
        map.overlays.add(grid); gridOverlay = grid

        // compass rose
        val rose = CompassRoseOverlay(map)
        map.overlays.add(rose); roseOverlay = rose

        // target tip overlay
        val tip = TargetTipOverlay(map); map.overlays.add(tip); tipOverlay = tip

        // DEM base dir
        Dem.baseDir = File(getExternalFilesDir(null), "dem").apply { mkdirs() }

        // load waypoints
        db.waypoints().forEach(::addMarker)

        // apply saved layer
        applyLayer(prefs.getString("layer", "osm") ?: "osm")

        // load map overlays registry → add visible ones
        loadOverlayRegistry()
        // The registry is loaded in full; only entries marked visible get an image overlay now.
        overlayInfos.filter { it.visible }.forEach { addOverlayToMap(it) }

        // load MBTiles layers, recover orphaned tiles, attach visible ones
        loadMbRegistry()
        // Recovery runs after the registry is loaded, so files already listed are recognised by
        // path and not added twice.
        recoverOrphanMbTiles()
        mbLayers.filter { it.visible }.forEach { attachMbLayer(it) }

        setupButtons()
        updateCoordBar()
        // Night mode is reapplied from the stored flag; setNightMode writes the flag back.
        if (prefs.getBoolean("night", false)) setNightMode(true)
        maybeResumeTeam()
        checkForUpdate()

        // Without a location grant the permission request runs first, and its callback adds the
        // own-position overlay.
        if (!hasLocPerm()) requestPerms() else enableMyLocation()
    }

    /**
     * Returns "?" when the package info cannot be read.
     */
    private fun appVersionName(): String = try {
        packageManager.getPackageInfo(packageName, 0).versionName ?: "?"
    } catch (_: Exception) { "?" }

    /**
     * Uses the deprecated int versionCode; 0 on failure, which makes any positive remote code
     * count as newer.
     */
    private fun currentVersionCode(): Int = try {
        @Suppress("DEPRECATION") packageManager.getPackageInfo(packageName, 0).versionCode
    } catch (_: Exception) { 0 }

    /**
     * Fetches a JSON version file on a worker thread with 4 s timeouts and offers an update only
     * when its versionCode is above the installed one and differs from the code the user chose to
     * skip. The "update_url" preference overrides the address; every error is ignored.
     */
    private fun checkForUpdate() {
        val verUrl = prefs.getString("update_url", null) ?: "https://app-updates.example/version.json"
        Thread {
            try {
                val conn = (java.net.URL(verUrl).openConnection() as java.net.HttpURLConnection).apply {
                    connectTimeout = 4000; readTimeout = 4000
                }
                val body = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                val j = JSONObject(body)
                val remoteCode = j.optInt("versionCode", 0)
                val remoteName = j.optString("versionName", "")
                val url  = j.optString("url", "https://app-updates.example/download")
                val notes = j.optString("notes", "")
                if (remoteCode <= currentVersionCode()) return@Thread
                // ผู้ใช้เลือกข้ามเวอร์ชันนี้ไว้แล้ว
                if (remoteCode == prefs.getInt("skip_update_code", -1)) return@Thread
                // isFinishing prevents showing a dialog on an activity that is closing.
                runOnUiThread { if (!isFinishing) showUpdateDialog(remoteCode, remoteName, url, notes) }
            } catch (_: Exception) { /* ไม่มีเน็ต / เซิร์ฟเวอร์ล่ม → เงียบ ไม่กวน */ }
        }.start()
    }

    /**
     * Three choices: open the download link, postpone, or store remoteCode in "skip_update_code"
     * so checkForUpdate stays quiet for that version.
     */
    private fun showUpdateDialog(remoteCode: Int, remoteName: String, url: String, notes: String) {
        val msg = (if (notes.isNotBlank()) "มีอะไรใหม่:\n$notes\n\n" else "") +
            "แนะนำให้อัปเดตเป็นเวอร์ชันปัจจุบัน — ติดตั้งทับได้เลย ข้อมูลไม่หาย"
        AlertDialog.Builder(this)
            .setTitle("🆕 มีเวอร์ชันใหม่  v$remoteName")
            .setMessage(msg)
            .setPositiveButton("⬇ ดาวน์โหลดอัปเดต") { _, _ ->
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (_: Exception) { toast("เปิดลิงก์ดาวน์โหลดไม่ได้") }
            }
            .setNeutralButton("ภายหลัง", null)
            .setNegativeButton("ข้ามเวอร์ชันนี้") { _, _ ->
                prefs.edit().putInt("skip_update_code", remoteCode).apply()
            }
            .show()
    }

    /**
     * Receivers are registered as not exported, so only broadcasts from this app reach them; the
     * direct onTrackUpdate and onTeamUpdate calls below catch up on changes made while paused.
     */
    override fun onResume() {
        super.onResume()
        b.map.onResume()
        ContextCompat.registerReceiver(this, trackReceiver, IntentFilter("com.r9.fieldmap.TRACK_UPDATE"), ContextCompat.RECEIVER_NOT_EXPORTED)
        ContextCompat.registerReceiver(this, tileReceiver, IntentFilter("com.r9.fieldmap.TILE_PROGRESS"), ContextCompat.RECEIVER_NOT_EXPORTED)
        // Reattach to a running tile build, otherwise reconcile the MBTiles layers
        if (TileBuildState.running && tileProgressDialog == null) showTileProgress()
        else if (!TileBuildState.running) reconcileMbLayers()
        ContextCompat.registerReceiver(this, teamReceiver, IntentFilter(TeamService.ACTION_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED)
        onTrackUpdate(); onTeamUpdate()
        // Set here and cleared again in onPause.
        TeamService.foreground = true
        // refresh loc on resume
        if (hasLocPerm()) {
            // Each provider is requested in its own try, so a failing provider does not block the
            // other.
            try { lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000L, 0f, watchListener) } catch (_: Exception) {}
            try { lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 8000L, 0f, watchListener) } catch (_: Exception) {}
        }
        // quiet suppresses the no-sensor toast that would otherwise appear on every resume.
        ensureSensor(quiet = true)
    }

    /**
     * Mirrors onResume: receivers, watch updates and the rotation sensor are released and the map
     * position is saved. navListener is not removed here, so navigation updates keep arriving
     * while paused.
     */
    override fun onPause() {
        b.map.onPause()
        try { unregisterReceiver(trackReceiver) } catch(e:Exception) {}
        try { unregisterReceiver(tileReceiver) } catch(e:Exception) {}
        try { unregisterReceiver(teamReceiver) } catch(e:Exception) {}
        try { lm.removeUpdates(watchListener) } catch(e:Exception) {}
        TeamService.foreground = false
        try {
            val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
            sm.unregisterListener(rotListener)
        } catch (e: Exception) {}
        // Cleared together with the unregister so ensureSensor registers again on the next resume.
        sensorOn = false
        // Save map position and zoom
        prefs.edit()
            .putFloat("lat", b.map.mapCenter.latitude.toFloat())
            .putFloat("lon", b.map.mapCenter.longitude.toFloat())
            .putFloat("zoom", b.map.zoomLevelDouble.toFloat())
            .apply()
        super.onPause()
    }

    /**
     * Navigation updates are removed here rather than in onPause.
     */
    override fun onDestroy() {
        lm.removeUpdates(navListener)
        // Shut down the TTS engine
        try {
            tts?.stop()
            tts?.shutdown()
        } catch (e: Exception) { /* best effort */ }
        tts = null
        super.onDestroy()
    }

    /**
     * ตั้งค่าปุ่มบนแผนที่ เมนู และกล่องโต้ตอบของแต่ละปุ่ม
     */
    private fun setupButtons() {
        // 🎯 ตำแหน่งเรา
        b.fabLocate.setOnClickListener {
            // Without permission the request runs and this tap ends; follow mode changes on a
            // later tap.
            if (!hasLocPerm()) { requestPerms(); return@setOnClickListener }
            // enableMyLocation returns at once when the overlay already exists.
            enableMyLocation()
            val ml = myLoc ?: return@setOnClickListener
            // Each tap flips follow mode; switching it on also pans to the last own position the
            // overlay knows.
            if (ml.isFollowLocationEnabled) {
                ml.disableFollowLocation(); toast(getString(R.string.follow_off))
            } else {
                ml.enableFollowLocation()
                ml.myLocation?.let { b.map.controller.animateTo(it) }
                toast(getString(R.string.follow_on))
            }
        }

        // 🗂 แผนที่ + เลเยอร์ + แผนที่นำเข้าอื่น ๆ
        b.fabLayers.setOnClickListener {
            // ── เมนูเดียว รวม "เลือกแผนที่" + "เลเยอร์เสริม" + ตัวเลือกอื่น ๆ ──
            val labels = ArrayList<String>()
            // Labels and actions are filled in step, so the clicked index selects the matching
            // action.
            val actions = ArrayList<() -> Unit>()
            fun add(label: String, act: () -> Unit) { labels.add(label); actions.add(act) }

            // ── แผนที่ ──
            add("OSM มาตรฐาน", ApplyOsmLayerAction(this))
            add("ภูมิประเทศ (OpenTopoMap)", ApplyTopoLayerAction(this))
            add("ดาวเทียม (Esri)", ApplySatLayerAction(this))
            // แหล่งแผนที่ที่ผู้ใช้เพิ่มเอง
            customSources().forEachIndexed { ci, p -> add("🌐 ${p.first}", ApplyCustomLayerAction(this, ci)) }

            // ── เลเยอร์ ──
            for (ml in mbLayers) {
                add("🗺 ${ml.name}${if (ml.visible) "  ✓ (แสดงอยู่)" else ""}", ToggleMbLayerAction(this, ml))
            }

            add("แผนที่ออฟไลน์ (.mbtiles)", ApplyOfflineLayerAction(this))
            add("➕ นำเข้าไฟล์แผนที่ออฟไลน์", PickMbtilesAction(this))
            add("⬇ ดาวน์โหลดพื้นที่นี้ไว้ใช้ออฟไลน์", ShowDownloadDialogAction(this))
            add("🗺 นำเข้าแผนที่ซ้อน GeoTIFF (.tif)", PickTiffAction(this))
            add("จัดการแผนที่ซ้อนแบบภาพ (${overlayInfos.size})", ShowOverlayManagerAction(this))
            add("🗂 จัดการเลเยอร์ถาวร (${mbLayers.size})", ShowMbLayerManagerAction(this))
            add(if (gridOverlay?.isEnabled == true) "กริด MGRS: เปิด ✓" else "กริด MGRS: ปิด", ToggleGridAction(this))
            add("⛰ โหลดข้อมูลความสูง (DEM) บริเวณนี้", DownloadDemAction(this))

            // ── ตัวเลือกอื่น ──
            add("➕ เพิ่ม/จัดการชั้นแผนที่จาก URL", ManageCustomSourcesAction(this))
            // ── นำทาง + ตัวเลือกอื่น ──
            add(
                if (Router.isAvailable(this)) "🚗 นำเข้ากราฟถนนใหม่ (มีแล้ว ✓)"
                else "🚗 นำเข้ากราฟถนน (นำทางตามถนน)",
                PickGraphFileAction(this))
            add(if (prefs.getBoolean("crosshair", true)) "✛ กากบาทกลางจอ: เปิด ✓"
                else "✛ กากบาทกลางจอ: ปิด", ToggleCrosshairAction(this))

            AlertDialog.Builder(this)
                .setTitle(R.string.layers)
                .setMenuItems(labels.toTypedArray(), ActionListClick(actions))
                .show()
        }

        // ── แถบสถานะ: แตะ = เมนูวางเส้นทาง / หยุดนำทาง ──
        b.statusBar.setOnClickListener {
            // A status bar tap only acts during route planning (route menu) or navigation (stop
            // prompt); otherwise it does nothing.
            when {
                planningRoute -> {
                    // RoutePlanningClick receives only the index, so this order must match its
                    // handling.
                    val items = arrayOf("▶ เริ่มนำทางตามจุดเช็ค (${routePts.size} จุด)", "ถอนจุดล่าสุด", "ยกเลิกการวางเส้นทาง")
                    AlertDialog.Builder(this).setTitle("เส้นทางนำทาง (จุดสุดท้าย = ปลายทาง)")
                        .setMenuItems(items, RoutePlanningClick(this)).setNegativeButton(R.string.close, null).show()
                }
                navTarget != null -> AlertDialog.Builder(this)
                    .setMessage("หยุดนำทาง?")
                    .setPositiveButton("หยุด") { _, _ -> stopNavigation() }
                    .setNegativeButton(R.string.cancel, null).show()
            }
        }

        // 📏 วัดระยะ / พื้นที่
        b.fabMeasure.setOnClickListener {
            // กำลังวางเส้นทาง → ยกเลิกการวางเส้นทางก่อนวัดระยะ
            if (planningRoute) exitRoutePlanning(true)
            if (areaMeasuring) { // กำลังวัดพื้นที่อยู่ → แตะอีกที = ยกเลิก/หยุด
                areaMeasuring = false; areaPts.clear()
                if (!TrackState.running) hideStatus() else onTrackUpdate()
                return@setOnClickListener
            }
            // Distance mode is a toggle; leaving it clears the red line and restores the recording
            // status when a track is running.
            measuring = !measuring
            if (measuring) {
                showStatus("โหมดวัดระยะ: แตะแผนที่เพื่อเพิ่มจุด")
            } else {
                clearMeasure()
                if (!TrackState.running) hideStatus() else onTrackUpdate()
            }
        }
        // 🔎 แปลงพิกัด / ไปยังพิกัด
        b.fabSearch.setOnClickListener { showCoordConverter() }
        // 🎙 PTT (กดค้าง = เริ่ม · ปล่อย = หยุด)
        b.fabPtt.setOnTouchListener { v, ev ->
            when (ev.action) {
                // ACTION_DOWN starts recording and UP or CANCEL stops and sends; returning true
                // consumes the touch, which is why performClick is called explicitly.
                android.view.MotionEvent.ACTION_DOWN -> { pttStart(); true }
                android.view.MotionEvent.ACTION_UP, android.view.MotionEvent.ACTION_CANCEL -> { pttStop(); v.performClick(); true }
                else -> false
            }
        }

        // Tap toggles heading-up; a long press shows or hides the compass panel.
        b.fabCompass.setOnClickListener { toggleHeadingUp() }
        b.fabCompass.setOnLongClickListener { toggleCompass(); true }
        b.compassClose.setOnClickListener { hideCompassPanel() }
        // 📍 + = เพิ่มจุดหมายกลางจอ | กดค้าง = เปิดแปลงพิกัด
        b.pinChip.setOnClickListener {
            // The chip adds a waypoint at the map center, where the crosshair is shown.
            val c = b.map.mapCenter
            showAddWaypoint(GeoPoint(c.latitude, c.longitude))
        }
        b.pinChip.setOnLongClickListener {
            val c = b.map.mapCenter
            showCoordConverter(GeoPoint(c.latitude, c.longitude))   // กดค้าง = แปลงพิกัด
            true
        }
        applyCrosshair(prefs.getBoolean("crosshair", true))         // กากบาทกลางจอ
        // The corner logo is built once here from two drawables.
        applyLogo()
        // 🛑 หยุดนำทาง
        b.fabStopNav.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("หยุดนำทาง?")
                .setMessage("หยุดนำทางไป $navName" +
                    if (autoNavTrack) "\n(เส้นทางที่เดินมาถูกบันทึกเก็บไว้ให้แล้ว)" else "")
                .setPositiveButton("หยุดนำทาง") { _, _ -> stopNavigation() }
                .setNegativeButton(R.string.cancel, null).show()
        }

        // 🚶 บันทึกเส้นทาง: แตะ = เริ่มบันทึก · แตะอีกที = เมนู หยุด / นำทางย้อนกลับ
        b.fabTrack.setOnClickListener {
            // While recording, the button opens a stop or backtrack menu; otherwise it starts
            // TrackService in the foreground, keeps the screen on and may ask about battery
            // limits.
            if (TrackState.running) {
                AlertDialog.Builder(this)
                    .setTitle("กำลังบันทึก (${TrackState.pointCount} จุด, ${fmtDist(TrackState.distanceM)})")
                    .setMenuItems(arrayOf("หยุดบันทึกเส้นทาง", "↩ นำทางย้อนกลับไปจุดเริ่มต้น"), ChoiceDialogClick(this))
                    .setNegativeButton(R.string.cancel, null).show()
            } else {
                if (!hasLocPerm()) { requestPerms(); return@setOnClickListener }
                // Track names use a Thai-locale day, month and time.
                val name = "เส้นทาง " + SimpleDateFormat("d MMM HH:mm", Locale("th")).format(Date())
                ContextCompat.startForegroundService(this,
                    Intent(this, TrackService::class.java).putExtra("name", name))
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)  // จอไม่ดับขณะเดิน
                toast("เริ่มบันทึกเส้นทาง")
                promptBatteryIfNeeded()
            }
        }

        // 🆘 SOS — แตะหรือกดค้าง = onSosPressed()
        b.fabSos.setOnClickListener { onSosPressed() }
        b.fabSos.setOnLongClickListener { onSosPressed(); true }

        // ⋯ เพิ่มเติม — รวมฟังก์ชันอื่น ๆ ไว้ในเมนูเดียว
        b.fabMore.setOnClickListener {
            val labels = ArrayList<String>(); val actions = ArrayList<() -> Unit>()
            fun add(label: String, act: () -> Unit) { labels.add(label); actions.add(act) }

            add("🚩 วางเส้นทางนำทาง (จุดเช็ค)", EnterRoutePlanningAction(this))
            add("🎯 เครื่องมือแผนที่ทหาร", ShowMilToolsAction(this))
            // Team-related entries depend on TeamState.sharing, so row positions shift, but each
            // action is added together with its label.
            add(if (TeamState.sharing) "👥 ทีม: ออนไลน์ (${TeamState.members.size}) ✓" else "👥 ทีม — เห็นตำแหน่งกัน", ShowTeamDialogAction(this))
            add(if (TeamState.sharing) "💬 แชททีม (${TeamState.chat.size})" else "💬 แชททีม", OpenTeamChatAction(this))
            // สถานะ — เฉพาะตอนอยู่ในห้องทีม
            if (TeamState.sharing) {
                val stNow = STATUS_LABELS[TeamState.status]
                add(if (stNow != null) "📍 สถานะ: $stNow (แตะเปลี่ยน)" else "📍 แจ้งสถานะให้ ศปก.", ShowStatusDialogAction(this))
                add("📷 ถ่ายรูปส่ง ศปก. (แนบพิกัด)", TakeFieldPhotoAction(this))
            }
            add(if (silentMode()) "🔇 โหมดเงียบ: เปิด ✓ (ปิดเสียง/สั่น)" else "🔊 โหมดเงียบ: ปิด", ToggleSilentModeAction(this))
            if (TeamState.sharing) add("🚪 ออกจากทีม (หยุดแชร์ตำแหน่ง)", LeaveMissionAction(this))
            add("หมุดทั้งหมด", ShowWaypointListAction(this))
            add("📁 โฟลเดอร์พิกัด", ShowFolderManagerAction(this))
            add("เส้นทางที่บันทึก", ShowTrackListAction(this))
            add("แปลงพิกัด / ไปยังพิกัด", ShowCoordConverterAction(this))
            add("📊 สถานะ GPS / สถิติ", ShowStatsDialogAction(this))
            add("☀ ดวงอาทิตย์–ดวงจันทร์", ShowSunMoonAction(this))
            add(if (nightMode) "🌙 โหมดกลางคืน: เปิด ✓" else "🌙 โหมดกลางคืน: ปิด", ToggleNightModeAction(this))
            add("📤 แชร์ตำแหน่งฉัน", ShareMyLocationAction(this))
            add("📥 นำเข้าพิกัด/ข้อมูล (CSV · GPX · KML · KMZ)", PickAnyFileAction(this))
            add("📤 ส่งออกหมุดทั้งหมด (GPX · KML · KMZ)", ExportWaypointsAction(this))
            add("💾 สำรอง / กู้ข้อมูล", ShowBackupDialogAction(this))
            add(if (isIgnoringBattery()) "⚙ ทำงานพื้นหลัง ✓" else "⚙ ทำงานพื้นหลัง (ควรตั้งค่า!)", ShowBackgroundSettingsAction(this))
            add("🚪 ออกจากแอป", ConfirmExitAppAction(this))

            AlertDialog.Builder(this)
                .setTitle(R.string.more)
                .setMenuItems(labels.toTypedArray(), ActionListClick(actions))
                .show()
        }

        // ⊕ แตะแถบพิกัด → สลับรูปแบบพิกัด (3 แบบ)
        b.coordBar.setOnClickListener {
            // Cycles 0, 1, 2, 0: decimal degrees, MGRS and UTM, as read by updateCoordBar.
            val mode = (prefs.getInt("coordmode", 0) + 1) % 3
            prefs.edit().putInt("coordmode", mode).apply()
            updateCoordBar()
        }
    }

    /**
     * Map tap handler: route planning comes first, then area measuring, then distance measuring;
     * returning false when no tool is active lets other overlays handle the tap.
     */
    override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
        if (planningRoute) {                       // วางหมุดเส้นทาง
            routePts.add(p); addRouteMarker(p, routePts.size); updateRoutePreview()
            return true
        }
        if (areaMeasuring) {                       // ปักมุมพื้นที่
            areaPts.add(p)
            // The polygon is made on the first corner and added to toolOverlays so clearTools
            // removes it as well.
            if (areaPoly == null) {
                areaPoly = Polygon(b.map).apply {
                    outlinePaint.color = Color.parseColor("#00897B")
                    outlinePaint.strokeWidth = 5f
                    fillPaint.color = 0x3300897B
                }
                b.map.overlays.add(areaPoly); toolOverlays.add(areaPoly!!)
            }
            areaPoly!!.setPoints(areaPts.toList())
            // พื้นที่ + รอบรูป
            val ring = areaPts.map { CoordUtil.LL(it.latitude, it.longitude) }
            // Area comes from GeoMath.areaSqM on the ring; the perimeter adds every edge including
            // the closing one, so corners A, B, C give AB + BC + CA.
            val area = GeoMath.areaSqM(ring)
            var perim = 0.0
            for (i in areaPts.indices) perim += areaPts[i].distanceToAsDouble(areaPts[(i + 1) % areaPts.size])
            // Fewer than 3 corners cannot enclose an area, so only the number of the next corner
            // is shown.
            showStatus(
                if (areaPts.size < 3) "วัดพื้นที่: แตะมุมที่ ${areaPts.size + 1}"
                else "พื้นที่ ${fmtArea(area)} · รอบรูป ${fmtDist(perim)} (${areaPts.size} มุม) — ออกจากโหมดที่ปุ่มวัดระยะ"
            )
            b.map.invalidate(); return true
        }
        if (!measuring) return false               // วัดระยะ
        measurePts.add(p)
        // The line is created on the first point; it is not in toolOverlays, because clearMeasure
        // owns it.
        if (measureLine == null) {
            measureLine = Polyline(b.map).apply { outlinePaint.color = Color.RED; outlinePaint.strokeWidth = 6f }
            b.map.overlays.add(measureLine)
        }
        measureLine!!.setPoints(measurePts.toList())
        // ระยะรวมทุกช่วง
        var total = 0.0
        // The total adds consecutive segments, and the last segment and its bearing are shown
        // separately. Example: points 300 m and then 400 m apart give a total of 700 m with the
        // last segment 400 m.
        for (i in 1 until measurePts.size) total += measurePts[i - 1].distanceToAsDouble(measurePts[i])
        val n = measurePts.size
        val stats = if (n < 2) "โหมดวัดระยะ: แตะจุดถัดไป (วางจุดแรกแล้ว)" else {
            val a = measurePts[n - 2]; val c = measurePts[n - 1]
            val seg = a.distanceToAsDouble(c)
            "ระยะรวม ${fmtDist(total)} ($n จุด) · ช่วงล่าสุด ${fmtDist(seg)} · เข็มทิศ ${brngDeg(a, c)}°"
        }
        showStatus(stats)
        b.map.invalidate(); return true
    }

    // กด-ค้างบนแผนที่ = เพิ่มจุดที่ตำแหน่งนี้
    override fun longPressHelper(p: GeoPoint): Boolean {
        showAddWaypoint(p); return true
    }

    // ---------- แผนที่ ----------
    private fun offlineFiles(): Array<File> =
        File(getExternalFilesDir(null), "maps").listFiles {
            // Extension checks ignore case; listFiles returns null when the maps folder does not
            // exist, and the elvis turns that into an empty array.
            it.name.endsWith(".mbtiles", true) || it.name.endsWith(".sqlite", true) ||
                it.name.endsWith(".gemf", true) || it.name.endsWith(".zip", true)
        } ?: emptyArray()

    /**
     * Switches the base map. "offline" uses every local map file through an OfflineTileProvider
     * with the network off; with no files or on failure it falls through to the online branch as
     * "osm". Other keys are "topo", "sat", "custom:<index>", and anything else means OSM; the
     * effective key is stored as the "layer" preference.
     */
    fun applyLayer(key: String) {
        val m = b.map
        if (key == "offline") {                          // ออฟไลน์ = อ่านไฟล์แผนที่ในโฟลเดอร์ maps
            val files = offlineFiles()
            if (files.isNotEmpty()) {
                try {
                    m.setTileProvider(
                        OfflineTileProvider(SimpleRegisterReceiver(applicationContext), files))
                    m.setUseDataConnection(false)        // ห้ามยิงเน็ตตอนมีไฟล์
                    m.setTileSource(org.osmdroid.tileprovider.tilesource.TileSourceFactory.DEFAULT_TILE_SOURCE)
                    m.setMaxZoomLevel(21.0)
                    prefs.edit().putString("layer", "offline").apply()
                    m.invalidate()
                    return
                } catch (e: Exception) {
                    toast("เปิดแผนที่ออฟไลน์ไม่ได้: ${e.message}")
                }
            } else toast("ยังไม่มีไฟล์แผนที่ออฟไลน์ — นำเข้าไฟล์ .mbtiles ก่อน")
        }
        // ไม่ใช่ออฟไลน์ หรือ ออฟไลน์ล้มเหลว → ใช้ผู้ให้บริการเน็ต
        m.setTileProvider(MapTileProviderBasic(applicationContext))
        m.setUseDataConnection(true)
        // A failed offline layer is stored as "osm", so the next start opens OSM.
        val eff = if (key == "offline") "osm" else key
        when {
            eff == "topo" -> m.setTileSource(openTopo)
            eff == "sat"  -> m.setTileSource(esriSat)
            eff.startsWith("custom:") -> {
                // A malformed index becomes -1, which getOrNull turns into null and the OSM
                // fallback.
                val i = eff.substringAfter(":").toIntOrNull() ?: -1
                val src = customSources().getOrNull(i)
                // The source replaces {z}, {x} and {y} in the template for each tile. Example: a
                // template ending /{z}/{x}/{y}.png with zoom 12, x 3245, y 1950 ends
                // /12/3245/1950.png.
                if (src != null) m.setTileSource(
                    object : OnlineTileSourceBase("custom$i", 0, DEEP_MAX, 256, ".png",
                        arrayOf<String>(src.second), "© " + src.first) {
                        // แทน {z} {x} {y} ในเทมเพลต URL
                        override fun getTileURLString(pMapTileIndex: Long): String =
                            src.second.replace("{z}", MapTileIndex.getZoom(pMapTileIndex).toString())
                                .replace("{x}", MapTileIndex.getX(pMapTileIndex).toString())
                                .replace("{y}", MapTileIndex.getY(pMapTileIndex).toString())
                    })
                else m.setTileSource(osmStd)
            }
            else -> m.setTileSource(osmStd)
        }
        m.setMaxZoomLevel(21.0)
        prefs.edit().putString("layer", eff).apply(); m.invalidate()
    }

    // แผนที่ออนไลน์ใส่ได้เอง — เทมเพลต XYZ {z}/{x}/{y} (ระดับลึกสุดต่อรายการ)
    private fun customSources(): List<Triple<String, String, Int>> = try {
        // Stored as a JSON array of objects with name, url and max; max defaults to 19 and any
        // parse error yields an empty list.
        val arr = JSONArray(prefs.getString("custom_sources", "[]") ?: "[]")
        (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            Triple(o.getString("name"), o.getString("url"), o.optInt("max", 19))
        }
    } catch (e: Exception) { emptyList() }

    /**
     * Rewrites the whole list; "custom:<i>" layer keys refer to positions in it, so removing an
     * entry shifts the index of every later one.
     */
    private fun saveCustomSources(list: List<Triple<String, String, Int>>) {
        val arr = JSONArray()
        for (s in list) {
            arr.put(JSONObject().apply {
                put("name", s.first); put("url", s.second); put("max", s.third)
            })
        }
        prefs.edit().putString("custom_sources", arr.toString()).apply()
    }

    private fun addCustomSourceDialog() {
        val nameE = EditText(this).apply { hint = "ชื่อชั้นแผนที่" }
        val urlE = EditText(this).apply { hint = "https://…/{z}/{x}/{y}.png" }
        val maxE = EditText(this).apply { hint = "ซูมลึกสุดของแหล่ง (19)"; inputType = InputType.TYPE_CLASS_NUMBER }
        val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0) }
        box.addView(nameE); box.addView(urlE); box.addView(maxE)
        AlertDialog.Builder(this).setTitle("➕ เพิ่มชั้นแผนที่ใหม่").setView(box)
            .setPositiveButton(R.string.save) { _, _ ->
                val url = urlE.text.toString().trim()
                if (url.isBlank()) { toast("กรอก URL"); return@setPositiveButton }
                // A blank name falls back to the text between "//" and the next "/" of the URL; a
                // non-numeric max becomes 19.
                val name = nameE.text.toString().trim().ifBlank { url.substringAfter("//").substringBefore("/") }
                saveCustomSources(customSources() + Triple(name, url, maxE.text.toString().toIntOrNull() ?: 19))
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Tapping an existing entry deletes it at once; the extra last row, at index list.size, opens
     * the add dialog.
     */
    fun manageCustomSources() {
        val list = customSources()
        val labels = list.map { "ลบ: ${it.first}" }.toMutableList().apply { add("➕ เพิ่มชั้นแผนที่ใหม่") }
        AlertDialog.Builder(this).setTitle("ชั้นแผนที่จาก URL")
            .setMenuItems(labels.toTypedArray()) { _, which ->
                if (which == list.size) addCustomSourceDialog()
                else saveCustomSources(list.toMutableList().apply { removeAt(which) })
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** ดาวน์โหลดข้อมูลความสูง (SRTM) ตามที่เห็นในหน้าจอ */
    fun downloadDem() {
        // Collects the whole-degree cells covering the visible box by flooring each edge. Example:
        // lat 6.8..7.3 and lon 100.2..100.6 floor to 6..7 and 100..100, which is 2 cells.
        val bb = b.map.boundingBox
        val tiles = mutableSetOf<String>()
        for (la in kotlin.math.floor(bb.latSouth).toInt()..kotlin.math.floor(bb.latNorth).toInt())
            for (lo in kotlin.math.floor(bb.lonWest).toInt()..kotlin.math.floor(bb.lonEast).toInt())
                tiles.add(Dem.tileId(la, lo))
        // More than 6 cells is refused and the user is asked to zoom in.
        if (tiles.size > 6) { toast("พื้นที่กว้างเกิน (${tiles.size} ไทล์) — ซูมเข้าก่อน"); return }
        val dir = Dem.baseDir ?: return
        // Cells already present as .hgt files are skipped.
        val todo = tiles.filter { !File(dir, "$it.hgt").exists() }
        if (todo.isEmpty()) { toast("มีข้อมูลความสูงบริเวณนี้แล้ว ✓"); return }

        val msg = TextView(this).apply { setPadding(48, 32, 48, 16); text = "เริ่มดาวน์โหลด ${todo.size} ไทล์…" }
        val dlg = AlertDialog.Builder(this).setTitle("ดาวน์โหลดข้อมูลความสูง (SRTM)").setView(msg).setCancelable(false).create()
        dlg.show()
        // Downloads one cell at a time on a worker thread, gunzipping each response into <id>.hgt;
        // a failed cell's partial file is deleted, and Dem.invalidate runs after the loop.
        Thread {
            var ok = 0; var fail = 0
            todo.forEachIndexed { i, id ->
                runOnUiThread { msg.text = "ไทล์ $id (${i + 1}/${todo.size})…" }
                val out = File(dir, "$id.hgt")
                try {
                    // The URL comes from Dem.urlFor with the optional "dem_url" preference as
                    // override.
                    val u = java.net.URL(Dem.urlFor(id, prefs.getString("dem_url", null)))
                    u.openStream().use { input ->
                        java.util.zip.GZIPInputStream(input).use { gz ->
                            FileOutputStream(out).use { gz.copyTo(it) }
                        }
                    }
                    ok++
                } catch (e: Exception) { out.delete(); fail++ }
            }
            Dem.invalidate()
            runOnUiThread {
                dlg.dismiss()
                toast("ความสูง: สำเร็จ $ok ไทล์" + if (fail > 0) " ล้มเหลว $fail" else " ✓")
            }
        }.start()
    }

    /**
     * Copies the picked file into the maps folder under its display name on a worker thread, then
     * switches to the offline layer.
     */
    private fun importMbtiles(uri: Uri) {
        // หาชื่อไฟล์เดิม
        var name = "map.mbtiles"
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && i >= 0) name = c.getString(i)
            }
        } catch (e: Exception) {}
        val dir = File(getExternalFilesDir(null), "maps").apply { mkdirs() }
        // ใช้เฉพาะชื่อไฟล์ ไม่ให้ออกนอกโฟลเดอร์ maps
        val dest = File(dir, File(name).name)
        toast("กำลังคัดลอกไฟล์แผนที่…")
        Thread {
            try {
                contentResolver.openInputStream(uri)!!.use { inp ->
                    dest.outputStream().use { out -> inp.copyTo(out) }
                }
                runOnUiThread { toast("นำเข้าแล้ว: $name"); applyLayer("offline") }
            } catch (e: Exception) {
                // A failed copy deletes the partial file so offlineFiles will not list it.
                dest.delete()
                runOnUiThread { toast("นำเข้าไม่สำเร็จ: ${e.message}") }
            }
        }.start()
    }

    // ── หมวดที่ซ่อนไว้ ────────────────────────────────────────
    private fun hiddenCats(): Set<Int> =
        (prefs.getStringSet("hidecats", emptySet()) ?: emptySet()).mapNotNull { it.toIntOrNull() }.toSet()

    /** ตั้งรายการเมนูโดยใช้แถว menu_row */
    fun AlertDialog.Builder.setMenuItems(items: Array<out CharSequence>, onClick: (DialogInterface, Int) -> Unit): AlertDialog.Builder {
        // Rows use the menu_row layout and the label is written into mrTitle on every getView, so
        // recycled rows always show their own text.
        val ad = object : ArrayAdapter<CharSequence>(context, R.layout.menu_row, R.id.mrTitle, items) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val v = super.getView(position, convertView, parent)
                v.findViewById<TextView>(R.id.mrTitle).text = items[position]
                return v
            }
        }
        return setAdapter(ad) { d, w -> onClick(d, w) }
    }

    // ── วาดสัญลักษณ์ ──
    private fun drawSymPistol(c: Canvas, ox: Float, oy: Float, u: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL; p.color = 0xFF111111.toInt()
        // ลำกล้อง+ตัวปืน
        c.drawRect(ox + 1f * u, oy + 6f * u, ox + 23f * u, oy + 11f * u, p)
        // ลำกล้อง (รูยิงซ้าย)
        c.drawRect(ox + 1f * u, oy + 4.5f * u, ox + 3.5f * u, oy + 6f * u, p)
        // ศูนย์หลัง
        c.drawRect(ox + 20.5f * u, oy + 4.6f * u, ox + 22.1f * u, oy + 6f * u, p)
        // ด้าม
        val g = Path().apply {
            moveTo(ox + 3f * u, oy + 11f * u); lineTo(ox + 10f * u, oy + 11f * u)
            lineTo(ox + 7.5f * u, oy + 22f * u); lineTo(ox + 0.5f * u, oy + 22f * u); close()
        }
        c.drawPath(g, p)
        // ไกปืน
        c.drawRect(ox + 12f * u, oy + 12f * u, ox + 13.5f * u, oy + 15f * u, p)
        // โกร่งไก (โค้ง)
        p.style = Paint.Style.STROKE; p.strokeWidth = 1.6f * u
        val tg = Path().apply { moveTo(ox + 10.5f * u, oy + 11f * u)
            cubicTo(ox + 10.5f * u, oy + 16.5f * u, ox + 16f * u, oy + 16.5f * u, ox + 16f * u, oy + 11f * u) }
        c.drawPath(tg, p)
    }

    /**
     * Star burst of 9 points: 18 vertices alternate between radius R and 0.45 R, starting straight
     * up at -pi/2; filled amber, outlined red, with a pale center dot.
     */
    private fun drawSymBurst(c: Canvas, cx: Float, cy: Float, R: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        val path = Path(); val n = 9
        for (i in 0 until n * 2) {
            val r = if (i % 2 == 0) R else R * 0.45f
            val a = Math.PI * i / n - Math.PI / 2
            val x = cx + (Math.cos(a) * r).toFloat(); val y = cy + (Math.sin(a) * r).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        p.style = Paint.Style.FILL; p.color = 0xFFFFB300.toInt(); c.drawPath(path, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = R * 0.14f; p.color = 0xFFE53935.toInt(); c.drawPath(path, p)
        p.style = Paint.Style.FILL; p.color = 0xFFFFF176.toInt(); c.drawCircle(cx, cy, R * 0.3f, p)
    }

    /**
     * Sedan side view in the 24-unit box: a body path and two dark wheels with light hubs.
     */
    private fun drawSymCar(c: Canvas, ox: Float, oy: Float, u: Float) {
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL; p.color = 0xFF212121.toInt()
        // ลำตัว (sedan)
        val body = Path().apply {
            moveTo(ox + 2f * u, oy + 16.5f * u); lineTo(ox + 2f * u, oy + 13.5f * u)
            lineTo(ox + 6.5f * u, oy + 13f * u); lineTo(ox + 9f * u, oy + 10.8f * u)
            lineTo(ox + 15.5f * u, oy + 10.8f * u); lineTo(ox + 18f * u, oy + 13f * u)
            lineTo(ox + 22f * u, oy + 13.7f * u); lineTo(ox + 22f * u, oy + 16.5f * u); close()
        }
        c.drawPath(body, p)
        // ล้อ
        c.drawCircle(ox + 7f * u, oy + 16.8f * u, 2.3f * u, p)
        c.drawCircle(ox + 17f * u, oy + 16.8f * u, 2.3f * u, p)
        p.color = 0xFFEEEEEE.toInt()
        c.drawCircle(ox + 7f * u, oy + 16.8f * u, 1.0f * u, p)
        c.drawCircle(ox + 17f * u, oy + 16.8f * u, 1.0f * u, p)
    }

    /** สัญลักษณ์มอไซค์ ในกรอบ 24 หน่วย เริ่มที่ (ox, oy) */
    private fun drawSymMoto(c: Canvas, ox: Float, oy: Float, u: Float) {
        // Wheels and frame are stroked and the seat filled; stroke widths scale with u.
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.color = 0xFF212121.toInt()
        p.style = Paint.Style.STROKE
        p.strokeWidth = 1.8f * u
        // ล้อหน้า/หลัง
        c.drawCircle(ox + 5.8f * u, oy + 17f * u, 3.2f * u, p)
        c.drawCircle(ox + 18.2f * u, oy + 17f * u, 3.2f * u, p)
        // โครงรถ
        p.strokeWidth = 2.2f * u
        val frame = Path().apply {
            moveTo(ox + 5.8f * u, oy + 17f * u)
            lineTo(ox + 10.5f * u, oy + 12.8f * u)
            lineTo(ox + 15f * u, oy + 12.8f * u)
            lineTo(ox + 18.2f * u, oy + 17f * u)
        }
        c.drawPath(frame, p)
        // คอรถ + แฮนด์
        p.strokeWidth = 1.6f * u
        c.drawLine(ox + 15f * u, oy + 12.8f * u, ox + 17.6f * u, oy + 9.4f * u, p)
        c.drawLine(ox + 16.6f * u, oy + 9f * u, ox + 18.8f * u, oy + 9.9f * u, p)
        // เบาะ
        p.style = Paint.Style.FILL
        c.drawRoundRect(RectF(ox + 9.6f * u, oy + 11f * u, ox + 14.2f * u, oy + 13f * u), 0.8f * u, 0.8f * u, p)
    }

    /** วาดสัญลักษณ์หมวดแบบเวกเตอร์ลงกลาง (cx, cy) — คืน false ถ้าหมวดนี้ไม่มีสัญลักษณ์ */
    private fun drawCatSymbol(c: Canvas, cat: Int, cx: Float, cy: Float, half: Float): Boolean {
        val u = 2f * half / 24f     // หน่วย = 1/24 ของไอคอน
        val ox = cx - half
        val oy = cy - half
        // Only categories 10 to 13 have vector symbols; 11 and 12 put a burst above a vehicle, 13
        // combines a shrunk motorcycle and pistol. Example: half 8.68 px gives u = 2 * 8.68 / 24,
        // about 0.72 px per unit.
        when (cat) {
            10 -> drawSymPistol(c, ox, oy, u)                            // ปืน
            11 -> { drawSymBurst(c, ox + 12f * u, oy + 6.3f * u, 5.2f * u)
                drawSymCar(c, ox, oy, u) }                               // รถ + burst
            12 -> { drawSymBurst(c, ox + 12f * u, oy + 5.6f * u, 4.8f * u)
                drawSymMoto(c, ox, oy, u) }                              // มอไซค์ + burst
            13 -> { drawSymMoto(c, ox - 0.5f * u, oy + 8f * u, 0.68f * u)
                drawSymPistol(c, ox + 8.5f * u, oy - 0.5f * u, 0.62f * u) } // มอไซค์เล็ก + ปืน
            else -> return false
        }
        return true
    }

    /** เติม U+FE0F กันตัวอักษร text-default (เช่น ⚡ ✈ ☢) โผล่เป็น glyph ธรรมดาแทน emoji สี */
    private fun withVariationSelector16(e: String): String {
        // Only a single code point gets U+FE0F; multi-code-point sequences and text already
        // holding it are returned unchanged.
        if (e.isEmpty() || e.contains('\uFE0F')) return e
        return if (e.codePointCount(0, e.length) == 1) e + "\uFE0F" else e
    }

    // ไอคอนหมุด emoji + ป้ายชื่อ + เวลา ใต้ emoji
    // คืน (drawable, ค่า anchorV) — anchorV ชี้ไปที่กึ่งกลางของ emoji
    private fun emojiPinIcon(emojiRaw: String, label: String = "", timeTxt: String = ""): Pair<Drawable, Float> {
        val emoji = withVariationSelector16(emojiRaw)
        val dens = resources.displayMetrics.density
        // Sizes are dp times density; the emoji box is 34 dp wide and tall.
        val diam = 34f * dens
        val emojiPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = diam * 0.62f
            // เงาเบลอรอบ emoji
            setShadowLayer(diam * 0.11f, 0f, 0f, 0xFF000000.toInt())
        }
        val capD = diam * 0.9f
        val measured = emojiPaint.measureText(emoji)
        // An emoji wider than 90% of the box is scaled down. Example: measured 40 px against a cap
        // of 30.6 px multiplies the text size by 0.765.
        if (measured > capD) emojiPaint.textSize *= (capD / measured)

        // Labels over 26 characters keep the first 25 plus an ellipsis.
        val labelLimited = if (label.length > 26) label.take(25) + "…" else label
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = 12f * dens
            color = 0xFFFFFFFF.toInt()
            isFakeBoldText = true
            setShadowLayer(4f * dens, 0f, 0f, 0xFF000000.toInt())
        }
        val timePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textAlign = Paint.Align.CENTER
            textSize = 10.5f * dens
            color = 0xFFFFD23F.toInt()
            isFakeBoldText = true
            setShadowLayer(4f * dens, 0f, 0f, 0xFF000000.toInt())
        }

        val labelW = if (labelLimited.isBlank()) 0f else labelPaint.measureText(labelLimited)
        val timeW = if (timeTxt.isBlank()) 0f else timePaint.measureText(timeTxt)
        val labelH = if (labelLimited.isBlank()) 0f
            else labelPaint.fontMetrics.descent - labelPaint.fontMetrics.ascent + 2 * dens
        val timeH = if (timeTxt.isBlank()) 0f
            else timePaint.fontMetrics.descent - timePaint.fontMetrics.ascent + 1 * dens

        // Width is the larger of the emoji box and the widest text plus 10 dp; height stacks the
        // emoji, label and time rows.
        val w = maxOf(diam, maxOf(labelW, timeW) + 10 * dens).toInt().coerceAtLeast(1)
        val h = (diam + labelH + timeH).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val cx = w / 2f

        // Centers the glyph vertically in the emoji box: ascent is negative, so subtracting half
        // of ascent plus descent moves the baseline down.
        val baseline = diam / 2f - (emojiPaint.fontMetrics.ascent + emojiPaint.fontMetrics.descent) / 2f
        // วาดซ้ำ 2 ครั้งให้เงาเข้มขึ้น
        cv.drawText(emoji, cx, baseline, emojiPaint)
        cv.drawText(emoji, cx, baseline, emojiPaint)

        if (!labelLimited.isBlank()) {
            val ly = diam + (-labelPaint.fontMetrics.ascent)
            cv.drawText(labelLimited, cx, ly, labelPaint)
            cv.drawText(labelLimited, cx, ly, labelPaint)
        }
        if (!timeTxt.isBlank()) {
            val ty = diam + labelH + (-timePaint.fontMetrics.ascent)
            cv.drawText(timeTxt, cx, ty, timePaint)
            cv.drawText(timeTxt, cx, ty, timePaint)
        }
        val anchor = diam / 2f / h   // จุดยึดอยู่กลาง emoji (ไม่ใช่ยอดภาพ)
        // Example: emoji box 34, label row 18 and time row 15 give an anchor of 17 / 67, about
        // 0.25 of the height.
        return BitmapDrawable(resources, bmp) to anchor
    }

    /** ไอคอนหมุดกลม: สีงาน + สัญลักษณ์/emoji หมวดข้างใน ถ้ามี; ไม่มี emoji = หมุดแท่ง + ลูกสีงาน */
    private fun roundPinIcon(color: Int, emoji: String = "", cat: Int = -1): Drawable {
        val d = resources.displayMetrics.density
        // With an emoji the icon is a 28 dp white disc with a colored ring, holding the vector
        // category symbol or, when there is none, the emoji.
        if (emoji.isNotEmpty()) {
            val s = (28 * d).toInt()
            val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
            val c = Canvas(bmp)
            val cx = s / 2f
            val p = Paint(Paint.ANTI_ALIAS_FLAG)
            p.color = 0xFF000000.toInt(); p.alpha = 90
            c.drawCircle(cx, cx + 1.2f * d, s * 0.46f, p)        // เงา
            p.alpha = 255; p.color = 0xFFFFFFFF.toInt()
            c.drawCircle(cx, cx, s * 0.44f, p)                   // พื้นขาว
            p.style = Paint.Style.STROKE; p.strokeWidth = 2f * d; p.color = color
            c.drawCircle(cx, cx, s * 0.4f, p)                    // วงสีงาน
            if (!drawCatSymbol(c, cat, cx, cx, s * 0.31f)) {
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    textAlign = Paint.Align.CENTER
                    textSize = s * 0.46f
                }
                val em = withVariationSelector16(emoji)
                val cap = s * 0.72f
                val measured = paint.measureText(em)
                if (measured > cap) paint.textSize *= (cap / measured)
                val ty = cx - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
                c.drawText(em, cx, ty, paint)
            }
            return BitmapDrawable(resources, bmp)
        }
        // Without an emoji: a 22 x 42 dp pin with a gray stick and a colored ball with a faint
        // highlight arc; callers anchor it at the bottom tip.
        val w = (22 * d).toInt()
        val h = (42 * d).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = w / 2f
        val ballR = w * 0.44f
        val ballCy = ballR + 1.5f * d
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // ก้านปักดิน
        val stickW = maxOf(2.4f * d, w * 0.12f)
        p.style = Paint.Style.FILL
        p.color = Color.parseColor("#41505A")
        c.drawRoundRect(RectF(cx - stickW / 2f, ballCy, cx + stickW / 2f, h - 1f * d), stickW / 2f, stickW / 2f, p)
        // ลูกสีงาน + ไฮไลต์
        p.color = color
        c.drawCircle(cx, ballCy, ballR, p)
        p.style = Paint.Style.STROKE
        p.strokeCap = Paint.Cap.ROUND
        p.strokeWidth = 0.16f * ballR
        p.color = 0x66FFFFFF
        c.drawArc(
            RectF(cx - ballR * 0.55f, ballCy - ballR * 0.55f, cx + ballR * 0.55f, ballCy + ballR * 0.55f),
            200f, 62f, false, p,
        )
        return BitmapDrawable(resources, bmp)
    }

    /**
     * Builds one waypoint marker unless its category or folder is hidden; the marker carries the
     * waypoint id in relatedObject and is registered in wptMarkers, which reload, edit and delete
     * use to find it.
     */
    private fun addMarker(w: Waypoint) {
        if (w.cat in hiddenCats()) return   // หมวดถูกปิด → ไม่วาง marker
        if (!w.folder.isBlank() && w.folder in hiddenFolders()) return   // โฟลเดอร์ถูกปิด → ไม่วาง marker
        val m = Marker(b.map)
        m.position = GeoPoint(w.lat, w.lon)
        // หมวดที่มีอีโมจิ = หมุดกลม (ยึดกลาง), หมวดอื่น = หมุดแท่ง (ยึดปลายล่าง)
        val emo = CAT_EMOJI.getOrElse(w.cat) { "" }
        m.setAnchor(Marker.ANCHOR_CENTER, if (emo.isEmpty()) Marker.ANCHOR_BOTTOM else Marker.ANCHOR_CENTER)
        m.title = w.name
        m.relatedObject = w.id
        m.icon = roundPinIcon(wpColor(w), emo, w.cat)
        m.infoWindow = wptInfoWindow
        // A tap closes every open bubble first, so only one is shown; returning true skips the
        // default marker handling.
        m.setOnMarkerClickListener { marker, _ ->
            InfoWindow.closeAllInfoWindowsOn(b.map)
            marker.showInfoWindow()
            b.map.controller.animateTo(marker.position)   // เลื่อนแผนที่ไปที่หมุด
            true
        }
        b.map.overlays.add(m)
        wptMarkers[w.id] = m
    }

    /** เติมข้อมูลป็อปอัปจุด (ชื่อ/หมวด/พิกัด/โน้ต/รูป) และปุ่มต่างๆ */
    fun bindWaypointBubble(v: View, wpId: Long) {
        // Reads the current row from db by id, so the bubble shows edits made after the marker was
        // built; an unknown id leaves the view unchanged.
        val w = db.waypoints().firstOrNull { it.id == wpId } ?: return
        val dp = resources.displayMetrics.density
        val dot = v.findViewById<View>(R.id.bubbleDot)
        val dotBg = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            setColor(wpColor(w))
            setStroke((1 * dp).toInt(), 0x55000000)
        }
        dot.background = dotBg

        v.findViewById<TextView>(R.id.bubbleTitle).text = w.name
        v.findViewById<TextView>(R.id.bubbleCat).text = buildString {
            append(CAT_NAMES.getOrElse(w.cat) { CAT_NAMES[0] })
            if (w.folder.isNotBlank()) append("   ·   📁 ${w.folder}")
        }
        // Elevation from loaded DEM data; null when no data covers the point, and then no height
        // is shown.
        val ele = Dem.elevationAt(w.lat, w.lon)
        v.findViewById<TextView>(R.id.bubbleCoord).text = buildString {
            append(CoordUtil.toMgrs(w.lat, w.lon)).append("\n")
            append(String.format(Locale.US, "%.5f, %.5f", w.lat, w.lon))
            if (ele != null) append(String.format(Locale.US, "   ⛰%.0f ม.", ele))
        }
        val note = v.findViewById<TextView>(R.id.bubbleNote)
        if (w.note.isNotBlank()) {
            note.visibility = View.VISIBLE
            note.text = w.note
        } else note.visibility = View.GONE

        // รูป: แสดงเมื่อมีไฟล์จริงบนเครื่อง (ย่อ 1/4 ประหยัดหน่วยความจำ)
        val photoIv = v.findViewById<ImageView>(R.id.bubblePhoto)
        if (w.photo.isNotBlank() && File(w.photo).exists()) {
            photoIv.visibility = View.VISIBLE
            // inSampleSize 4 decodes at a quarter of each dimension.
            photoIv.setImageBitmap(BitmapFactory.decodeFile(w.photo, BitmapFactory.Options().apply { inSampleSize = 4 }))
        } else photoIv.visibility = View.GONE

        v.findViewById<TextView>(R.id.bubbleClose).setOnClickListener { wptInfoWindow.close() }
        v.findViewById<TextView>(R.id.bubbleNav).setOnClickListener {
            wptInfoWindow.close()
            navChoicesFor(GeoPoint(w.lat, w.lon), w.name)
        }
        v.findViewById<TextView>(R.id.bubbleEdit).setOnClickListener {
            wptInfoWindow.close()
            showEditWaypoint(w)
        }
        v.findViewById<TextView>(R.id.bubbleMore).setOnClickListener {
            wptInfoWindow.close()
            showWaypointDialog(wpId)
        }
    }

    /**
     * Rebuilds every waypoint marker from db so addMarker's category and folder filters apply
     * again.
     */
    private fun reloadWaypointMarkers() {
        wptMarkers.values.forEach { b.map.overlays.remove(it) }
        wptMarkers.clear()
        db.waypoints().forEach { addMarker(it) }
        b.map.invalidate()
    }

    /**
     * The selection is clamped into range, so an out-of-range cat shows the first or last entry.
     */
    private fun catSpinner(selected: Int): Spinner =
        Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, CAT_NAMES)
            setSelection(selected.coerceIn(0, CAT_NAMES.size - 1))
        }

    /** ตัวเลือกสี: แถวสเลียง — ต้นแรก = "ตามสีประเภท" แล้วตามด้วยสีอื่น */
    private fun makeColorPicker(initial: Int, catColor: Int): Pair<View, () -> Int> {
        // Returns the picker view and a getter for the chosen color, where 0 means follow the
        // category; sel is a one-element array so the nested click handlers can write it.
        val d = resources.displayMetrics.density
        val sizePx = (34 * d).toInt()
        val sel = intArrayOf(initial)
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            setPadding((6*d).toInt(), (6*d).toInt(), (6*d).toInt(), (6*d).toInt())
        }
        // Every swatch registers a refresher; a click updates sel and runs them all, so only the
        // chosen swatch keeps the highlight ring.
        val refreshers = mutableListOf<() -> Unit>()
        // ช่อง 1: ค่าเริ่มต้น = สีตามประเภท
        fun addSwatch(color: Int, isAuto: Boolean) {
            val v = View(this)
            v.layoutParams = LinearLayout.LayoutParams(sizePx, sizePx).apply {
                setMargins((5*d).toInt(), 0, (5*d).toInt(), 0)
            }
            fun refresh() {
                val fill = if (isAuto) catColor else color
                v.background = GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(fill)
                    // The selected swatch gets a 3.5 dp white ring; otherwise the auto swatch has
                    // an amber ring and the others a faint dark one.
                    setStroke(
                        ((if (sel[0] == color) 3.5f else 1f) * d).toInt(),
                        if (sel[0] == color) Color.WHITE else if (isAuto) 0xFFFFC107.toInt() else 0x66000000
                    )
                }
            }
            refreshers.add { refresh() }
            refresh()
            v.setOnClickListener { sel[0] = color; refreshers.forEach { it() } }
            row.addView(v)
        }
        addSwatch(0, isAuto = true)
        PIN_PALETTE.forEach { addSwatch(it, isAuto = false) }

        val container = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        container.addView(TextView(this).apply { text = "🎨 สีหมุด (แตะเลือก — วงแรกขอบเหลือง = สีตามประเภท)"; textSize = 12f })
        container.addView(HorizontalScrollView(this).apply {
            isHorizontalScrollBarEnabled = false
            addView(row)
        })
        return container to { sel[0] }
    }

    // ---- ซ่อน และ โฟลเดอร์ (รายการสมุดหมาย) ----
    private fun hiddenFolders(): Set<String> = prefs.getStringSet("hidefolders", emptySet()) ?: emptySet()

    /** ปุ่มเลือกโฟลเดอร์ + ช่องสร้างใหม่ (ว่าง = ไม่อยู่โฟลเดอร์) */
    private fun folderPickerButton(initial: String?): Button {
        val btn = Button(this).apply { tag = initial }   // tag = โฟลเดอร์ปัจจุบัน
        fun refresh() { btn.text = "📁 กลุ่ม: " + (btn.tag as String).ifBlank { "(ไม่มีกลุ่ม)" } }
        refresh()
        // Rows: no folder, existing folders, then create; the create row is matched by lastIndex
        // before the generic else branch.
        btn.setOnClickListener {
            val existing = db.folderNames()
            val opts = mutableListOf("(ไม่มีกลุ่ม)")
            opts.addAll(existing); opts.add("➕ สร้างโฟลเดอร์ใหม่…")
            AlertDialog.Builder(this).setTitle("เลือกกลุ่มพิกัด").setMenuItems(opts.toTypedArray()) { _, i ->
                    when (i) {
                        0 -> { btn.tag = ""; refresh() }
                        opts.lastIndex -> {
                            val inp = EditText(this).apply { hint = "ชื่อโฟลเดอร์" }
                            AlertDialog.Builder(this).setTitle("สร้างโฟลเดอร์")
                                .setView(LinearLayout(this).apply { setPadding(48,16,48,0); addView(inp) })
                                .setPositiveButton(R.string.save) { _, _ ->
                                    val n = inp.text.toString().trim()
                                    if (n.isNotEmpty()) { btn.tag = n; refresh() }
                                }.setNegativeButton(R.string.cancel, null).show()
                        }
                        else -> { btn.tag = opts[i]; refresh() }
                    }
                }.show()
        }
        return btn
    }

    /**
     * New waypoint dialog at p, prefilled with a running-number name and the last folder; saving
     * inserts the row in db and adds its marker directly without reloading all markers.
     */
    fun showAddWaypoint(p: GeoPoint) {
        val name = EditText(this).apply { hint = getString(R.string.waypoint_name)
            setText("จุดที่ ${db.waypoints().size + 1}") }
        val note = EditText(this).apply { hint = getString(R.string.waypoint_note) }
        val cat = catSpinner(0)
        val folderBtn = folderPickerButton(lastFolder)  // ค่าเริ่มต้น = โฟลเดอร์ล่าสุด
        val (colorView, colorOf) = makeColorPicker(0, CAT_COLORS[0])  // 0 = ตามประเภท (อัตโนมัติ)
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(name); addView(note); addView(cat); addView(folderBtn); addView(colorView)
        }
        val ele = Dem.elevationAt(p.latitude, p.longitude)
        val eleTxt = if (ele != null) "  ⛰%.0fม.".format(Locale.US, ele) else ""
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.add_waypoint) + "  " + fmtCoord(p) + eleTxt)
            .setView(ScrollView(this).apply { addView(box) })
            .setPositiveButton(R.string.save) { _, _ ->
                val n = name.text.toString().ifBlank { "จุด" }; val c = cat.selectedItemPosition
                val folder = folderBtn.tag as String
                val color = colorOf()  // 0 = ตามประเภท
                lastFolder = folder
                // The marker is built from a local Waypoint with the id db returned, the current
                // time and an empty photo.
                val id = db.addWaypoint(n, note.text.toString(), p.latitude, p.longitude, c, folder, color)
                addMarker(Waypoint(id, n, note.text.toString(), p.latitude, p.longitude, System.currentTimeMillis(), c, "", folder, color)); b.map.invalidate()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /** เมนูหมุด: พิกัด + ระดับความสูง, นำทาง, แชร์, ถ่ายรูป, แก้ไข, ลบ */
    private fun showWaypointDialog(id: Long) {
        val w = db.waypoints().firstOrNull { it.id == id } ?: return
        val elev: Double? = Dem.elevationAt(w.lat, w.lon)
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
        // The menu is index based, so the items above must keep the order of these branches.
        AlertDialog.Builder(this).setTitle(title).setMenuItems(items) { _, which ->
                    when (which) {
                        0 -> navChoicesFor(GeoPoint(w.lat, w.lon), w.name)
                        1 -> showCoordConverter(GeoPoint(w.lat, w.lon))
                        2 -> shareText(shareTextFor(w.name, w.lat, w.lon))
                        3 -> photoAction(w)
                        4 -> showEditWaypoint(w)
                        5 -> {
                            // Deleting the pin that is the current navigation target (within 5 m)
                            // stops navigation before the row and marker go.
                            val nt = navTarget
                            if (nt != null && nt.distanceToAsDouble(GeoPoint(w.lat, w.lon)) < 5.0) {
                                stopNavigation(true)
                                toast("หยุดนำทาง — หมุดปลายทางถูกลบ")
                            }
                            db.deleteWaypoint(w.id)
                            wptMarkers.remove(w.id)?.let { b.map.overlays.remove(it) }
                            b.map.invalidate()
                        }
                    }
                }
                .setNegativeButton(R.string.close, null).show()
    }

    /**
     * Shows the existing photo at half resolution with a retake button, or opens the camera
     * directly when there is no photo file.
     */
    private fun photoAction(w: Waypoint) {
        if (w.photo.isNotBlank() && File(w.photo).exists()) {
            val iv = ImageView(this).apply {
                adjustViewBounds = true
                setImageBitmap(BitmapFactory.decodeFile(w.photo,
                    BitmapFactory.Options().apply { inSampleSize = 2 }))
            }
            AlertDialog.Builder(this).setTitle(w.name).setView(iv)
                .setPositiveButton("ถ่ายใหม่") { _, _ -> launchCamera(w) }
                .setNegativeButton(R.string.close, null).show()
        } else launchCamera(w)
    }

    /**
     * Each waypoint has the fixed file name wpt_<id>.jpg, so a retake overwrites the old photo;
     * the id and file are remembered for the takePicture callback.
     */
    private fun launchCamera(w: Waypoint) {
        try {
            val dir = File(getExternalFilesDir(null), "photos").apply { mkdirs() }
            val out = File(dir, "wpt_${w.id}.jpg")
            pendingPhotoWptId = w.id
            pendingPhotoFile = out
            val uri = FileProvider.getUriForFile(this, "com.r9.fieldmap.fileprovider", out)
            takePicture.launch(uri)
        } catch (e: Exception) { toast("เปิดกล้องไม่ได้: ${e.message}") }
    }

    /** ข้อความ แชร์ พิกัด */
    fun shareTextFor(name: String, lat: Double, lon: Double): String {
        // Four lines: name, MGRS, decimal lat/lon with 6 decimals, and a maps query link built
        // from the same values.
        return buildString {
            append(name).append("\n")
            append("MGRS: ").append(CoordUtil.toMgrs(lat, lon)).append("\n")
            append(String.format(Locale.US, "%.6f, %.6f\n", lat, lon))
            append(String.format(Locale.US, "https://maps.google.com/?q=%.6f,%.6f", lat, lon))
        }
    }

    /**
     * Opens the system share sheet for plain text; any failure becomes a toast.
     */
    fun shareText(t: String) {
        try {
            startActivity(Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, t), "แชร์พิกัด"))
        } catch (e: Exception) { toast("แชร์ไม่ได้: ${e.message}") }
    }

    /**
     * Uses only the own-position overlay's fix, not a last known provider fix.
     */
    fun shareMyLocation() {
        val p = myLoc?.myLocation
        if (p == null) { toast("ยังไม่มีตำแหน่ง GPS"); return }
        shareText(shareTextFor("ตำแหน่งของฉัน", p.latitude, p.longitude))
    }

    /**
     * Saving writes all fields to db, then swaps the marker for one built from the row read back.
     */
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
                wptMarkers.remove(w.id)?.let { b.map.overlays.remove(it) }
                db.waypoints().firstOrNull { it.id == w.id }?.let { addMarker(it) }
                b.map.invalidate()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Lists every waypoint; the neutral button opens folders and the positive one the category
     * filter.
     */
    fun showWaypointList() {
        val all = db.waypoints()
        if (all.isEmpty()) { toast("ยังไม่มีหมุด"); return }
        val labels: Array<CharSequence> = all.map { wpLabel(it) }.toTypedArray()
        AlertDialog.Builder(this).setTitle("หมุดทั้งหมด (${all.size})").setMenuItems(labels, WaypointListClick(all, this))
                .setNeutralButton("\uD83D\uDCC1 โฟลเดอร์") { _, _ -> showFolderManager() }
                .setPositiveButton("กรองประเภท") { _, _ -> showCatFilter() }
                .setNegativeButton(R.string.close, null).show()
    }

    /**
     * Unknown category numbers show "?".
     */
    private fun wpLabel(w: Waypoint): String = buildString {
        val catName = CAT_NAMES.getOrElse(w.cat) { "?" }
        append("[${catName}] ${w.name}")
        if (w.folder.isNotBlank()) append("  \uD83D\uDCC1${w.folder}")
        append("  (${fmtCoord(GeoPoint(w.lat, w.lon))})")
    }

    /** เมนูรายการหมุด — กดแล้วจับกรอบไปที่หมุดนั้น */
    private fun showWaypointListDialog(title: String, wpts: List<Waypoint>) {
        if (wpts.isEmpty()) {
            toast("ไม่มีหมุดในกลุ่มนี้")
            return
        }
        val labels = wpts.map { wpLabel(it) }.toTypedArray()
        AlertDialog.Builder(this).setTitle(title).setMenuItems(
            labels, WaypointDialogClick(wpts, this),
        ).setNegativeButton(R.string.close, null).show()
    }

    // ---------------- ตัวจัดการโฟลเดอร์ ----------------
    /** กล่องตัวจัดการโฟลเดอร์รวม — แถวเดียวต่อ 1 โฟลเดอร์ (กดแถว = เมนูจัดการ) */
    fun showFolderManager() {
        // One row per folder, plus an ungrouped row when such waypoints exist; actions is filled
        // in step with names so positions match.
        val folders = db.folders()
        val ungrouped = db.waypoints().count { it.folder.isBlank() }
        if (folders.isEmpty() && ungrouped == 0) {
            toast("ยังไม่มีหมุด"); return
        }
        val hidden = hiddenFolders()
        val names = ArrayList<String>()
        val actions = ArrayList<() -> Unit>()
        for (f in folders) {
            val eye = if (f.name in hidden) "🚫" else "👁"
            names.add("$eye 📁 ${f.name}   (${f.count})")
            actions.add { folderActions(f) }
        }
        if (ungrouped > 0) {
            names.add("•  หมุดไม่มีกลุ่ม   ($ungrouped)")
            actions.add { showWaypointListDialog("หมุดไม่มีกลุ่ม",
                db.waypoints().filter { it.folder.isBlank() }) }
        }
        AlertDialog.Builder(this).setTitle("📁 โฟลเดอร์พิกัด (${folders.size})").setMenuItems(
            names.toTypedArray(), FolderActionClick(actions),
        )
            .setNegativeButton(R.string.close, null).show()
    }

    /** เมนูจัดการโฟลเดอร์เดียว: รายการ / เปลี่ยนชื่อ / ขยาย / ซ่อน-แสดง / ลบ (setMenuItems=ทรงเมนูหลัก) */
    private fun folderActions(f: Folder) {
        // The item order must match the when branches below.
        val hidden = f.name in hiddenFolders()
        val items = arrayOf(
            "🔍 ซูมไปที่กลุ่มนี้",
            if (hidden) "👁 แสดงบนแผนที่" else "🚫 ซ่อนบนแผนที่",
            "📋 ดูหมุดในกลุ่ม",
            "✏ เปลี่ยนชื่อกลุ่ม",
            "📤 ส่งออกกลุ่มนี้ (GPX · KML · KMZ)",
            "📡 ส่งกลุ่มนี้ให้ ศปก. (เห็นบนจอสั่งการ)",
            "🗑 ลบกลุ่ม",
        )
        AlertDialog.Builder(this).setTitle("📁 ${f.name}  (${f.count})").setMenuItems(
            items,
        ) { _, which ->
            when (which) {
                0 -> zoomToFolder(f.name)
                1 -> toggleFolderVisibility(f.name)
                2 -> showWaypointListDialog("📁 ${f.name}", db.waypoints().filter { it.folder == f.name })
                3 -> renameFolderDialog(f.name)
                4 -> exportFolder(f.name)
                5 -> shareFolderToC2(f.name)
                6 -> deleteFolderDialog(f.name)
            }
        }.setNegativeButton(R.string.close, null).show()
    }

    /** ส่ง waypoint list ของ folder นี้ให้ ศปก. */
    private fun shareFolderToC2(folderName: String) {
        val wpts = db.waypoints().filter { it.folder == folderName }
        if (wpts.isEmpty()) { toast("ไม่มีหมุดในกลุ่มนี้"); return }
        // withTeamCode supplies the team code, asking for one when none is set.
        withTeamCode(ShareFolderToC2Action(wpts, this))
    }

    /** ใช้รหัสทีมที่ตั้งไว้ ถ้ายังไม่มีให้ถามรหัสทีมก่อน */
    private fun withTeamCode(cb: (String) -> Unit) {
        // An active team code is used directly; otherwise the trimmed dialog entry is passed on,
        // and blank input sends nothing.
        val cur = TeamState.team
        if (cur.isNotBlank()) {
            cb(cur)
            return
        }
        val input = EditText(this).apply { hint = "รหัสทีม (ต้องตรงกับที่ ศปก. ใช้)" }
        AlertDialog.Builder(this)
            .setTitle("ส่งให้ ศปก. ทีมไหน?")
            .setMessage("ใส่รหัสทีมเดียวกับที่จอ ศปก. เชื่อมต่ออยู่")
            .setView(input)
            .setPositiveButton("ส่ง") { _, _ ->
                val t = input.text.toString().trim()
                if (t.isNotBlank()) cb(t) else toast("กรอกรหัสทีมก่อน")
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /** ซูมจอให้กรอบพอดีทุกหมุดในกลุ่ม */
    private fun zoomToFolder(name: String) {
        val wpts = db.waypoints().filter { it.folder == name }
        if (wpts.isEmpty()) { toast("ไม่มีหมุดในกลุ่มนี้"); return }
        // A single point gives no box, so zoom 16 is used; several points are fitted with 64 px
        // padding.
        if (wpts.size == 1) {
            b.map.controller.setZoom(16.0)
            b.map.controller.animateTo(GeoPoint(wpts[0].lat, wpts[0].lon))
        } else {
            val lats = wpts.map { it.lat }
            val lons = wpts.map { it.lon }
            b.map.zoomToBoundingBox(
                BoundingBox(
                    lats.maxOrNull()!!, lons.maxOrNull()!!, lats.minOrNull()!!, lons.minOrNull()!!
                ), true, 64
            )
        }
    }

    /** สลับแสดง/ซ่อนมาร์กเกอร์ของกลุ่มนี้บนแผนที่ + จำไว้ */
    private fun toggleFolderVisibility(name: String) {
        // The set from getStringSet must not be modified in place, so a mutable copy is edited and
        // stored.
        val hidden = hiddenFolders().toMutableSet()
        if (name in hidden) hidden.remove(name) else hidden.add(name)
        prefs.edit().putStringSet("hidefolders", hidden).apply()
        reloadWaypointMarkers()
        toast(if (name in hidden) "ซ่อนกลุ่ม 📁$name" else "แสดงกลุ่ม 📁$name")
    }

    /**
     * เปลี่ยนชื่อกลุ่มทั้งกลุ่ม
     * ไล่แก้ hiddenFolders + lastFolder ตาม
     */
    private fun renameFolderDialog(old: String) {
        val input = EditText(this).apply { setText(old) }
        AlertDialog.Builder(this)
            .setTitle("เปลี่ยนชื่อกลุ่ม").setView(input)
            .setPositiveButton(R.string.save) { _, _ ->
                val new = input.text.toString().trim()
                // Blank or unchanged names do nothing; otherwise the hidden flag and lastFolder
                // move to the new name.
                if (new.isNotBlank() && new != old) {
                    db.renameFolder(old, new)
                    val hidden = hiddenFolders().toMutableSet()
                    if (hidden.remove(old)) { hidden.add(new)
                        prefs.edit().putStringSet("hidefolders", hidden).apply() }
                    if (lastFolder == old) lastFolder = new
                    reloadWaypointMarkers()
                    toast("เปลี่ยนชื่อเป็น 📁$new")
                }
            }.setNegativeButton(R.string.cancel, null).show()
    }

    // ---------- folders ----------
    private fun exportFolder(name: String) {
        val wpts = db.waypoints().filter { it.folder == name }
        if (wpts.isEmpty()) { toast("ไม่มีหมุดในกลุ่มนี้"); return }
        chooseExportFormat(name, wpts, emptyList())
    }

    /** ถามรูปแบบไฟล์ที่จะส่งออก (GPX / KML / KMZ)
     *  @param baseName ใช้ตั้งชื่อไฟล์ (ตัดอักขระแปลกออก; ถ้าว่างใช้ "fieldmap")
     *  @param tracks เส้นทางที่จะส่งออกด้วย
     *
     *  ป้าย KMZ บอกว่ามีรูปถ่ายด้วยเมื่อมีหมุดที่มีไฟล์รูปอยู่จริง */
    internal fun chooseExportFormat(baseName: String, wpts: List<Waypoint>, tracks: List<Kml.TrackData> = emptyList()) {
        if (wpts.isEmpty() && tracks.isEmpty()) { toast("ไม่มีข้อมูลให้ส่งออก"); return }
        // Runs of characters that are neither word characters nor in the Thai block become one
        // underscore. Example: "Camp #2 / north" becomes "Camp_2_north".
        val safe = baseName.replace(Regex("[^\\w\u0E01-\u0E59]+"), "_").trim('_').ifBlank { "fieldmap" }
        val hasPhotos = wpts.any { it.photo.isNotBlank() && File(it.photo).exists() }
        val kmzLabel = if (hasPhotos) "KMZ (KML + รูปถ่าย)" else "KMZ (บีบอัดไฟล์เดียว)"
        AlertDialog.Builder(this).setTitle("รูปแบบไฟล์ส่งออก")
            .setMenuItems(arrayOf("GPX", "KML (Google Earth)", kmzLabel)) { _, which ->
                val ext = when (which) { 0 -> "gpx"; 1 -> "kml"; else -> "kmz" }
                // Maps waypoint id to photo file, only for files that exist; the KMZ writer
                // receives it.
                val photos = wpts.filter { it.photo.isNotBlank() && File(it.photo).exists() }.associate { it.id to File(it.photo) }
                // The job waits in pendingExport until the save dialog returns to runExport.
                pendingExport = ExportJob(which, wpts, tracks, photos, baseName)
                when (which) { 0 -> gpxSaver; 1 -> kmlSaver; else -> kmzSaver }.launch("$safe.$ext")
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Either deletes the pins with the folder or keeps them without a folder; both paths clear the
     * hidden flag and reload markers.
     */
    private fun deleteFolderDialog(name: String) {
        AlertDialog.Builder(this).setTitle("ลบกลุ่ม 📁$name")
            .setMessage("จะทำอย่างไรกับหมุดในกลุ่มนี้?")
            .setPositiveButton("ลบหมุดทั้งกลุ่ม") { _, _ ->
                db.deleteFolder(name, deletePins = true)
                clearFolderHidden(name); reloadWaypointMarkers(); toast("ลบกลุ่มและหมุดแล้ว")
            }
            .setNeutralButton("ย้ายหมุดออก (เก็บหมุด)") { _, _ ->
                db.deleteFolder(name, deletePins = false)
                clearFolderHidden(name); reloadWaypointMarkers(); toast("ย้ายหมุดออกจากกลุ่มแล้ว")
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Drops the folder from the hidden set and resets lastFolder when it named this folder.
     */
    private fun clearFolderHidden(name: String) {
        val s = hiddenFolders().toMutableSet(); if (s.remove(name)) prefs.edit().putStringSet("hidefolders", s).apply()
        if (lastFolder == name) lastFolder = ""
    }

    /**
     * Checked means shown; the hidden set changes as boxes are ticked but is stored only on save.
     */
    private fun showCatFilter() {
        val hidden = hiddenCats().toMutableSet()
        val names = CAT_NAMES
        val checked = BooleanArray(names.size) { i -> i !in hidden }
        AlertDialog.Builder(this).setTitle("แสดงหมุดประเภทใดบ้าง")
            .setMultiChoiceItems(names, checked) { _, which, isChecked ->
                if (isChecked) hidden.remove(which) else hidden.add(which)
            }
            .setPositiveButton(R.string.save) { _, _ ->
                prefs.edit().putStringSet("hidecats", hidden.map { it.toString() }.toSet()).apply()
                reloadWaypointMarkers()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // ---------- tracking ----------
    private fun onTrackUpdate() {
        // Recording status appears only when navigation and route planning are not using the bar.
        if (TrackState.running) {
            if (navTarget == null && !planningRoute) showStatus("● REC  ${TrackState.pointCount} จุด | ${fmtDist(TrackState.distanceM)}")
            redrawLiveTrack()
        } else {
            if (!measuring && navTarget == null && !planningRoute) hideStatus()
            // The screen stays on while navigation runs even after recording stops.
            if (navTarget == null) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            liveTrackLine?.let { b.map.overlays.remove(it); liveTrackLine = null }
            b.map.invalidate()
        }
    }

    /**
     * Reloads every point of the current track from db on each update; a trackId below 0 means no
     * track is open.
     */
    private fun redrawLiveTrack() {
        val tid = TrackState.trackId
        if (tid < 0) return
        val pts = db.trackPoints(tid).map { GeoPoint(it.lat, it.lon) }
        if (liveTrackLine == null) {
            liveTrackLine = Polyline(b.map).apply {
                outlinePaint.color = Color.parseColor("#E91E63"); outlinePaint.strokeWidth = 7f
            }
            b.map.overlays.add(liveTrackLine)
        }
        liveTrackLine!!.setPoints(pts)
        b.map.invalidate()
    }

    /**
     * Lists saved tracks with point count and start time.
     */
    internal fun showTrackList() {
        val list = db.tracks()
        if (list.isEmpty()) { toast("ยังไม่มีเส้นทางที่บันทึก"); return }
        val df = SimpleDateFormat("d/M/yy HH:mm", Locale.US)
        val names = list.map { "${it.name} — ${it.pointCount} จุด (${df.format(Date(it.started))})" }
        AlertDialog.Builder(this).setTitle("เส้นทางที่บันทึก")
            .setMenuItems(names.toTypedArray()) { _, which -> showTrackDialog(list[which]) }
            .setNegativeButton(R.string.close, null).show()
    }

    /** เมนูเส้นทางที่บันทึก: แสดงบนแผนที่ / นำทาง / กราฟความสูง / ส่งออก / ลบ */
    private fun showTrackDialog(t: Track) {
        val opts = arrayOf(
            "แสดงบนแผนที่",
            "นำทางตามเส้นนี้ (จุดเช็คอัตโนมัติ)",
            "นำทางย้อนกลับ (ปลาย → ต้น)",
            "⛰ กราฟความสูง",
            "📤 ส่งออก (GPX · KML · KMZ)",
            getString(R.string.delete)
        )
        AlertDialog.Builder(this).setTitle(t.name)
            .setMenuItems(opts) { _, w ->
                when (w) {
                    0 -> { // แสดงบนแผนที่
                        val pts = db.trackPoints(t.id).map { GeoPoint(it.lat, it.lon) }
                        if (pts.isEmpty()) { toast("เส้นทางนี้ไม่มีจุด"); return@setMenuItems }
                        // Only one saved track is shown at a time.
                        shownTrackLine?.let { b.map.overlays.remove(it) }
                        shownTrackLine = Polyline(b.map).apply {
                            outlinePaint.color = Color.parseColor("#3F51B5")
                            outlinePaint.strokeWidth = 7f
                            setPoints(pts)
                        }
                        b.map.overlays.add(shownTrackLine)
                        b.map.controller.animateTo(pts.first())
                        b.map.invalidate()
                    }
                    // Navigation along a track uses its points as checkpoints; option 2 reverses
                    // them to lead back to the start.
                    1 -> navFromPoints(db.trackPoints(t.id).map { CoordUtil.LL(it.lat, it.lon) }, "ปลายทาง (${t.name})")
                    2 -> navFromPoints(db.trackPoints(t.id).map { CoordUtil.LL(it.lat, it.lon) }.reversed(), "จุดเริ่มต้น (${t.name})")
                    3 -> showElevationProfile(t) // กราฟความสูงของเส้น
                    4 -> { val pts = db.trackPoints(t.id)
                        if (pts.isEmpty()) { toast("เส้นทางนี้ไม่มีจุด"); return@setMenuItems }
                        chooseExportFormat(t.name, emptyList(), listOf(Kml.TrackData(t.name, pts))) }
                    5 -> AlertDialog.Builder(this)
                        .setMessage("ลบเส้นทาง \"${t.name}\"?")
                        .setPositiveButton(R.string.delete) { _, _ -> db.deleteTrack(t.id) }
                        .setNegativeButton(R.string.cancel, null).show()
                }
            }.setNegativeButton(R.string.close, null).show()
    }

    /** สร้างเส้นนำทางจากลำดับจุดของเส้น (ทำให้บางลง + จำกัดจำนวนจุด) แล้วเริ่มนำทาง */
    fun navFromPoints(ptsIn: List<CoordUtil.LL>, destName: String) {
        // Needs at least 2 points; simplifies at 25 m, thins to about 60 checkpoints keeping the
        // last, and starts navigation.
        if (ptsIn.size < 2) { toast("จุดในเส้นทางไม่พอ"); return }
        // ทำให้เส้นบางลง แล้วจำกัดจำนวนจุดเช็คไว้ราว 60 จุด (เก็บจุดสุดท้ายไว้เสมอ)
        val simp = GeoMath.simplify(ptsIn, 25.0)
        val decim = if (simp.size <= 60) simp else {
            // Example: 150 simplified points give step 3, keeping indexes 0, 3, up to 147 plus the
            // last, 51 checkpoints.
            val step = Math.ceil(simp.size / 60.0).toInt()
            simp.filterIndexed { i, _ -> i % step == 0 || i == simp.size - 1 }
        }
        val pts = decim.map { GeoPoint(it.lat, it.lon) }
        startNavigation(pts, destName)
        toast("นำทางตามเส้นทาง (${decim.size} จุดเช็ค)")
    }

    /**
     * Builds a 900 x 380 elevation chart on a worker thread and shows it with distance, ascent and
     * descent.
     */
    private fun showElevationProfile(t: Track) {
        Thread {
            val pts = db.trackPoints(t.id)
            if (pts.size < 2) { runOnUiThread { toast("จุดในเส้นทางไม่พอ") }; return@Thread }
            // Samples about 300 points at most. Example: 1000 points give step 3 and 334 samples.
            val step = max(1, pts.size / 300)
            val sp = pts.filterIndexed { i, _ -> i % step == 0 }
            // Recorded heights are used only when more than a quarter of all points have a
            // non-zero value; otherwise DEM heights are looked up.
            val known = pts.count { it.ele != 0.0 } > pts.size / 4
            val eles = sp.map { if (known) it.ele else Dem.elevationAt(it.lat, it.lon) ?: Double.NaN }
            if (eles.all { it.isNaN() }) {
                runOnUiThread { toast("ไม่มีข้อมูลความสูง — โหลด DEM ก่อน (เมนูชั้นแผนที่)") }
                return@Thread
            }
            // Missing heights are drawn as 0.
            val clean = eles.map { if (it.isNaN()) 0.0 else it }
            // cumulative distance
            var dist = 0.0
            val dists = ArrayList<Double>()
            sp.forEachIndexed { i, p ->
                if (i > 0) dist += GeoPoint(sp[i - 1].lat, sp[i - 1].lon).distanceToAsDouble(GeoPoint(p.lat, p.lon))
                dists.add(dist)
            }
            var up = 0.0; var down = 0.0
            for (i in 1 until clean.size) {
                val d = clean[i] - clean[i - 1]
                // Changes of 2 m or less are ignored. Example: 100, 101, 105 adds nothing for the
                // first step and 4 m for the second.
                if (d > 2) up += d else if (d < -2) down -= d
            }
            val w = 900; val h = 380
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
            val cv = Canvas(bmp)
            cv.drawColor(Color.WHITE)
            // The vertical range is at least 10 m, so a flat track never divides by zero.
            val minE = clean.min(); val maxE = max(clean.max(), minE + 10)
            val lp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.parseColor("#2E7D32"); strokeWidth = 4f; style = Paint.Style.STROKE }
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.DKGRAY; textSize = 26f }
            val pad = 30f
            val path = Path()
            for (i in clean.indices) {
                // x is the cumulative distance as a share of the total; y maps elevation from minE
                // at the bottom to maxE at the top inside a 30 px margin.
                val x = pad + (w - 2 * pad) * (dists[i] / dist).toFloat()
                val y = h - pad - (h - 2 * pad) * ((clean[i] - minE) / (maxE - minE)).toFloat()
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            cv.drawPath(path, lp)
            cv.drawText("%.0f ม.".format(Locale.US, maxE), pad, pad, tp)
            cv.drawText("%.0f ม.".format(Locale.US, minE), pad, h - 6f, tp)
            cv.drawText(fmtDist(dist), w - 160f, h - 6f, tp)
            runOnUiThread {
                val iv = ImageView(this).apply { setAdjustViewBounds(true); setImageBitmap(bmp) }
                AlertDialog.Builder(this)
                    .setTitle("⛰ ${t.name}")
                    .setMessage(String.format(Locale.US, "ระยะ %s | ขึ้นสะสม +%.0f ม. | ลงสะสม −%.0f ม.", fmtDist(dist), up, down))
                    .setView(iv)
                    .setPositiveButton(R.string.close, null)
                    .show()
            }
        }.start()
    }

    // --- coordinate converter ---
    /** Prepends "IND " for the formats at positions 6 and 7 when the input does not start with it. */
    private fun coordInputFor(fmt: Int, raw: String): String {
        val txt = raw.trim()
        return if ((fmt == 6 || fmt == 7) && !txt.uppercase(Locale.US).startsWith("IND")) "IND $txt" else txt
    }

    /**
     * Dialog with format spinner, input and live result; current holds the last parsed point and
     * is shared with the listeners, so the buttons act on what was parsed last.
     */
    fun showCoordConverter(initial: GeoPoint? = null) {
        val spinner = Spinner(this).apply {
            adapter = ArrayAdapter(this@MainActivity, android.R.layout.simple_spinner_dropdown_item, coordFormats)
            setSelection(0)
        }
        val hint = TextView(this).apply { textSize = 12f; text = "เลือกรูปแบบพิกัด แล้วพิมพ์ค่า — ระบบแปลงให้ครบทุกแบบ + กดไปยังจุดบนแผนที่" }
        val input = EditText(this).apply {
            this.hint = coordHints[0]
            if (initial != null) setText(String.format(Locale.US, "%.6f, %.6f", initial.latitude, initial.longitude))
        }
        val result = TextView(this).apply {
            typeface = Typeface.MONOSPACE; textSize = 13f; setTextIsSelectable(true)
            setPadding(0, 24, 0, 0)
        }
        // A mutable box the listener classes and refreshCoordConverter can write into.
        val current = Ref.ObjectRef<GeoPoint?>()

        spinner.onItemSelectedListener = CoordFormatSelectedListener(input, this, spinner, current, result)
        input.addTextChangedListener(CoordTextWatcher(spinner, this, input, current, result))
        // The first refresh parses a prefilled point, if any.
        refreshCoordConverter(spinner, this, input, current, result)

        val wrap = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 16)
            addView(hint); addView(spinner); addView(input); addView(result)
        }
        val scroll = ScrollView(this).apply { addView(wrap) }
        AlertDialog.Builder(this)
            .setTitle("ค้นหา / แปลงพิกัด")
            .setView(scroll)
            .setPositiveButton("ไปยังจุดนี้") { _, _ ->
                current.element?.let { showPointOnMap(it) } ?: toast("ยังอ่านพิกัดไม่ออก")
            }
            .setNeutralButton("คัดลอก") { _, _ ->
                if (current.element != null) {
                    // Copy does nothing until some input has parsed.
                    val cb = getSystemService(ClipboardManager::class.java)
                    cb.setPrimaryClip(ClipData.newPlainText("พิกัด", result.text))
                    toast("คัดลอกผลลัพธ์แล้ว")
                }
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    /**
     * Kept static so the listener classes can call it with the activity passed in.
     */
    companion object {
        /** Re-reads the converter's text in the chosen format: every format of the point, or why it can't. */
        fun refreshCoordConverter(fmtSpinner: Spinner, activity: MainActivity, input: EditText, current: Ref.ObjectRef<GeoPoint?>, result: TextView) {
            val fmt = fmtSpinner.selectedItemPosition
            // coordInputFor adds the IND prefix for formats 6 and 7 before parsing.
            val parsed = CoordUtil.parse(activity.coordInputFor(fmt, input.text.toString()))
            if (parsed == null) {
                current.element = null
                result.text = if (input.text.isNullOrBlank()) "" else "ยังอ่านพิกัดไม่ออก… (ตรวจรูปแบบที่เลือก)"
            } else {
                current.element = GeoPoint(parsed.lat, parsed.lon)
                result.text = "ตรวจพบ: ${parsed.format}\n\n" + CoordUtil.summary(parsed.lat, parsed.lon)
            }
        }
    }

    /**
     * Places the single search marker, replacing the previous one, and zooms to 17 on it.
     */
    private fun showPointOnMap(p: GeoPoint) {
        gotoMarker?.let { b.map.overlays.remove(it) }
        val m = Marker(b.map).apply {
            position = p
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_BOTTOM)
            title = "พิกัดที่ค้นหา"
            icon = roundPinIcon(0xFFFF3D00.toInt())
            setOnMarkerClickListener { marker, _ ->
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("พิกัดที่ค้นหา  ${fmtCoord(marker.position)}")
                    .setMenuItems(arrayOf("นำทางไปจุดนี้", "ลบหมุดชั่วคราว"), MarkerActionClick(this@MainActivity, marker))
                    .setNegativeButton(R.string.close, null)
                    .show()
                true
            }
        }
        gotoMarker = m
        b.map.overlays.add(gotoMarker)
        b.map.controller.setZoom(17.0)
        b.map.controller.animateTo(p)
    }

    /**
     * นำทางไปพิกัดเดียว
     */
    fun startNavigation(target: GeoPoint, name: String) {
        // Single-target form of queue navigation.
        startNavigation(listOf(target), name)
    }

    /**
     * เริ่มนำทางตาม "คิว" — listen GPS, ข้ามจุดเมื่อใกล้ <20ม.
     * points.size > 1 = เส้นทางหลายจุด
     * fullPath: เส้นทางทั้งสาย ไว้เช็ค "นอกเส้นทาง", instr: คำสั่งเสียงเลี้ยวต่อเลี้ยว
     */
    fun startNavigation(points: List<GeoPoint>, name: String,
        fullPath: List<GeoPoint> = points,
        instr: List<String> = emptyList()) {
        // An empty list is ignored; without a location grant the permission request runs and
        // navigation does not start.
        if (points.isEmpty()) return
        if (!hasLocPerm()) { requestPerms(); return }
        // Any previous navigation stops silently, keeping planning markers so a route started from
        // them stays visible.
        stopNavigation(silent = true, keepMarkers = true)
        navQueue.clear(); navQueue.addAll(points)
        navPath = fullPath.toList()
        navInstr = instr; navAnnouncedIdx = -1
        // The first checkpoint becomes the target and the arrival flag is cleared before listening
        // starts.
        navIdx = 0; arrivedNotified = false; navTarget = navQueue[0]
        navName = name

        enableMyLocation()
        myLoc?.enableFollowLocation()

        try {
            // GPS only, every 1 s or 2 m; if registration fails the queue is cleared and nothing
            // else is set up.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 2f, navListener)
        } catch (e: Exception) {
            toast("เปิด GPS ไม่ได้: ${e.message}"); navTarget = null; navQueue.clear(); return
        }

        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        b.fabStopNav.visibility = View.VISIBLE

        // นำทาง → เริ่มบันทึก "เส้นทาง" อัตโนมัติ (หยุดนำทางแล้วค่อย auto-stop) ไม่ยุ่งถ้ากำลังเทรคอยู่
        if (!TrackState.running) {
            try {
                val tn = "นำทาง $name " + SimpleDateFormat("d MMM HH:mm", Locale("th")).format(Date())
                ContextCompat.startForegroundService(this,
                    Intent(this, TrackService::class.java).putExtra("name", tn))
                autoNavTrack = true
                toast("● เริ่มบันทึกเส้นทางอัตโนมัติ")
            } catch (_: Exception) { /* นำทางต่อแบบไม่บันทึก */ }
        }

        val cpTxt = if (points.size > 1) " (จุดเช็ค ${points.size-1} จุด)" else ""
        showStatus("🧭 นำทางไป $navName$cpTxt — รอสัญญาณ GPS…")
        // ใช้ตำแหน่งปัจจุบัน (หรือตำแหน่งล่าสุดที่รู้) อัปเดตการนำทางทันที
        val fix = myLoc?.myLocation?.let { GeoPoint(it.latitude, it.longitude) }
            ?: if (hasLocPerm()) try { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) }
                    catch (_: SecurityException) { null }?.let { GeoPoint(it.latitude, it.longitude) } else null
        // An immediate update from the current or last known fix fills the status and overlays
        // without waiting for the first GPS event.
        if (fix != null) onNavLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = fix.latitude; longitude = fix.longitude })
        toast("เริ่มนำทางออฟไลน์ — แตะแถบสถานะด้านบนเพื่อหยุด")
    }

    /**
     * Ends navigation and clears its overlays, compass targets and any auto-started track. When
     * nothing is navigating it only clears route markers, unless keepMarkers is set. silent
     * suppresses the toasts.
     */
    private fun stopNavigation(silent: Boolean = false, keepMarkers: Boolean = false) {
        if (navTarget == null && navQueue.isEmpty()) {
            if (!keepMarkers) clearRouteMarkers()
            return
        }
        lm.removeUpdates(navListener)
        // Also stops the road-navigation foreground service that startRoadNav may have started.
        stopService(Intent(this, NavForegroundService::class.java))
        roseOverlay?.run {
            targetBearing = null; distText = ""
            // In heading-up mode the rose stays on and only loses its target.
            if (!headingUp) { enabledRose = false; center = null }
        }
        tipOverlay?.run { targetBearing = null; distM = Double.MAX_VALUE }
        b.fabStopNav.visibility = View.GONE
        // หยุดนำทาง → หยุดบันทึกเส้นทางอัตโนมัติ (เฉพาะตัวที่เราเริ่มเอง) เก็บไฟล์ไว้กดอ่านที่ปุ่ม 🛤
        if (autoNavTrack) {
            autoNavTrack = false
            try { stopService(Intent(this, TrackService::class.java)) } catch (_: Exception) {}
            if (!silent) toast("💾 บันทึกเส้นทางการนำทางเก็บไว้แล้ว (ดูได้ที่ปุ่ม 🛤)")
        }
        navTarget = null; navQueue.clear(); navPath = emptyList(); navIdx = 0
        navLine?.let { b.map.overlays.remove(it) }; navLine = null
        roadRoutePolyline?.let { b.map.overlays.remove(it) }; roadRoutePolyline = null
        navInstr = emptyList()
        b.compassView.targetBearing = null
        b.compassView.targetText = null
        if (!keepMarkers) clearRouteMarkers()
        // The screen stays on while a track is still recording.
        if (!TrackState.running) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideStatus()
        if (TrackState.running) onTrackUpdate()
        b.map.invalidate()
        if (!silent) toast("หยุดนำทางแล้ว")
    }

    /** ชื่อจุด i ในคิว: จุดสุดท้าย = ชื่อปลายทาง, จุดก่อนหน้า = คำสั่งเลี้ยว (ถ้ามี) หรือ "จุดเช็คที่ N" ให้รู้เป้าหมาย */
    private fun navPointName(i: Int) =
        if (i == navQueue.size - 1) navName else navInstr.getOrNull(i)?.takeIf { it.isNotBlank() } ?: "จุดเช็คที่ ${i + 1}"

    /**
     * Runs on each navigation fix: skips reached checkpoints, speaks turn instructions, redraws
     * the dashed line, computes remaining distance, ETA and off-route distance, then updates
     * status, compass and overlays.
     */
    private fun onNavLocation(loc: Location) {
        if (navQueue.isEmpty()) return
        val cur = GeoPoint(loc.latitude, loc.longitude)
        var target = navQueue[navIdx]
        var dist = cur.distanceToAsDouble(target)

        // ใกล้จุดปัจจุบัน <20ม. → จุดเช็ค"ถึงแล้ว" (สั่น+แจ้ง) ค่อยข้ามไปจุดถัดไป
        // จุดสุดท้าย → จบที่ arrived ด้านล่าง (ไม่ข้าม)
        while (dist < 20.0 && navIdx < navQueue.size - 1) {
            // Several checkpoints can be passed in one fix, each with a vibration. Example: 15 m
            // from checkpoint 2 and 10 m from checkpoint 3 skips both.
            vibrate()
            navIdx++; navTarget = navQueue[navIdx]; target = navQueue[navIdx]
            dist = cur.distanceToAsDouble(target)
            // With instructions the new one is spoken; without, a toast names the checkpoint just
            // reached and the next one.
            if (navInstr.isNotEmpty()) {
                navInstr.getOrNull(navIdx)?.takeIf { it.isNotBlank() }?.let {
                    speak(it); navAnnouncedIdx = navIdx
                }
            } else {
                toast("✓ ถึง${navPointName(navIdx - 1)} → มุ่งหน้า${navPointName(navIdx)}")
            }
        }
        // คำสั่งเลี้ยวส่งเสียง turn-by-turn เมื่อ GPS ใกล้"จุดเลี้ยวข้างหน้า" (<130ม.)
        if (navInstr.isNotEmpty() && navAnnouncedIdx != navIdx && dist < 130.0 && navIdx < navQueue.size - 1) {
            // Spoken once per index when within 130 m of the next turn point, with the distance
            // cut to whole meters.
            navInstr.getOrNull(navIdx)?.takeIf { it.isNotBlank() }?.let {
                speak("อีก ${dist.toInt()} เมตร $it"); navAnnouncedIdx = navIdx
            }
        }

        // bearingTo gives -180..180; adding 360 and taking the remainder maps it to 0..360.
        val bearing = (cur.bearingTo(target) + 360.0) % 360.0

        // เส้นลูกศรสีส้ม (GPS FIX → เป้าหมายจุดปัจจุบัน → ... → ปลาย) แสดงทั้งสาย ไม่ใช่แค่แต่ละ segment
        if (navLine == null) {
            navLine = Polyline(b.map).apply {
                outlinePaint.color = Color.parseColor("#FF6D00")
                outlinePaint.strokeWidth = 9f
                outlinePaint.pathEffect = DashPathEffect(floatArrayOf(24f, 16f), 0f)
            }
            b.map.overlays.add(navLine)
        }
        // The line runs from the fix through every remaining checkpoint to the end.
        navLine!!.setPoints(buildList { add(cur); for (i in navIdx until navQueue.size) add(navQueue[i]) })

        // ระยะรวมที่เหลือทั้งเส้น (ปัจจุบัน → จุดเช็ค → … → ปลาย)
        var remainDist = dist
        // Remaining distance is the distance to the current checkpoint plus every leg after it.
        // Example: 200 m, then legs of 300 and 500 m, gives 1000 m.
        for (i in navIdx until navQueue.size - 1) remainDist += navQueue[i].distanceToAsDouble(navQueue[i + 1])
        val isLast = navIdx == navQueue.size - 1
        val recTag = if (TrackState.running) "  ●REC" else ""
        // นอกเส้นทางถนน: เช็คนำทางทำงาน ระยะเราถึงเส้น polyline ทั้งสาย > 60ม. → เตือน (กันหลง)
        val offRouteTxt = run {
            // Off-route distance is measured against navPath; above 60 m a warning is added and a
            // double vibration fires at most every 30 s.
            var off = 0.0; var warn = ""
            if (navPath.size >= 2) {
                off = GeoMath.distToPolylineM(cur.latitude, cur.longitude,
                    navPath.map { CoordUtil.LL(it.latitude, it.longitude) })
                if (off > 60.0) {
                    warn = "  ⚠นอกเส้น ${off.toInt()}ม."
                    val now = System.currentTimeMillis()
                    if (now - lastOffRouteBuzz > 30_000) { lastOffRouteBuzz = now; vibrate(); vibrate() }
                }
            }
            warn
        }
        // Arrival needs the last target within 15 m; before that the status shows step counter,
        // distance, bearing, 16-point direction, remaining total and ETA.
        val status = if (isLast && dist < 15.0) {
            if (!arrivedNotified) { arrivedNotified = true; vibrate()
                if (navInstr.isNotEmpty()) speak("ถึงจุดหมายแล้ว") }
            "🧭 ถึงปลายทางแล้ว — $navName$recTag"
        } else {
            // Example: 1000 m remaining at 83.3 m per minute is 12 minutes; anything under a
            // minute shows 1.
            val eta = (remainDist / 83.3).toInt().coerceAtLeast(1) // ~5กม./ชม.
            val seg = if (navQueue.size > 1) "[${navIdx+1}/${navQueue.size}] " else ""
            val total = if (navQueue.size > 1 && !isLast) " | เหลือรวม ${fmtDist(remainDist)}" else ""
            "🧭 $seg${navPointName(navIdx)}  ${fmtDist(dist)}  ทิศ ${bearing.toInt()}° ${compass16(bearing)}$total  ~$eta นาที$offRouteTxt$recTag"
        }
        showStatus(status)
        b.compassView.targetBearing = bearing.toFloat()
        b.compassView.targetText = "🎯 ${navPointName(navIdx)}  ${fmtDist(dist)}  Az ${bearing.toInt()}°"
        // The rose is switched on here even without heading-up, centered on the fix and pointing
        // at the target.
        roseOverlay?.run { center = GeoPoint(loc.latitude, loc.longitude); targetBearing = bearing.toFloat(); distText = fmtDist(dist); lowAccuracy = compassLowAcc; enabledRose = true }
        tipOverlay?.run { center = selfDrawPoint(); targetBearing = bearing.toFloat(); distM = dist }
        updateDeclination(loc.latitude, loc.longitude, loc.altitude)
        // The rotation sensor is started so the compass and tip follow the device heading.
        ensureSensor()
        checkDanger(loc)
        b.map.invalidate()
    }

    /**
     * Two checks on each fix: category 3 waypoints within 100 m alert at most every 10 minutes
     * each, and command zones, circle or polygon, alert on entry and report on exit.
     */
    private fun checkDanger(loc: Location) {
        val now = System.currentTimeMillis()
        val me = GeoPoint(loc.latitude, loc.longitude)
        for (w in db.waypoints()) {
            if (w.cat != 3) continue                       // cat 3 = จุดอันตราย
            val d = me.distanceToAsDouble(GeoPoint(w.lat, w.lon))
            if (d < 100) {                                 // ภายใน 100 ม.
                val last = dangerAlerted[w.id] ?: 0L
                if (now - last > 600_000) {                // เตือนซ้ำได้ทุก 10 นาที
                    dangerAlerted[w.id] = now
                    vibrate(); vibrate()
                    toast("⚠ เข้าใกล้จุดอันตราย: ${w.name} (${d.toInt()} ม.)")
                }
            }
        }

        // --- โซนอันตราย (cmd type="zone") ---
        // "อยู่ในโซน" รองรับทั้งวงกลม และ polygon (ตรวจจุดอยู่ในรูปหลายเหลี่ยม)
        // เตือนเมื่อเข้า / บอกเมื่อออก
        val zones = TeamState.commands.filter { it.type == "zone" }
        val liveZ = zones.map { it.cid }.toSet()
        zoneInside.retainAll(liveZ)                        // ลบโซนที่ไม่มีแล้วออก
        for (c in zones) {
            // A polygon needs at least 3 points; otherwise the zone is a circle of its radius, or
            // 100 m when none is set.
            val inside = if (c.shape == "poly" && c.pts.size >= 3) {
                pointInPoly(loc.latitude, loc.longitude, c.pts)   // polygon — อยู่ในรูป = อันตราย
            } else {
                me.distanceToAsDouble(GeoPoint(c.lat, c.lon)) <= (if (c.radius > 0) c.radius else 100.0)
            }
            if (inside) {
                if (zoneInside.add(c.cid)) {               // เข้า "ครั้งแรก" เท่านั้น
                    vibrate(); vibrate(); speak("เตือน เข้าเขตอันตราย ${c.name}")
                    runOnUiThread {
                        toast("⛔ เข้าเขตอันตราย: ${c.name}")
                        try {
                            AlertDialog.Builder(this)
                                .setTitle("⛔ เข้าเขตอันตราย/หวงห้าม")
                                .setMessage((c.name.ifBlank { "เขตอันตราย" }) + "\n\nระวังตัว — แจ้ง ศปก. หากจำเป็น")
                                .setPositiveButton("รับทราบ", null).show()
                        } catch (_: Exception) {}
                    }
                }
                // ยังอยู่ในโซน → เงียบไว้ (ไม่เตือนซ้ำระหว่างอยู่ข้างใน)
            } else if (zoneInside.remove(c.cid)) {
                runOnUiThread { toast("✅ ออกจากเขต: ${c.name}") }
            }
        }
    }

    /**
     * When on, vibrate and speak return without acting.
     */
    fun silentMode(): Boolean = prefs.getBoolean("silent", false)

    // --- แจ้ง "สถานะ" ให้ ศปก. (รายการสุดท้าย = ล้างสถานะ) ---
    fun showStatusDialog() {
        if (!TeamState.sharing) { toast("ต้องเข้าร่วมทีมก่อน"); return }
        // The extra last row clears the status; codes maps the other rows to status keys.
        val codes = STATUS_LABELS.keys.toList()
        val items = (STATUS_LABELS.values.toList() + "↩ ล้างสถานะ").toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle("แจ้งสถานะให้ ศปก.")
            .setMenuItems(items, StatusChoiceClick(codes, this))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * One 400 ms pulse; double alerts call it twice in a row.
     */
    private fun vibrate() {
        if (silentMode()) return
        try {
            val vib = getSystemService(VIBRATOR_SERVICE) as Vibrator
            vib.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {}
    }

    /**
     * Starts tap-to-place route planning after stopping navigation and distance measuring.
     */
    fun enterRoutePlanning() {
        if (planningRoute) { toast("อยู่ในโหมดวางเส้นทางแล้ว — แตะแผนที่เพื่อวางจุด"); return }
        stopNavigation(true)   // ปิดการนำทางเก่าก่อน
        if (measuring) { measuring = false; clearMeasure() }
        planningRoute = true
        routePts.clear()
        updateRoutePreview()
        toast("แตะแผนที่วางจุดเช็คตามลำดับ จุดสุดท้าย = ปลายทาง")
    }

    /**
     * Text marker showing the order number; its click handler returns true so taps on it do
     * nothing.
     */
    private fun addRouteMarker(p: GeoPoint, n: Int) {
        val m = Marker(b.map).apply {
            position = p
            setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
            setTextIcon(" $n ")
            setOnMarkerClickListener { _, _ -> true }   // กดแล้วไม่เลือกหมุดบนแผนที่
        }
        routeMarkers.add(m)
        b.map.overlays.add(m)
    }

    /**
     * Redraws the dashed route and shows point count and total length; a status bar tap then opens
     * the route menu.
     */
    fun updateRoutePreview() {
        if (routeLine == null) {
            routeLine = Polyline(b.map).apply {
                outlinePaint.color = Color.parseColor("#7B1FA2")
                outlinePaint.strokeWidth = 6f
                outlinePaint.pathEffect = DashPathEffect(floatArrayOf(16f, 12f), 0f)  // เส้นประ
            }
            b.map.overlays.add(routeLine)
        }
        routeLine!!.setPoints(routePts.toList())
        // หลอดบอกระยะสด
        var total = 0.0
        for (i in 1 until routePts.size) total += routePts[i - 1].distanceToAsDouble(routePts[i])
        showStatus(
            if (routePts.isEmpty())
                "🚩 แตะแผนที่วางจุดเช็คตามลำดับ — เสร็จแล้วแตะแถบนี้"
            else
                "🚩 จุดเช็ค ${routePts.size} จุด | ระยะ ${fmtDist(total)} | แตะแถบนี้เพื่อเริ่มนำทาง"
        )
        b.map.invalidate()
    }

    /**
     * clearAll false removes only the preview line and keeps the markers and points.
     */
    fun exitRoutePlanning(clearAll: Boolean) {
        planningRoute = false
        routeLine?.let { b.map.overlays.remove(it) }; routeLine = null
        if (clearAll) {
            clearRouteMarkers()
            if (!TrackState.running) hideStatus() else onTrackUpdate()
        }
        b.map.invalidate()
    }

    /**
     * Also empties routePts.
     */
    private fun clearRouteMarkers() {
        for (m in routeMarkers) b.map.overlays.remove(m)
        routeMarkers.clear(); routePts.clear()
    }

    /**
     * 16 sectors of 22.5 degrees; adding 11.25 centers each sector on its name. Example: 350 gives
     * 361.25 / 22.5 = 16, and 16 % 16 = 0 is N; 30 gives 1 and NNE.
     */
    private fun compass16(brg: Double): String {
        val names = arrayOf("N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW")
        return names[(((brg + 11.25) / 22.5).toInt()) % 16]
    }

    /**
     * Offers to cache the visible area of the current online layer up to zoom 15, 16 or 17 with
     * tile counts from CacheManager; refused while the offline layer is active.
     */
    fun showDownloadDialog() {
        // ชั้น offline ใช้ไฟล์ .mbtiles — ไม่ดาวน์โหลด
        if ((prefs.getString("layer", "osm") ?: "osm") == "offline") {
            toast("กำลังใช้ไฟล์ .mbtiles อยู่ — สลับเป็นชั้นแผนที่ออนไลน์ก่อนดาวน์โหลด")
            return
        }
        val bb = b.map.boundingBox
        // The current zoom, clamped to 1..18, is the lower bound of the download; minOf keeps it
        // not above the chosen depth.
        val zNow = b.map.zoomLevelDouble.toInt().coerceIn(1, 18)
        val cm = try {
            CacheManager(b.map)
        } catch (e: Exception) {
            toast("ดาวน์โหลดไม่ได้: ${e.message}"); return
        }
        // ให้เลือกซูมสูงสุด 3 ระดับ + แสดงจำนวนไทล์โดยประมาณ
        val depths = intArrayOf(15, 16, 17)
        val labels = depths.map { z ->
            val n = cm.possibleTilesInArea(bb, minOf(zNow, z), z)
            "ละเอียดถึงซูม $z  (~$n ไทล์)"
        }.toTypedArray<CharSequence>()
        AlertDialog.Builder(this)
            .setTitle("ดาวน์โหลดแผนที่บริเวณที่เห็นบนจอ\n(ชั้นแผนที่ปัจจุบัน)")
            .setMenuItems(labels, DownloadZoomClick(depths, zNow, cm, bb, this))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * A non-cancelable progress dialog whose cancel button cancels dlTask.
     */
    fun startDownload(cm: CacheManager, bb: BoundingBox, zMin: Int, zMax: Int) {
        val msg = TextView(this).apply { setPadding(48, 32, 48, 16); text = "เริ่มดาวน์โหลด…" }
        val dlg = AlertDialog.Builder(this)
            .setTitle("กำลังดาวน์โหลดแผนที่ออฟไลน์")
            .setView(msg)
            .setCancelable(false)
            .setNegativeButton(R.string.cancel) { _, _ -> dlTask?.cancel(true) }
            .create()
        dlg.show()
        // CacheManager's task reports progress and the end on the UI thread.
        dlTask = cm.downloadAreaAsync(this, bb, zMin, zMax, DownloadCallback(dlg, this, msg))
    }

    // ===================== import: ข้อมูลพิกัด (CSV/GPX/KML/KMZ) =====================
    /**
     * นำเข้าไฟล์ข้อมูลพิกัด (CSV/GPX/KML/KMZ): อ่านเป็น byte[] ก่อน (จำกัด 30MB)
     * แล้ว parse บน worker thread ก่อนแสดงหน้ายืนยัน
     */
    private fun importDataFile(uri: Uri) {
        var name = "data"
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && i >= 0) name = c.getString(i)
            }
        } catch (_: Exception) {
        }
        Thread {
            try {
                // The size limit is checked on the byte count after the whole file has been read.
                val bytes = contentResolver.openInputStream(uri)!!.use { it.readBytes() }
                if (bytes.size > 30_000_000) throw Exception("ไฟล์ใหญ่เกิน 30MB")
                val res = DataImporter.parse(bytes, name)   // parse บน worker thread
                runOnUiThread { confirmDataImport(name, res) }
            } catch (e: Exception) {
                runOnUiThread {
                    AlertDialog.Builder(this).setTitle("นำเข้าไม่สำเร็จ")
                        .setMessage(e.message ?: e.toString())
                        .setPositiveButton(R.string.close, null).show()
                }
            }
        }.start()
    }

    /** หน้ายืนยันการนำเข้า: สถิติ + ตัวอย่างพิกัด + เลือกโฟลเดอร์ → กดนำเข้า */
    private fun confirmDataImport(fileName: String, res: DataImporter.ImportResult) {
        // No waypoints and no tracks: explains the accepted formats and stops.
        if (res.waypoints.isEmpty() && res.tracks.isEmpty()) {
            AlertDialog.Builder(this).setTitle("ไม่พบพิกัดในไฟล์")
                .setMessage(
                    "อ่านไฟล์ได้แต่ไม่พบข้อมูลพิกัด" +
                        (if (res.skipped > 0) " (ข้าม ${res.skipped} แถว)" else "") +
                        "\n\nรูปแบบที่รองรับ: CSV ที่มีคอลัมน์ lat/lon หรือพิกัดรูปแบบใดก็ได้ (MGRS/UTM/DMS), GPX, KML, KMZ"
                )
                .setPositiveButton(R.string.close, null).show()
            return
        }
        // ตัวอย่าง 3 จุดแรก
        val preview = res.waypoints.take(3).joinToString("\n") { w -> "${w.lat}, ${w.lon}" }
        val msg = buildString {
            append("พบหมุด ${res.waypoints.size} จุด")
            if (res.tracks.isNotEmpty()) append("  เส้นทาง ${res.tracks.size} เส้น")
            if (res.skipped > 0) append("\nข้าม ${res.skipped} แถวที่อ่านพิกัดไม่ได้")
            // Reaching DataImporter.MAX_WPTS adds the limit note.
            if (res.waypoints.size >= DataImporter.MAX_WPTS) append("\n(จำกัดสูงสุด 5000 จุดต่อครั้ง)")
            if (preview.isNotBlank()) {
                append("\n\nตัวอย่าง:\n"); append(preview)
            }
        }
        // Files with several points default to a folder named after the file without its
        // extension, at most 40 characters; a single point gets no folder.
        val folderBtn = folderPickerButton(if (res.waypoints.size > 1) fileName.substringBeforeLast('.').take(40) else "")
        val view = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 0)
            addView(TextView(context).apply { text = msg; textSize = 14f })
            addView(folderBtn)
        }
        AlertDialog.Builder(this).setTitle("นำเข้า: $fileName").setView(view)
            .setPositiveButton("นำเข้า") { _, _ ->
                val folder = folderBtn.tag as String
                Thread {
                    try {
                        // The insert runs on a worker thread; returned waypoints get markers and
                        // the map zooms to them.
                        val added = db.importData(res.waypoints, res.tracks, folder)
                        runOnUiThread {
                            added.forEach { addMarker(it) }
                            if (added.size == 1) {
                                b.map.controller.setZoom(16.0)
                                b.map.controller.animateTo(GeoPoint(added[0].lat, added[0].lon))
                            } else if (added.size > 1) {
                                val lats = added.map { it.lat }; val lons = added.map { it.lon }
                                b.map.zoomToBoundingBox(
                                    BoundingBox(
                                        lats.maxOrNull()!!,
                                        lons.maxOrNull()!!,
                                        lats.minOrNull()!!,
                                        lons.minOrNull()!!
                                    ), true, 64
                                )
                            }
                            b.map.invalidate()
                            toast("นำเข้าแล้ว: หมุด ${added.size} จุด" +
                                    (if (res.tracks.isNotEmpty()) " เส้นทาง ${res.tracks.size} เส้น (ดูในเมนูเส้นทางที่บันทึก)" else ""))
                        }
                    } catch (e: Exception) {
                        runOnUiThread { toast("บันทึกไม่สำเร็จ: ${e.message}") }
                    }
                }.start()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // ===================== import: GeoTIFF =====================
    /** ให้ผู้ใช้เลือกโหมดนำเข้า GeoTIFF: เลเยอร์ถาวร (มาตรฐาน/ละเอียดสูง) หรือภาพเดียว */
    private fun chooseTiffImportMode(uri: Uri) {
        // The display name drops a .tif or .tiff ending; rows 0 and 1 build a tile layer with
        // extraZoom 0 or 1, any other row imports a single image.
        var name = "geotiff"
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (c.moveToFirst() && i >= 0) name = c.getString(i)
            }
        } catch (_: Exception) {
        }
        val disp = name.replace(Regex("""\.tiff?$""", RegexOption.IGNORE_CASE), "")
        AlertDialog.Builder(this).setTitle("นำเข้า: $disp").setMenuItems(
            arrayOf(
                "🗂 เลเยอร์ถาวร (มาตรฐาน) — ชัด ลื่น (แนะนำ)",
                "🔍 เลเยอร์ถาวร (ละเอียดสูง) — คมกว่าเมื่อซูมเข้าสุด · ไฟล์ใหญ่/ช้ากว่า",
                "🖼 ภาพเดียว — เร็ว แต่เบลอเมื่อซูมเข้า"
            )
        ) { _, w ->          // 0=มาตรฐาน 1=ละเอียดสูง อื่นๆ=ภาพเดียว
            when (w) {
                0 -> copyThenBuild(uri, disp, 0)
                1 -> copyThenBuild(uri, disp, 1)
                else -> importGeoTiff(uri)
            }
        }.setNegativeButton(R.string.cancel, null).show()
    }

    // ===== GeoTIFF → MBTiles =====
    /** คัดลอกไฟล์ GeoTIFF เข้าโฟลเดอร์แอป (ล้างไฟล์เก่าในโฟลเดอร์ก่อน แล้ว build จากไฟล์นี้) */
    private fun copyThenBuild(uri: Uri, name: String, extraZoom: Int) {
        val msg = TextView(this).apply { setPadding(48, 32, 48, 16); text = "กำลังคัดลอกไฟล์…" }
        val copying = AlertDialog.Builder(this)
            .setTitle("เตรียมไฟล์").setView(msg).setCancelable(false).create()
        copying.show()
        Thread {
            try {
                // The tifsrc folder is emptied first, so only one source copy exists at a time.
                val dir = File(getExternalFilesDir(null), "tifsrc").apply { mkdirs(); listFiles()?.forEach { it.delete() } }
                val tif = File(dir, "src_${System.currentTimeMillis()}.tif")
                contentResolver.openInputStream(uri)!!.use { input ->
                    FileOutputStream(tif).use { input.copyTo(it) }
                }
                runOnUiThread { copying.dismiss(); startTilePyramid(tif, name, extraZoom) }
            } catch (e: Exception) {
                runOnUiThread { copying.dismiss(); toast("คัดลอกไฟล์ไม่สำเร็จ: ${e.message}") }
            }
        }.start()
    }

    /** โหลดรายการเลเยอร์จาก prefs ข้ามรายการที่ไม่มีไฟล์แล้ว */
    private fun loadMbRegistry() {
        // Rebuilds mbLayers from "mbtiles_json", dropping entries whose file is gone; a parse
        // error keeps the entries read so far.
        mbLayers.clear()
        try {
            val arr = JSONArray(prefs.getString("mbtiles_json", "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                if (File(o.getString("file")).exists()) mbLayers.add(
                    MbLayerInfo(o.getString("id"), o.getString("name"),
                        o.getString("file"), o.optInt("alpha", 0xFF), o.optBoolean("visible", true))
                )
            }
        } catch (_: Exception) {}
    }

    // ลบ .tmp ที่ค้างจากการสร้าง + เพิ่ม .mbtiles ที่ยังไม่อยู่ในลิสต์กลับเข้าลิสต์
    // (อ่าน metadata ไม่ได้ = ลบไฟล์ทิ้ง)
    private fun recoverOrphanMbTiles() {
        val dir = File(getExternalFilesDir(null), "tiles")
        val files = dir.listFiles() ?: return
        // Registry files are matched by absolute path.
        val known = mbLayers.mapTo(HashSet()) { it.file }
        var found = 0
        files.forEach { f ->
            when {
                // Leftover .mbtiles.tmp files come from builds that never finished, so they are
                // deleted without being read (not while a build is still writing one).
                f.name.endsWith(".mbtiles.tmp") -> if (!TileBuildState.running) f.delete()
                f.name.endsWith(".mbtiles") && f.absolutePath !in known -> {
                    val meta = MbTilesLayer.readMeta(f)
                    if (meta != null) {
                        // A time-based id plus counter keeps several recovered layers in one pass
                        // distinct.
                        mbLayers.add(MbLayerInfo("mb${System.currentTimeMillis()}_$found",
                            meta.name, f.absolutePath))
                        found++
                    } else f.delete()
                }
            }
        }
        if (found > 0) {
            saveMbRegistry()
            toast("พบเลเยอร์แผนที่ $found รายการ เพิ่มเข้าเมนูแล้ว")
        }
    }

    /**
     * Writes id, name, file, alpha and visibility of every layer.
     */
    fun saveMbRegistry() {
        val arr = JSONArray()
        mbLayers.forEach {
            arr.put(JSONObject().apply {
                put("id", it.id); put("name", it.name); put("file", it.file)
                put("alpha", it.alpha); put("visible", it.visible)
            })
        }
        prefs.edit().putString("mbtiles_json", arr.toString()).apply()
    }

    /** เปิดเลเยอร์บนแผนที่ */
    fun attachMbLayer(info: MbLayerInfo) {
        // Already attached layers are skipped; a null from MbTilesLayer.add leaves the layer
        // detached.
        if (activeMb.containsKey(info.id)) return
        val layer = MbTilesLayer.add(b.map, this, File(info.file), info.alpha)
        if (layer == null) { toast("เปิดเลเยอร์ \"${info.name}\" ไม่ได้"); return }
        activeMb[info.id] = layer
        b.map.invalidate()
    }

    /**
     * Does nothing when the layer is not attached.
     */
    fun detachMbLayer(info: MbLayerInfo) {
        activeMb.remove(info.id)?.let { MbTilesLayer.remove(b.map, it) }
    }

    /**
     * Alpha ranges 0..255; percentages use alpha * 100 / 255, so 128 shows 50%.
     */
    private fun askMbAlpha(info: MbLayerInfo) {
        val seek = android.widget.SeekBar(this).apply { max = 255; progress = info.alpha; setPadding(40, 40, 40, 0) }
        AlertDialog.Builder(this).setTitle("ความโปร่งใส: ${info.name}").setView(seek)
            .setPositiveButton(R.string.ok) { _, _ ->
                info.alpha = seek.progress
                activeMb[info.id]?.setAlpha(info.alpha)
                saveMbRegistry(); b.map.invalidate()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * The layer is detached before its file is deleted.
     */
    private fun confirmDeleteMbLayer(info: MbLayerInfo) {
        AlertDialog.Builder(this).setMessage("ลบเลเยอร์ \"${info.name}\" และไฟล์ไทล์?")
            .setPositiveButton(R.string.delete) { _, _ ->
                detachMbLayer(info)
                File(info.file).delete()
                mbLayers.remove(info)
                saveMbRegistry(); b.map.invalidate()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** เลื่อนกล้องไปดูพื้นที่เลเยอร์ (อ่าน bounds จาก metadata) */
    fun zoomToMbLayer(info: MbLayerInfo) {
        val m = MbTilesLayer.readMeta(File(info.file)) ?: return
        b.map.zoomToBoundingBox(BoundingBox(m.north, m.east, m.south, m.west), true, 48)
    }

    /** สลับเปิด/ปิดเลเยอร์ แล้วบันทึกสถานะ */
    fun toggleMbFromMenu(info: MbLayerInfo) {
        // Showing also zooms to the layer; the new state is saved either way.
        info.visible = !info.visible
        if (info.visible) {
            attachMbLayer(info)
            zoomToMbLayer(info)
            toast("แสดงแผนที่: ${info.name}")
        } else {
            detachMbLayer(info)
            toast("ซ่อนแผนที่: ${info.name}")
        }
        saveMbRegistry()
        b.map.invalidate()
    }

    /** ลิสต์เลเยอร์แผนที่ถาวร — กดรายการเพื่อเปิดเมนูจัดการเลเยอร์นั้น */
    fun showMbLayerManager() {
        if (mbLayers.isEmpty()) {
            toast("ยังไม่มีเลเยอร์ถาวร — นำเข้า GeoTIFF แบบ \"เลเยอร์ถาวร\" ก่อน"); return
        }
        val items = mbLayers.map {
            // Size in whole megabytes, rounded down.
            val mb = File(it.file).length() / 1048576
            "${if (it.visible) "👁" else "🚫"} ${it.name}  (${mb}MB, ${it.alpha * 100 / 255}%)"
        }.toTypedArray()
        AlertDialog.Builder(this).setTitle("เลเยอร์แผนที่ถาวร")
            .setMenuItems(items) { _, i -> mbLayerActions(mbLayers[i]) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    /** เมนูจัดการเลเยอร์: แสดง/ซ่อน, ไปที่แผนที่, ความโปร่งใส, ลบ */
    private fun mbLayerActions(info: MbLayerInfo) {
        val items = arrayOf(
            if (info.visible) "ซ่อน" else "แสดง",
            "ไปที่แผนที่นี้",
            "ความโปร่งใส (ตอนนี้ ${info.alpha * 100 / 255}%)",
            "ลบเลเยอร์ (ลบไฟล์ไทล์ด้วย)"
        )
        AlertDialog.Builder(this).setTitle(info.name)
            .setMenuItems(items) { _, i ->
                when (i) {
                    0 -> toggleMbFromMenu(info)
                    1 -> zoomToMbLayer(info)
                    2 -> askMbAlpha(info)
                    3 -> confirmDeleteMbLayer(info)
                }
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    // ---------- วางแผนสร้างไทล์จาก GeoTIFF แล้วถามยืนยันก่อนสร้าง ----------
    private fun startTilePyramid(srcFile: File, name: String, extraZoom: Int) {
        // Plans the pyramid on a worker thread for tile count and size, then asks the user; a
        // planning failure deletes the source copy.
        val activity = this
        Thread {
            try {
                val plan = StreamingGeoTiff.openSource(srcFile).use { src ->
                    TilePyramidBuilder.plan(src, extraZoom)
                }
                val mb = plan.estBytes / 1048576
                // Example: 44000 tiles at about 220 a minute estimate 200 minutes.
                val minutes = (plan.tilesTotal / 220).coerceAtLeast(1)  // ≈220 ไทล์/นาที
                val free = File(activity.getExternalFilesDir(null), "").freeSpace / 1048576
                runOnUiThread { showTilePyramidPlan(free, mb, minutes, srcFile, plan, name, extraZoom) }
            } catch (e: Throwable) {
                srcFile.delete()
                runOnUiThread {
                    AlertDialog.Builder(activity)
                        .setTitle("นำเข้าไม่สำเร็จ").setMessage(e.message ?: e.toString())
                        .setPositiveButton(R.string.close, null).show()
                }
            }
        }.start()
    }

    /** ตรวจพื้นที่ว่าง + ยืนยันการสร้าง + เริ่มบริการสร้างไทล์และแสดงความคืบหน้า */
    private fun showTilePyramidPlan(free: Long, mb: Long, minutes: Long, srcFile: File,
                                    plan: TilePyramidBuilder.Plan, name: String, extraZoom: Int) {
        // Free space must exceed 1.5 times the estimate plus 300 MB. Example: a 1000 MB estimate
        // needs more than 1800 MB free.
        if (free < mb * 3 / 2 + 300) {
            AlertDialog.Builder(this).setTitle("พื้นที่ว่างไม่พอ")
                .setMessage("ต้องการราว ${mb}MB แต่เหลือ ${free}MB — ลบไฟล์บางส่วนก่อน")
                .setPositiveButton(R.string.close, null).show()
            srcFile.delete(); return
        }
        val warn = if (plan.warnings.isEmpty()) "" else "\n\n⚠ " + plan.warnings.joinToString("\n⚠ ")
        AlertDialog.Builder(this).setTitle("สร้างเลเยอร์ถาวร")
            .setMessage(
                "ระดับซูม ${plan.minZoom}–${plan.maxZoom}\n" +
                "จำนวนไทล์ ${plan.tilesTotal} ชิ้น\n" +
                "ขนาดโดยประมาณ ${mb} MB\n" +
                "เวลาโดยประมาณ ~$minutes นาที (ควรเสียบสายชาร์จ)$warn")
            .setPositiveButton("เริ่มสร้าง") { _, _ ->
                val tilesDir = File(getExternalFilesDir(null), "tiles").apply { mkdirs() }
                val out = File(tilesDir, "ov_${System.currentTimeMillis()}.mbtiles")
                // The build runs in TileBuildService; this screen follows it through
                // TileBuildState and the TILE_PROGRESS receiver.
                ContextCompat.startForegroundService(this,
                    Intent(this, TileBuildService::class.java)
                        .putExtra("src", srcFile.absolutePath)
                        .putExtra("out", out.absolutePath)
                        .putExtra("name", name)
                        .putExtra("extraZoom", extraZoom))
                showTileProgress()
            }
            .setNegativeButton(R.string.cancel) { _, _ -> srcFile.delete() }
            .show()
    }

    /**
     * Background hides the dialog and forgets it, and onResume reopens it while the build runs;
     * cancel sends the TILE_CANCEL action to the service.
     */
    private fun showTileProgress() {
        val tv = TextView(this).apply { setPadding(48,32,48,16); text = "กำลังเริ่ม…" }
        tileProgressText = tv
        tileProgressDialog = AlertDialog.Builder(this).setTitle("กำลังสร้างแผนที่ซ้อน")
            .setView(tv).setCancelable(false)
            .setNegativeButton("ทำงานเบื้องหลัง") { d, _ -> d.dismiss(); tileProgressDialog = null; tileProgressText = null }
            .setNeutralButton("ยกเลิกการสร้าง") { _, _ ->
                startService(Intent(this, TileBuildService::class.java).setAction("com.r9.fieldmap.TILE_CANCEL")) }
            .show()
    }

    /**
     * Example: done 250 of 1000 shows 25%; a zero total shows 0%.
     */
    private fun onTileBuildUpdate() {
        val pct = if (TileBuildState.total > 0L) TileBuildState.done * 100 / TileBuildState.total else 0L
        tileProgressText?.text = "${TileBuildState.msg}\n$pct%  (${TileBuildState.done}/${TileBuildState.total} ไทล์)"
        if (!TileBuildState.running) {
            tileProgressDialog?.dismiss(); tileProgressDialog = null; tileProgressText = null
            // งานสร้างจบแล้ว -> แนบเลเยอร์บนแผนที่และซูมไปที่เลเยอร์ใหม่
            reconcileMbLayers()
        }
    }

    /** หลังโหลดรายการเลเยอร์ใหม่: แนบเลเยอร์ที่ visible แต่ยังไม่อยู่บนแผนที่
     *  และซูมไปยังเลเยอร์ที่เพิ่งสร้างหรือเพิ่งเพิ่ม */
    private fun reconcileMbLayers() {
        // Files known before the reload reveal which entry is new.
        val before = mbLayers.map { it.file }.toSet()
        loadMbRegistry()
        val newest = mbLayers.lastOrNull { it.file !in before }
        mbLayers.forEach { if (it.visible && !activeMb.containsKey(it.id)) attachMbLayer(it) }
        // A finished build's file decides the zoom and message; otherwise the newest new entry is
        // shown.
        val f = TileBuildState.finishedFile
        f?.let {
            TileBuildState.finishedFile = null
            mbLayers.firstOrNull { l -> l.file == it }?.let { zoomToMbLayer(it) }
            toast("สร้างเลเยอร์ \"${TileBuildState.layerName}\" เสร็จแล้ว ✓ ชัดทุกระดับซูม")
        } ?: newest?.let { zoomToMbLayer(it); toast("เพิ่มเลเยอร์ \"${it.name}\" แล้ว ✓") }
        // An error is shown only when no finished file was reported in this pass.
        TileBuildState.error?.let {
            if (f == null) {
                TileBuildState.error = null
                AlertDialog.Builder(this).setTitle("สร้างไม่สำเร็จ").setMessage(it)
                    .setPositiveButton(R.string.close, null).show()
            }
        }
    }

    // ===== นำเข้า GeoTiff =====
    private fun importGeoTiff(uri: Uri) {
        // Single-image import: copy to cache, decode with the streaming reader or, for unsupported
        // layouts under 220 MB, the fallback reader, save as JPEG and register the four corners.
        var displayName = "geotiff"
        try {
            contentResolver.query(uri, null, null, null, null)?.use { c ->
                val i = c.getColumnIndex(OpenableColumns.DISPLAY_NAME); if (c.moveToFirst() && i>=0) displayName = c.getString(i)
            }
        } catch (e: Exception) {
            // อ่านชื่อไฟล์ไม่ได้ -> ใช้ชื่อเริ่มต้น
        }
        displayName = displayName.replace(Regex("\\.tiff?$", RegexOption.IGNORE_CASE), "")
        val msg = TextView(this).apply { setPadding(48,32,48,16); text="กำลังอ่านไฟล์…" }
        val dlg = AlertDialog.Builder(this).setTitle("นำเข้าแผนที่ซ้อน GeoTIFF").setView(msg).setCancelable(false).create()
        dlg.show()
        Thread {
            var tmpForCleanup: File? = null
            try {
                val tmp = File(cacheDir, "import_geotiff.tif"); tmpForCleanup = tmp
                contentResolver.openInputStream(uri)!!.use { ins -> tmp.outputStream().use { ins.copyTo(it) } }
                // อ่านแบบ streaming ก่อน ถ้ารูปแบบไม่รองรับจึงใช้ตัวอ่านสำรอง
                val imp = try {
                    StreamingGeoTiff.parse(tmp, 2600) { p -> runOnUiThread { msg.text = p.toString() } }
                } catch (us: StreamingGeoTiff.UnsupportedTiff) {
                    if (tmp.length() > 220L * 1024 * 1024) throw us   // ไฟล์ใหญ่เกินสำหรับตัวอ่านสำรอง -> แจ้ง
                    runOnUiThread { msg.text = "รูปแบบพิเศษ กำลังลองตัวอ่านสำรอง…" }
                    GeoTiffImporter.parse(tmp) { p -> runOnUiThread { msg.text = p.toString() } }
                }
                val dir = File(getExternalFilesDir(null), "overlays").apply { mkdirs() }
                val id = System.currentTimeMillis()
                val out = File(dir, "ov_$id.jpg")
                // JPEG quality 88; the overlay uses the bitmap in memory instead of reading the
                // file back.
                out.outputStream().use { imp.bitmap.compress(Bitmap.CompressFormat.JPEG, 88, it) }
                // Corners are stored as lat, lon pairs in the order top-left, top-right,
                // bottom-right, bottom-left.
                val info = MapOverlayInfo(id, displayName, out.absolutePath,
                    doubleArrayOf(imp.tl.lat,imp.tl.lon, imp.tr.lat,imp.tr.lon, imp.br.lat,imp.br.lon, imp.bl.lat,imp.bl.lon))
                runOnUiThread {
                    dlg.dismiss()
                    overlayInfos.add(info); saveOverlayRegistry()
                    addOverlayToMap(info, imp.bitmap); zoomToOverlay(info)
                    toast("นำเข้าแผนที่ซ้อน \"$displayName\" แล้ว")
                }
                tmp.delete()
            } catch (e: Throwable) {
                val msgText = if (e is OutOfMemoryError)
                    "ไฟล์ใหญ่เกินหน่วยความจำของเครื่อง — ย่อไฟล์บนคอมก่อน:\ngdal_translate -outsize 50% 50% -co COMPRESS=LZW in.tif out.tif"
                    else e.message ?: e.toString()
                runOnUiThread {
                    dlg.dismiss()
                    AlertDialog.Builder(this).setTitle("นำเข้าไม่สำเร็จ").setMessage(msgText)
                        .setPositiveButton(R.string.close, null).show()
                }
            } finally { tmpForCleanup?.delete() } // กันไฟล์ import_geotiff.tif ค้างที่ cache
        }.start()
    }


    // =========================================================================
    // GeoTIFF overlays on the map
    // =========================================================================
    fun addOverlayToMap(info: MapOverlayInfo, preloaded: Bitmap? = null) {
        // Uses the given bitmap or decodes the stored file; an unreadable file adds nothing.
        val bmp = preloaded ?: BitmapFactory.decodeFile(info.file) ?: return
        val c = info.corners // lat,lon ×4
        val ov = ImageOverlay(
            bmp,
            GeoPoint(c[0], c[1]),
            GeoPoint(c[2], c[3]),
            GeoPoint(c[4], c[5]),
            GeoPoint(c[6], c[7])
        )
        ov.alphaInt = info.alpha
        ov.isEnabled = info.visible
        // อยู่ล่างสุด
        b.map.overlays.add(0, ov)
        imgOverlays[info.id] = ov
        b.map.invalidate()
    }

    /**
     * Fits the bounding box of the four corners with 64 px padding.
     */
    fun zoomToOverlay(info: MapOverlayInfo) {
        val c = info.corners
        val lats = listOf(c[0], c[2], c[4], c[6])
        val lons = listOf(c[1], c[3], c[5], c[7])
        val bb = BoundingBox(lats.max(), lons.max(), lats.min(), lons.min())
        b.map.zoomToBoundingBox(bb, true, 64)
    }

    /** เมนูจัดการแผนที่ซ้อน: tap = เมนูย่อย (ซ่อน/แสดง, ไป, ความโปร่งใส, ลบ) */
    fun showOverlayManager() {
        if (overlayInfos.isEmpty()) {
            toast("ยังไม่มีแผนที่ซ้อน — นำเข้าไฟล์ GeoTIFF ก่อน")
            return
        }
        val items = overlayInfos.map { (if (it.visible) "👁" else "🚫") + " " + it.name }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle("แผนที่ซ้อน (GeoTIFF)")
            .setMenuItems(items) { _, which -> showOverlayActions(overlayInfos[which]) }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    /**
     * Menu for one image overlay; OverlayActionClick receives the chosen index.
     */
    private fun showOverlayActions(info: MapOverlayInfo) {
        val opts: Array<CharSequence> = arrayOf(
            if (info.visible) "ซ่อน" else "แสดง",
            "ไปที่แผนที่นี้",
            "ปรับความโปร่งใส (ตอนนี้ ${info.alpha * 100 / 255}%)",
            getString(R.string.delete)
        )
        AlertDialog.Builder(this).setTitle(info.name).setMenuItems(opts, OverlayActionClick(info, this))
            .setNegativeButton(R.string.close, null).show()
    }

    /**
     * Entries with fewer than 8 corner values or a missing file are skipped.
     */
    private fun loadOverlayRegistry() {
        overlayInfos.clear()
        try {
            val arr = JSONArray(prefs.getString("overlays_json", "[]") ?: "[]")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val ca = o.getJSONArray("corners")
                if (ca.length() < 8) continue
                val f = File(o.getString("file"))
                if (!f.exists()) continue // ไฟล์หาย → ข้าม
                overlayInfos.add(MapOverlayInfo(
                    o.getLong("id"), o.getString("name"), o.getString("file"),
                    DoubleArray(8) { ca.getDouble(it) },
                    o.optInt("alpha", 255), o.optBoolean("visible", true)
                ))
            }
        } catch (_: Exception) {}
    }

    /**
     * Writes corners as a flat array of 8 numbers, the form loadOverlayRegistry reads.
     */
    fun saveOverlayRegistry() {
        val arr = JSONArray()
        for (o in overlayInfos) {
            arr.put(JSONObject().apply {
                put("id", o.id); put("name", o.name); put("file", o.file)
                put("corners", JSONArray().apply { o.corners.forEach { put(it) } })
                put("alpha", o.alpha); put("visible", o.visible)
            })
        }
        prefs.edit().putString("overlays_json", arr.toString()).apply()
    }

    /**
     * Own position from the overlay only; null until it has a fix.
     */
    private fun selfDrawPoint(): GeoPoint? = myLoc?.myLocation?.let { GeoPoint(it.latitude, it.longitude) }

    /** ตำแหน่งปัจจุบัน (จาก overlay ตำแหน่ง หรือ GPS ล่าสุด); null ถ้ายังไม่มี fix */
    private fun selfPoint(): GeoPoint? =
        myLoc?.myLocation?.let { GeoPoint(it.latitude, it.longitude) }
            ?: (if (hasLocPerm()) try {
                // Falls back to the GPS provider's last known fix; SecurityException means the
                // permission is not held at call time.
                lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
            } catch (e: SecurityException) { null }
            else null)?.let { GeoPoint(it.latitude, it.longitude) }

    // =========================================================================
    // compass / heading-up / night mode
    // =========================================================================
    private fun toggleHeadingUp() {
        // Heading-up needs the rotation sensor; if it cannot start, the mode is reverted at once.
        headingUp = !headingUp
        if (headingUp) {
            ensureSensor()
            // ถ้าเซ็นเซอร์เริ่มไม่ได้ (อุปกรณ์ไม่มี RV) อย่าค้าง headingUp=true
            if (!sensorOn) { headingUp = false; return }
            b.fabCompass.setColorFilter(0xFFFFC107.toInt())
            // ไม่มีเป้าหมายนำทาง → ใช้ตำแหน่งปัจจุบันเป็นศูนย์กลางหน้าปัดเข็มทิศ
            if (navTarget == null) {
                roseOverlay?.run {
                    targetBearing = null
                    distText = ""
                    selfPoint()?.let { center = it }
                    val has = center != null
                    enabledRose = has
                    if (!has) toast("ยังไม่มีสัญญาณ GPS — หน้าปัดเข็มทิศจะโผล่เมื่อจับพิกัดได้")
                }
            }
            b.map.invalidate()
            toast("🧭 เข็มทิศ + แผนที่หมุนตามทิศที่หันหน้า — แตะอีกครั้งเพื่อปิด")
        } else {
            b.fabCompass.clearColorFilter()
            // 999 forces the first rotation of the next heading-up session.
            lastMapRot = 999f
            b.map.mapOrientation = 0f // แผนที่กลับหันทิศเหนือ
            if (navTarget == null)
                roseOverlay?.run { enabledRose = false; center = null }
            b.map.invalidate()
            maybeStopSensor()
            toast("กลับสู่ทิศเหนือขึ้น")
        }
    }

    /** แสดง/ซ่อนแผงเข็มทิศ */
    private fun toggleCompass() {
        if (b.compassPanel.visibility == View.VISIBLE) hideCompassPanel()
        else showCompassPanel()
    }

    private fun showCompassPanel() {
        b.compassPanel.visibility = View.VISIBLE
        ensureSensor()
    }

    private fun hideCompassPanel() {
        b.compassPanel.visibility = View.GONE
        maybeStopSensor()
    }

    /** เริ่มเซ็นเซอร์เข็มทิศตอนต้องใช้เท่านั้น */
    private fun ensureSensor(quiet: Boolean = false) {
        // Uses the rotation-vector sensor at UI rate; without one nothing registers and sensorOn
        // stays false, which toggleHeadingUp checks.
        if (sensorOn) return
        val sm = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val rv = sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
        if (rv == null) {
            if (!quiet) toast("เครื่องนี้ไม่มีเซ็นเซอร์เข็มทิศ")
            return
        }
        sm.registerListener(rotListener, rv, SensorManager.SENSOR_DELAY_UI)
        sensorOn = true
    }

    // เซ็นเซอร์ยังคงทำงานต่อ ไม่ยกเลิกการลงทะเบียน
    private fun maybeStopSensor() {}

    /**
     * Dims the window to 12% brightness and shows the night overlay, or hands brightness back to
     * the system; the state is saved for the next start.
     */
    fun setNightMode(on: Boolean) {
        nightMode = on
        b.nightOverlay.visibility = if (on) View.VISIBLE else View.GONE
        val lp = window.attributes
        lp.screenBrightness = if (on) 0.12f else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window.attributes = lp
        prefs.edit().putBoolean("night", on).apply()
        if (on) toast("โหมดกลางคืน — ถนอมสายตาเวลามืด")
    }

    /**
     * Index-based menu of bearing tools; row 5 switches taps to area mode after ending planning
     * and distance measuring.
     */
    fun showMilTools() {
        val items = arrayOf<CharSequence>(
            "❓ วิธีใช้เครื่องมือ — อ่านก่อนใช้ครั้งแรก",
            "📐 เส้นเล็งทิศ (Azimuth + ระยะ)",
            "🎯 หาพิกัดเป้า — เล็งตัด 2 ทิศ (Intersection)",
            "📍 หาตำแหน่งตัวเอง (Resection)",
            "⭕ วงรัศมีรอบจุด (Range rings)",
            "⬠ วัดพื้นที่ (แตะมุมบนแผนที่)",
            "🧹 ล้างเส้นเครื่องมือทั้งหมด",
        )
        AlertDialog.Builder(this)
            .setTitle("เครื่องมือแผนที่ทหาร")
            .setMenuItems(items) { _, w ->
                when (w) {
                    0 -> showMilToolsHelp()
                    1 -> azimuthDialog()
                    2 -> bearingIntersectDialog(resection = false)
                    3 -> bearingIntersectDialog(resection = true)
                    4 -> rangeRingDialog()
                    5 -> {
                        if (planningRoute) exitRoutePlanning(clearAll = true)
                        measuring = false; clearMeasure()
                        areaMeasuring = true; areaPts.clear()
                        areaPoly?.let { p -> b.map.overlays.remove(p); toolOverlays.remove(p) }
                        areaPoly = null
                        toast("แตะมุมของพื้นที่บนแผนที่ทีละจุด (อย่างน้อย 3 มุม)")
                        showStatus("วัดพื้นที่: แตะมุมของพื้นที่บนแผนที่ทีละจุด")
                    }
                    6 -> clearTools()
                }
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /**
     * Help text for the bearing tools.
     */
    private fun showMilToolsHelp() {
        AlertDialog.Builder(this)
            .setTitle("วิธีใช้เครื่องมือแผนที่ทหาร")
            .setMessage(
                "📐 เส้นเล็งทิศ — \"จากจุดนี้ ไปทิศ 45° ไกล 1 กม. คือตรงไหน?\"\n" +
                "ใส่ทิศ (องศาจากเข็มทิศ) + ระยะ แอพลากเส้นและปักหมุดปลายทางให้ ใช้วางแนวเคลื่อนที่หรือกะจุดที่ได้ยินเสียงปืน\n\n" +
                "🎯 หาพิกัดเป้า — เห็นเป้าไกล ๆ แต่ไปถึงไม่ได้ (เช่น ควันไฟ/ที่พักแรม)\n" +
                "① ยืนจุดที่ 1 เปิดเข็มทิศเล็งไปเป้า จดองศา\n" +
                "② ย้ายไปยืนจุดที่ 2 (ห่างจากจุดแรกพอควร) เล็งซ้ำ จดองศา\n" +
                "③ กรอกพิกัดจุดยืนทั้งสอง + องศาทั้งสอง → แอพคำนวณพิกัดเป้าให้\n\n" +
                "📍 หาตำแหน่งตัวเอง — GPS เสีย/ไม่แน่ใจว่าตัวเองอยู่ไหน\n" +
                "เลือกจุดเด่น 2 แห่งที่รู้พิกัดและมองเห็น (ยอดเขา เสาสัญญาณ) เล็งเข็มทิศจากตัวเราไปแต่ละจุด จดองศา กรอก → แอพบอกพิกัดที่เรายืน\n\n" +
                "⭕ วงรัศมีรอบจุด — กะระยะรอบเป้า เช่น รัศมีอันตราย 500 ม. / ระยะเดิน 1-2 กม.\n" +
                "ใส่หลายวงได้ คั่นด้วยจุลภาค เช่น 500,1000,2000\n\n" +
                "⬠ วัดพื้นที่ — แตะมุมพื้นที่บนแผนที่ทีละจุด (อย่างน้อย 3 มุม) ได้ผลเป็น ไร่/ตร.กม. ออกจากโหมดที่ปุ่มวัดระยะ\n\n" +
                "💡 ช่องพิกัดทุกช่องพิมพ์ได้ทั้ง MGRS (เช่น 47NQG4686564630) และ ละติจูด,ลองจิจูด · เว้นว่าง = ใช้กึ่งกลางจอ\n" +
                "💡 เส้น/วงที่วาดลบทีเดียวทั้งหมดได้ที่ \"🧹 ล้างเส้นเครื่องมือ\""
            )
            .setPositiveButton("เข้าใจแล้ว", null)
            .show()
    }

    /** Parse a free-text position field; blank → map center snapshot. */
    private fun parseOrCenter(s: String): GeoPoint? {
        val t = s.trim()
        if (t.isEmpty()) {
            val c = b.map.mapCenter
            return GeoPoint(c.latitude, c.longitude)
        }
        // Unparseable text returns null, which callers treat as invalid input.
        return CoordUtil.parse(t)?.let { GeoPoint(it.lat, it.lon) }
    }

    /**
     * Tool-result marker tracked in toolOverlays; dot gives a small round icon anchored at its
     * center, otherwise a pin anchored at its tip. Its menu can keep it as a waypoint or navigate
     * to it.
     */
    private fun addToolMarker(
        p: GeoPoint, title: String,
        color: Int = 0xFF3949AB.toInt(),
        dot: Boolean = false,
    ): Marker {
        val m = Marker(b.map).apply {
            position = p
            if (dot) { icon = sharedDotIcon(color); setAnchor(0.5f, 0.5f) }
            else { icon = roundPinIcon(color); setAnchor(0.5f, 1.0f) }
            this.title = title
            setOnMarkerClickListener { mk, _ ->
                AlertDialog.Builder(this@MainActivity)
                    .setTitle("${mk.title}\n${fmtCoord(mk.position)}\n${CoordUtil.toMgrs(mk.position.latitude, mk.position.longitude)}")
                    .setMenuItems(arrayOf<CharSequence>("ปักเป็นหมุดถาวร", "นำทางออฟไลน์ไปจุดนี้")) { _, w ->
                        when (w) {
                            0 -> {
                                // persist like a normal waypoint
                                val p = mk.position
                                val label = mk.title ?: ""
                                // The insert runs on the IO dispatcher; no waypoint marker is
                                // added, the tool marker is restyled instead.
                                lifecycleScope.launch { withContext(Dispatchers.IO) { db.addWaypoint(label, "", p.latitude, p.longitude) } }
                                mk.setOnMarkerClickListener(null)
                                toolOverlays.remove(mk)   // a kept pin is no tool drawing: clearing the tools leaves it
                                mk.title = "POINT ${fmtCoord(mk.position)}"
                                mk.icon = roundPinIcon(0xFFEF4444.toInt())
                                mk.setAnchor(0.5f, 1.0f)
                                b.map.invalidate()
                                toast("ปักเป็นหมุดถาวรแล้ว")
                            }
                            1 -> {
                                startNavigation(mk.position, mk.title ?: "เป้า")
                            }
                        }
                    }
                    .setNegativeButton(R.string.close, null).show()
                true
            }
        }
        b.map.overlays.add(m)
        toolOverlays.add(m)
        return m
    }

    /**
     * Six-pixel polyline tracked in toolOverlays.
     */
    private fun addToolLine(pts: List<GeoPoint>, color: Int): Polyline {
        val pl = Polyline(b.map)
        pl.outlinePaint.color = color
        pl.outlinePaint.strokeWidth = 6f
        pl.setPoints(pts)
        b.map.overlays.add(pl)
        toolOverlays.add(pl)
        return pl
    }

    // Remove everything drawn by the tools and reset area measurement
    private fun clearTools() {
        // Everything in toolOverlays is removed, including the area polygon.
        toolOverlays.forEach { b.map.overlays.remove(it) }
        toolOverlays.clear()
        areaPoly = null
        areaMeasuring = false
        areaPts.clear()
        if (!TrackState.running) hideStatus() else onTrackUpdate()  // don't kill a live status panel
        b.map.invalidate()
    }

    /** Start at a point, project along an azimuth for a distance -> destination. */
    private fun azimuthDialog() {
        val start = EditText(this).apply { hint = "จุดเริ่ม (เว้นว่าง = กึ่งกลางจอ)" }
        val az = EditText(this).apply { hint = "ทิศ (องศา 0–360)" }
        val dist = EditText(this).apply { hint = "ระยะ (เมตร)"; setText("1000") }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0)
            addView(start); addView(az); addView(dist)
        }
        AlertDialog.Builder(this).setTitle("เส้นเล็งทิศ").setView(box)
            .setMessage("ลากเส้นจากจุดเริ่ม ไปตามทิศที่เล็งได้จากเข็มทิศ ไกลตามระยะที่ใส่ — ได้หมุดปลายทางพร้อมพิกัด")
            .setPositiveButton("วาด") { _, _ ->
                val p0 = parseOrCenter(start.text.toString())
                val deg = az.text.toString().toDoubleOrNull()
                val meters = dist.text.toString().toDoubleOrNull()
                // A blank start uses the map center; azimuth and distance must parse and the
                // distance must be positive.
                if (p0 == null || deg == null || meters == null || meters <= 0) {
                    toast("ข้อมูลไม่ครบ/ไม่ถูกต้อง"); return@setPositiveButton
                }
                // GeoMath.destPoint projects the start along the bearing for the given meters.
                val d = GeoMath.destPoint(p0.latitude, p0.longitude, deg, meters)
                val pd = GeoPoint(d.lat, d.lon)
                addToolLine(listOf(p0, pd), Color.parseColor("#FBC02D"))
                addToolMarker(pd, "ปลายเล็ง Az ${deg.toInt()}° ${fmtDist(meters)}", 0xFFF9A825.toInt())
                b.map.controller.animateTo(pd)
                b.map.invalidate()
                toast("ปลายทาง: ${CoordUtil.toMgrs(d.lat, d.lon)}")
            }.setNegativeButton(R.string.cancel, null).show()
    }

    /** Bearing intersection / resection: exactly two lines, intersect -> point. */
    private fun bearingIntersectDialog(resection: Boolean) {
        val aE = EditText(this).apply {
            hint = if (resection) "พิกัด landmark A (รูปแบบใดก็ได้)" else "พิกัดจุดสังเกต A"
        }
        val azAE = EditText(this).apply {
            hint = if (resection) "ทิศจากเราไปยัง A (องศา)" else "ทิศเล็งจาก A (องศา)"
        }
        val bE = EditText(this).apply {
            hint = if (resection) "พิกัด landmark B" else "พิกัดจุดสังเกต B"
        }
        val azBE = EditText(this).apply {
            hint = if (resection) "ทิศจากเราไปยัง B (องศา)" else "ทิศเล็งจาก B (องศา)"
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0)
            addView(aE); addView(azAE); addView(bE); addView(azBE)
        }
        AlertDialog.Builder(this)
            .setTitle(if (resection) "หาตำแหน่งตัวเอง (Resection)" else "หาพิกัดเป้า (Intersection)")
            .setMessage(
                if (resection)
                    "เลือกจุดเด่นที่รู้พิกัด 2 แห่ง (ยอดเขา/เสา) เล็งเข็มทิศจากตัวเราไปหาแต่ละจุดแล้วจดองศา — แอพคำนวณว่าเรายืนอยู่พิกัดไหน"
                else
                    "ยืนเล็งเป้าจาก 2 จุด (ย้ายที่ยืนระหว่างครั้ง) จดองศาที่เล็งได้ทั้งสองครั้ง — แอพคำนวณพิกัดเป้าให้"
            )
            .setView(box)
            .setPositiveButton("คำนวณ") { _, _ ->
                val a = CoordUtil.parse(aE.text.toString())
                val bp = CoordUtil.parse(bE.text.toString())
                val tA = azAE.text.toString().toDoubleOrNull()
                val tB = azBE.text.toString().toDoubleOrNull()
                if (a == null || bp == null || tA == null || tB == null) {
                    toast("ข้อมูลไม่ครบ/พิกัดอ่านไม่ออก"); return@setPositiveButton
                }
                // Resection finds the observer from bearings to two known points; intersection
                // finds a target from bearings taken at two known points. null means the lines do
                // not meet.
                val r = if (resection) GeoMath.resection(a.lat, a.lon, tA, bp.lat, bp.lon, tB)
                else GeoMath.intersect(a.lat, a.lon, tA, bp.lat, bp.lon, tB)
                if (r == null) { toast("เส้นเล็งไม่ตัดกัน (ขนานหรือตัดข้างหลัง) — ตรวจทิศอีกครั้ง"); return@setPositiveButton }
                val pr = GeoPoint(r.lat, r.lon)
                addToolLine(listOf(GeoPoint(a.lat, a.lon), pr), Color.parseColor("#8E24AA"))
                addToolLine(listOf(GeoPoint(bp.lat, bp.lon), pr), Color.parseColor("#8E24AA"))
                addToolMarker(pr, if (resection) "ตำแหน่งของเรา (Resection)" else "จุดตัดเล็ง (เป้า)", 0xFF8E24AA.toInt())
                b.map.controller.setZoom(16.0)
                b.map.controller.animateTo(pr)
                b.map.invalidate()
                AlertDialog.Builder(this)
                    .setTitle(if (resection) "ตำแหน่งของเรา" else "พิกัดเป้า")
                    .setMessage("${CoordUtil.toMgrs(r.lat, r.lon)}\n${"%.6f, %.6f".format(Locale.US, r.lat, r.lon)}")
                    .setPositiveButton(R.string.close, null).show()
            }.setNegativeButton(R.string.cancel, null).show()
    }

    // ---- Range rings (วงรัศมีคงที่เมตร รอบจุด) ----
    private fun rangeRingDialog() {
        val center = EditText(this).apply { hint = "จุดศูนย์กลาง (เว้นว่าง = กึ่งกลางจอ)" }
        val radii = EditText(this).apply {
            hint = "รัศมี ม. คั่นด้วยจุลภาค"; setText("500,1000,2000")
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; setPadding(48, 16, 48, 0)
            addView(center); addView(radii)
        }
        AlertDialog.Builder(this).setTitle("วงรัศมีรอบจุด").setView(box)
            .setMessage("วาดวงกะระยะรอบจุด เช่น รัศมีอันตราย/ระยะเดินถึง — ใส่หลายวงคั่นด้วยจุลภาค")
            .setPositiveButton("วาด") { _, _ ->
                val c = parseOrCenter(center.text.toString()) ?: return@setPositiveButton
                // Non-numeric and non-positive values are dropped. Example: "500, x, -3, 1000"
                // gives 500 and 1000.
                val rs = radii.text.toString().split(",").mapNotNull { it.trim().toDoubleOrNull() }
                    .filter { it > 0 }
                if (rs.isEmpty()) { toast("ใส่รัศมีอย่างน้อย 1 ค่า"); return@setPositiveButton }
                rs.forEach { r ->
                    val ring = Polygon(b.map).apply {
                        points = Polygon.pointsAsCircle(c, r)
                        outlinePaint.color = Color.parseColor("#D81B60")
                        outlinePaint.strokeWidth = 4f
                        fillPaint.color = Color.TRANSPARENT
                    }
                    b.map.overlays.add(ring); toolOverlays.add(ring)
                }
                // หมุดจุดศูนย์กลางพร้อมรายการรัศมี
                addToolMarker(c, "ศูนย์กลาง (" + rs.joinToString { fmtDist(it) } + ")",
                    0xFFD81B60.toInt(), dot = true)
                b.map.controller.animateTo(c); b.map.invalidate()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    // ---- พื้นที่: ไร่-งาน-ตารางวา ----
    private fun fmtArea(m2: Double): String {
        // Thai land units: 1 rai is 1600 m2, 1 ngan 400 m2, 1 square wa 4 m2. Example: 5000 m2
        // gives 3 rai, 0 ngan and 50 square wa.
        val rai = (m2 / 1600).toInt(); val ngan = ((m2 % 1600) / 400).toInt()
        val wa = Math.round((m2 % 400) / 4.0).toInt()
        val th = buildString {
            if (rai > 0) append("$rai ไร่ ")
            if (rai > 0 || ngan > 0) append("$ngan งาน ")
            append("$wa ตร.วา")
        }
        // Square meters below 1 km2, otherwise square kilometers with two decimals.
        val si = if (m2 < 1e6) "%.0f ตร.ม.".format(Locale.US, m2) else "%.2f ตร.กม.".format(Locale.US, m2 / 1e6)
        return "$th ($si)"
    }

    // ---- Initial bearing between points, 0..359 degrees ----
    private fun brngDeg(a: GeoPoint, c: GeoPoint): Int {
        // Location.distanceBetween puts the initial bearing in r[1] as -180..180; the double
        // remainder maps it to 0..359. Example: -90 becomes 270.
        val r = FloatArray(2)
        Location.distanceBetween(a.latitude, a.longitude, c.latitude, c.longitude, r)
        return (((r[1] % 360) + 360) % 360).toInt()
    }

    // ---- GPS + track statistics dialog ----
    fun showStatsDialog() {
        // Last known GPS fix only; its age is shown in seconds.
        val loc = if (hasLocPerm()) try { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER) } catch (e: SecurityException) { null } else null
        val sb = StringBuilder()
        if (loc != null) {
            sb.append("MGRS: ${CoordUtil.toMgrs(loc.latitude, loc.longitude)}\n")
            sb.append("%.6f, %.6f\n".format(Locale.US, loc.latitude, loc.longitude))
            sb.append("ความแม่น GPS: ±%.0f ม.\n".format(Locale.US, loc.accuracy))
            sb.append("ความเร็ว: %.1f กม./ชม.\n".format(Locale.US, loc.speed * 3.6))
            sb.append("ความสูง (GPS): %.0f ม.\n".format(Locale.US, loc.altitude))
            Dem.elevationAt(loc.latitude, loc.longitude)?.let { sb.append("ความสูง (แผนที่ DEM): %.0f ม.\n".format(Locale.US, it)) }
            sb.append("อายุข้อมูล: ${(System.currentTimeMillis() - loc.time) / 1000} วินาที\n")
        } else sb.append("ยังไม่มีสัญญาณ GPS\n")

        // Track figures come from recorded points: duration since the first point, ascent and
        // descent with a 2 m threshold.
        if (TrackState.running) {
            val pts = db.trackPoints(TrackState.trackId)
            if (pts.size >= 2) {
                val durMs = System.currentTimeMillis() - pts.first().time
                val hrs = durMs / 3_600_000.0
                var up = 0.0; var down = 0.0
                for (i in 1 until pts.size) {
                    val d = pts[i].ele - pts[i - 1].ele
                    if (d > 2) up += d else if (d < -2) down -= d
                }
                sb.append("\n— กำลังบันทึกเส้นทาง —\n")
                sb.append("ระยะ ${fmtDist(TrackState.distanceM)} | เวลา ${durMs / 60000} นาที\n")
                // The average speed appears only after 0.01 hours, about 36 seconds.
                if (hrs > 0.01) sb.append("เฉลี่ย %.1f กม./ชม.\n".format(Locale.US, TrackState.distanceM / 1000.0 / hrs))
                sb.append("ขึ้นสะสม +%.0f ม. | ลงสะสม −%.0f ม.".format(Locale.US, up, down))
            }
        }
        AlertDialog.Builder(this).setTitle("📊 สถานะ GPS / สถิติ").setMessage(sb.toString())
            .setPositiveButton(R.string.close, null).show()
    }

    // ---- ดวงอาทิตย์ขึ้น-ตก + ดวงจันทร์ ณ กึ่งกลางแผนที่ ----
    fun showSunMoon() {
        // Sun times at the map center for today in minutes after local midnight; a negative value
        // marks an event that does not happen.
        val c = b.map.mapCenter
        val cal = Calendar.getInstance()
        // Offset from UTC in minutes, daylight time included.
        val tz = cal.timeZone.getOffset(System.currentTimeMillis()) / 60000  // นาที
        val st = SunMoon.sunTimes(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1,
            cal.get(Calendar.DAY_OF_MONTH), c.latitude, c.longitude, tz)
        val m = SunMoon.moon(SunMoon.jdFromMillis(System.currentTimeMillis()))
        // Day length wraps past midnight. Example: rise 360 and set 1110 give 750 minutes, 12 h 30
        // min.
        val daylen = if (st.rise >= 0 && st.set >= 0) ((st.set - st.rise) + 1440) % 1440 else -1
        val msg = buildString {
            append("วันนี้ ณ กึ่งกลางแผนที่\n\n")
            append("แสงเช้า (Civil dawn): ${formatMinutes(st.dawn)}\n")
            append("☀ ดวงอาทิตย์ขึ้น: ${formatMinutes(st.rise)}\n")
            append("เที่ยงสุริยะ: ${formatMinutes(st.noon)}\n")
            append("☀ ดวงอาทิตย์ตก: ${formatMinutes(st.set)}\n")
            append("หมดแสง (Civil dusk): ${formatMinutes(st.dusk)}\n")
            if (daylen >= 0) append("กลางวันยาว: ${daylen / 60} ชม. ${daylen % 60} นาที\n")
            append("\n🌙 ${m.thaiPhase}\n")
            append("ดวงจันทร์สว่าง %.0f%%  (อายุ %.1f วัน)".format(Locale.US, m.illum * 100, m.ageDays))
        }
        AlertDialog.Builder(this).setTitle("☀ ดวงอาทิตย์ – ดวงจันทร์").setMessage(msg)
            .setPositiveButton(R.string.close, null).show()
    }

    /**
     * Example: 375 gives 06:15; negative values show a dash.
     */
    private fun formatMinutes(m: Int): String =
        if (m < 0) "–" else "%02d:%02d".format(Locale.US, m / 60, m % 60)

    /**
     * The backup name carries a timestamp; restore accepts zip or any file type.
     */
    fun showBackupDialog() {
        val opts = arrayOf<CharSequence>(
            "📤 ส่งออกไฟล์สำรอง (.zip)",
            "📥 กู้จากไฟล์สำรอง (แทนที่ข้อมูลปัจจุบัน)"
        )
        AlertDialog.Builder(this)
            .setTitle("สำรอง / กู้ข้อมูล")
            .setMenuItems(opts) { _, which ->
                when (which) {
                    0 -> zipSaver.launch("fieldmap-backup-${SimpleDateFormat("yyyyMMdd-HHmm", Locale.US).format(Date())}.zip")
                    1 -> zipRestorePicker.launch(arrayOf("application/zip", "*/*"))
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** สำรอง = zip ของไฟล์ฐานข้อมูล (db + wal/shm) + overlays.json + custom_sources.json + ไฟล์ในโฟลเดอร์ overlays และ photos */
    private fun exportBackup(uri: Uri) = Thread {
        // db is closed before its main, WAL and SHM files are copied, then two preference JSON
        // strings and the overlays and photos folders follow; map tiles and DEM data are not
        // included.
        try {
            // ปิด DB ก่อนคัดลอกไฟล์ฐานข้อมูล
            db.close()
            contentResolver.openOutputStream(uri)!!.use { os ->
                ZipOutputStream(os).use { z ->
                    val dbf = getDatabasePath("fieldmap.db")
                    putFileEntry(z, "fieldmap.db", dbf)
                    putFileEntry(z, "fieldmap.db-wal", File("${dbf.absolutePath}-wal"))
                    putFileEntry(z, "fieldmap.db-shm", File("${dbf.absolutePath}-shm"))
                    // ค่าที่เก็บใน SharedPreferences
                    z.putNextEntry(ZipEntry("overlays.json"))
                    z.write((prefs.getString("overlays_json", "[]") ?: "[]").toByteArray())
                    z.closeEntry()
                    z.putNextEntry(ZipEntry("custom_sources.json"))
                    z.write((prefs.getString("custom_sources", "[]") ?: "[]").toByteArray())
                    z.closeEntry()
                    // ไฟล์ในโฟลเดอร์ overlays
                    File(getExternalFilesDir(null), "overlays").listFiles()?.forEach {
                        putFileEntry(z, "overlays/${it.name}", it)
                    }
                    // ไฟล์ในโฟลเดอร์ photos
                    File(getExternalFilesDir(null), "photos").listFiles()?.forEach {
                        putFileEntry(z, "photos/${it.name}", it)
                    }
                }
            }
            runOnUiThread { toast("ส่งออกข้อมูลสำรองแล้ว ✓ (ไม่รวมไฟล์แผนที่/DEM)") }
        } catch (e: Exception) {
            runOnUiThread { toast("สำรองไม่สำเร็จ: ${e.message}") }
        }
    }.start()

    /** เขียนไฟล์หนึ่งไฟล์ลงใน zip ภายใต้ชื่อ name; ข้ามถ้าไม่มีไฟล์ */
    private fun putFileEntry(z: ZipOutputStream, name: String, f: File) {
        if (!f.exists()) return
        z.putNextEntry(ZipEntry(name))
        FileInputStream(f).use { it.copyTo(z) }
        z.closeEntry()
    }

    /**
     * Closes db, deletes the old WAL and SHM files, then writes each known zip entry to its place;
     * overlay and photo entries keep only their last path part as file name. The activity is
     * recreated afterwards to reload everything.
     */
    private fun confirmRestore(uri: Uri) {
        AlertDialog.Builder(this)
            .setTitle("กู้ข้อมูลจากไฟล์สำรอง")
            .setMessage("หมุด เส้นทาง และแผนที่ซ้อนปัจจุบันจะถูกแทนที่ทั้งหมด ยืนยัน?")
            .setPositiveButton("กู้ข้อมูล") { _, _ ->
                Thread {
                    try {
                        db.close()
                        val dbf = getDatabasePath("fieldmap.db")
                        File(dbf.absolutePath + "-wal").delete()
                        File(dbf.absolutePath + "-shm").delete()
                        val ovDir = File(getExternalFilesDir(null), "overlays").apply { mkdirs() }
                        val phDir = File(getExternalFilesDir(null), "photos").apply { mkdirs() }
                        ZipInputStream(contentResolver.openInputStream(uri)!!).use { z ->
                            while (true) {
                                val e = z.nextEntry ?: break
                                when {
                                    e.name == "fieldmap.db" -> FileOutputStream(dbf).use { z.copyTo(it) }
                                    e.name == "fieldmap.db-wal" -> FileOutputStream(File(dbf.absolutePath + "-wal")).use { z.copyTo(it) }
                                    e.name == "fieldmap.db-shm" -> FileOutputStream(File(dbf.absolutePath + "-shm")).use { z.copyTo(it) }
                                    e.name == "overlays.json" -> prefs.edit().putString("overlays_json", z.readBytes().toString(Charsets.UTF_8)).apply()
                                    e.name == "custom_sources.json" -> prefs.edit().putString("custom_sources", z.readBytes().toString(Charsets.UTF_8)).apply()
                                    e.name.startsWith("overlays/") && !e.isDirectory -> FileOutputStream(File(ovDir, File(e.name).name)).use { z.copyTo(it) }
                                    e.name.startsWith("photos/") && !e.isDirectory -> FileOutputStream(File(phDir, File(e.name).name)).use { z.copyTo(it) }
                                }
                            }
                        }
                        runOnUiThread { toast("กู้ข้อมูลแล้ว ✓ กำลังโหลดใหม่…"); recreate() }
                    } catch (e: Exception) { runOnUiThread { toast("กู้ข้อมูลไม่สำเร็จ: ${e.message}") } }
                }.start()
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /**
     * Creates the engine once and sets Thai when init succeeds; ttsReady is set only in that
     * callback.
     */
    private fun ensureTts() {
        if (tts == null) tts = TextToSpeech(this) { st ->
            if (st == TextToSpeech.SUCCESS) {
                try { tts?.language = Locale("th", "TH") } catch (_: Exception) {}
                ttsReady = true
            }
        }
    }

    /**
     * Speech is queued after earlier speech; silent mode and the "voice" preference both mute it,
     * and text arriving before the engine is ready is dropped while it starts.
     */
    internal fun speak(text: String) {
        if (silentMode()) return
        if (!prefs.getBoolean("voice", true)) return
        if (!ttsReady) { ensureTts(); return }
        try {
            tts?.speak(text, TextToSpeech.QUEUE_ADD, null, "nav")
        } catch (_: Exception) {}
    }

    /**
     * Routes from the current or last known fix over the road graph on a worker thread, then hands
     * the result to applyRoadRoute on the UI thread.
     */
    private fun startRoadNav(dest: GeoPoint, destName: String, profile: String) {
        if (!hasLocPerm()) { requestPerms(); return }
        val me = myLoc?.myLocation
            ?: try { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { GeoPoint(it.latitude, it.longitude) } } catch (_: SecurityException) { null }
        if (me == null) { toast("ยังไม่มีตำแหน่ง GPS — รอสัญญาณก่อน"); return }
        ensureTts()
        val w = TextView(this).apply { setPadding(48,40,48,24); text = "กำลังคำนวณเส้นทาง…" }
        val dlg = AlertDialog.Builder(this).setView(w).setCancelable(false).create().also { it.show() }
        Thread {
            if (!Router.ensureLoaded(this))   // โหลดกราฟถนน
                return@Thread runOnUiThread { dlg.dismiss(); toast("โหลดกราฟถนนไม่ได้: ${Router.loadError ?: ""}") }
            val r = Router.route(me.latitude, me.longitude, dest.latitude, dest.longitude, profile)
            runOnUiThread {
                // NavForegroundService keeps the road navigation alive in the background.
                if (r != null) startForegroundService(Intent(this, NavForegroundService::class.java))
                applyRoadRoute(dlg, r, dest, destName, profile)
            }
        }.start()
    }

    /**
     * No route falls back to straight-line navigation. Otherwise turn points become checkpoints
     * with their instructions, and the full road line is kept for off-route checks.
     */
    private fun applyRoadRoute(dlg: AlertDialog, r: Router.Result?, dest: GeoPoint, destName: String, profile: String) {
        dlg.dismiss()
        if (r == null || r.points.size < 2) {
            // fallback to air line
            toast("หาเส้นทางไม่ได้ (${Router.loadError ?: "อาจอยู่นอกพื้นที่กราฟ"}) — ใช้นำทางเข็มทิศแทน")
            startNavigation(dest, destName); return
        }
        val full = r.points.map { GeoPoint(it.lat, it.lon) }
        val turnPts = r.turns.map { GeoPoint(it.lat, it.lon) }.toMutableList()
        val turnTxt = r.turns.map { it.text }.toMutableList()
        // The destination is appended when there are no turns or the last turn lies more than 25 m
        // from it.
        if (turnPts.isEmpty() || turnPts.last().distanceToAsDouble(dest) > 25.0) { turnPts.add(dest); turnTxt.add("ถึงจุดหมาย") }
        startNavigation(turnPts, destName, full, turnTxt)
        roadRoutePolyline?.let { b.map.overlays.remove(it) }
        val poly = Polyline(b.map).apply {
            outlinePaint.color = Color.parseColor("#1E88E5")
            outlinePaint.strokeWidth = 12f; outlinePaint.alpha = 150; setPoints(full)
        }
        roadRoutePolyline = poly
        b.map.overlays.add(0, poly) // ใต้ overlay อื่น ๆ
        val mode = if (profile == "car") "รถ" else "เดินเท้า"
        speak("เริ่มนำทาง${mode} ระยะทาง ${fmtDist(r.distanceM)}")
        toast("เส้นทาง$mode ${fmtDist(r.distanceM)} • ${r.turns.size} จุดเลี้ยว • ~${r.timeSec / 60} นาที")
    }

    /** เมนูเลือกโหมดนำทาง: เข็มทิศ / ภูมิประเทศ / ถนน / ทางเดิน / Google */
    fun navChoicesFor(p: GeoPoint, name: String) {
        // Road rows appear only when a graph is installed, which shifts the Google row; the else
        // branch covers it in both layouts.
        val ready = Router.isAvailable(this)
        val items = mutableListOf("นำทางเข็มทิศ (เส้นตรง ไม่ใช้เน็ต)", "⛰ เดินป่าตามภูมิประเทศ (ไม่ต้องมีทาง ใช้ DEM)")
        if (ready) { items.add("🚗 ตามถนน (รถ)"); items.add("🥾 ตามทางเท้า/ทางหมู่บ้าน (OSM)") }
        items.add("นำทาง Google Maps")
        AlertDialog.Builder(this).setTitle("นำทางไป: $name").setMenuItems(items.toTypedArray()) { _, w ->
            when {
                w == 0 -> startNavigation(p, name)
                w == 1 -> startTerrainNav(p, name)
                ready && w == 2 -> startRoadNav(p, name, "car")
                ready && w == 3 -> startRoadNav(p, name, "foot")
                else -> try { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("geo:${p.latitude},${p.longitude}?q=${p.latitude},${p.longitude}(${Uri.encode(name)})"))) } catch (_: Exception) { toast("ไม่พบแอปแผนที่") }
            }
        }.setNegativeButton(R.string.cancel, null).show()
    }

    /** นำทางเดินป่าตามภูมิประเทศ: คำนวณเส้นทางจากข้อมูลความสูง (DEM) */
    private fun startTerrainNav(dest: GeoPoint, destName: String) {
        if (!hasLocPerm()) { requestPerms(); return }
        val me = myLoc?.myLocation ?: try { lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)?.let { GeoPoint(it.latitude, it.longitude) } } catch (_: SecurityException) { null }
        if (me == null) { toast("ยังไม่มีตำแหน่ง GPS — รอสัญญาณก่อน"); return }
        // Terrain routing needs DEM coverage at both ends; without it the user is told how to
        // download it.
        if (Dem.elevationAt(me.latitude, me.longitude) == null || Dem.elevationAt(dest.latitude, dest.longitude) == null) {
            AlertDialog.Builder(this).setTitle("ต้องมีข้อมูลความสูง (DEM)")
                .setMessage("โหมดภูมิประเทศใช้ข้อมูลความสูงในการหลบหน้าผา/ความชัน\n\nไปที่ ปุ่มชั้นแผนที่ → \"⛰ โหลดข้อมูลความสูง (DEM) บริเวณนี้\" ตอนที่ยังมีเน็ต แล้วกลับมาใช้โหมดนี้ได้ออฟไลน์ตลอด")
                .setPositiveButton(R.string.close, null).show(); return
        }
        ensureTts()   // ให้ TTS พร้อมก่อน "เริ่มนำทาง"
        val dlgView = TextView(this).apply { setPadding(48, 40, 48, 24); text = "กำลังวิเคราะห์ภูมิประเทศ…" }
        // Not cancelable, so the dialog stays up while the thread runs. It is dismissed only by
        // startTerrainNavResult or the error handler.
        val wait = AlertDialog.Builder(this).setView(dlgView).setCancelable(false).create(); wait.show()
        // คำนวณเส้นทางบนเธรดแยก
        Thread {
            try {
                val tr = TerrainRouter.route(me.latitude, me.longitude, dest.latitude, dest.longitude,
                    elevationLookup, TerrainProgressCallback(this, dlgView))
                runOnUiThread { startTerrainNavResult(wait, tr, dest, destName) }
            } catch (e: Exception) { runOnUiThread {
                wait.dismiss()
                // โชว์ error เป็นกล่องข้อความ
                AlertDialog.Builder(this).setTitle("คำนวณไม่สำเร็จ").setMessage(e.message ?: e.toString())
                    .setPositiveButton(R.string.close, null).show()
            } }
        }.start()
    }

    /** Handles the terrain route result: shows its distance, walking time and ascent
     *  and lets the user pick a navigation mode, or falls back to compass navigation. */
    private fun startTerrainNavResult(dlg: AlertDialog, r: TerrainRouter.TRoute?,
                                      dest: GeoPoint, destName: String) {
        dlg.dismiss()
        if (r == null || r.points.size < 2) {
            toast("หาเส้นทางเดินไม่ได้ (ภูมิประเทศชันล้อมรอบ?) — ใช้เข็มทิศแทน")
            startNavigation(dest, destName); return
        }
        // Full path for drawing; simplified checkpoints, thinned to at most 50.
        val full = r.points.map { GeoPoint(it.lat, it.lon) }
        // Checkpoints come from a 35 m simplification thinned to about 50. Example: 120 points
        // give step 3, indexes 0 to 117 plus the last, 41 checkpoints.
        var cps = GeoMath.simplify(r.points, 35.0)
        if (cps.size > 50) {
            val step = ceil(cps.size / 50.0).toInt()
            cps = cps.filterIndexed { i, _ -> i % step == 0 || i == cps.size - 1 }
        }
        // Example: 5430 s gives 1 h 30 min.
        val hr = r.timeSec / 3600; val mn = (r.timeSec % 3600) / 60
        val timeTxt = buildString { if (hr > 0) append("$hr ชม. "); append("$mn นาที") }
        val msg = "⛰ ${fmtDist(r.distM)} • เดิน ~$timeTxt • ขึ้นสะสม +${r.ascentM.toInt()} ม."
        AlertDialog.Builder(this)
            .setTitle(msg)
            .setMenuItems(arrayOf(
                "🔒 เดินตามเส้นระบบ (จุดเช็ค + เตือนออกนอกเส้น)",
                "🚶 เดินเอง (เส้นเป็นแค่ไกด์ ไม่เตือนออกนอกเส้น)"
            ), TerrainNavChoiceClick(this, cps, destName, full, r, timeTxt, dest))
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Draws the terrain route on the map, replacing any previous route line. */
    fun showRouteLine(full: List<GeoPoint>) {
        roadRoutePolyline?.let { b.map.overlays.remove(it) }
        b.map.apply {
            val pl = Polyline(this).apply {
                outlinePaint.color = Color.parseColor("#2E7D32")
                outlinePaint.strokeWidth = 11f
                outlinePaint.alpha = 170
                setPoints(full)
            }
            // Inserted at index 0 so it draws below every other overlay.
            roadRoutePolyline = pl; overlays.add(0, pl); invalidate()
        }
    }

    /** Imports a road graph zip (properties, nodes, edges, …) into the offline
     *  router's directory, replacing the previous graph.                        */
    private fun importGraph(uri: Uri) {
        val msg = TextView(this).apply {
            setPadding(48, 40, 48, 24); text = "กำลังนำเข้ากราฟถนน…"
        }
        val dlg = AlertDialog.Builder(this).setTitle("นำเข้ากราฟถนน").setView(msg).setCancelable(false).create()
        dlg.show()
        Thread {
            try {
                // The router is closed and the old graph folder deleted before the new files are
                // written.
                Router.close()
                val dir = Router.graphDir(this).apply { if (exists()) deleteRecursively(); mkdirs() }
                var n = 0
                ZipInputStream(contentResolver.openInputStream(uri)!!).use { z ->
                    var e = z.nextEntry
                    while (e != null) {
                        if (!e.isDirectory) {
                            // Only the last path part of each entry is used, so folders inside the
                            // zip are flattened.
                            val name = File(e.name).name
                            runOnUiThread { msg.text = "นำเข้า: $name" }
                            FileOutputStream(File(dir, name)).use { out -> z.copyTo(out) }
                            n++
                        }
                        e = z.nextEntry
                    }
                }
                // The graph counts as imported only when a properties file arrived.
                val ok = File(dir, "properties").exists() && n > 0
                runOnUiThread {
                    dlg.dismiss()
                    if (ok) { Router.ensureLoaded(this); toast("นำเข้ากราฟถนนแล้ว ($n ไฟล์) — เปิดโหมดนำทางตามถนนได้เลย") }
                    else toast("ไฟล์ zip ไม่มีข้อมูลกราฟ (ต้องมีไฟล์ properties, nodes, edges …)")
                }
            } catch (e: Exception) { runOnUiThread { dlg.dismiss(); toast("นำเข้าไม่สำเร็จ: ${e.message}") } }
        }.start()
    }

    /** Resumes team sharing that was still active when the app was closed. */
    private fun maybeResumeTeam() {
        // Restarts TeamService at launch when team_active is set and a code and a location grant
        // exist.
        if (TeamState.sharing) return
        if (!prefs.getBoolean("team_active", false)) return
        val code = prefs.getString("team_code", "") ?: ""
        val cs = prefs.getString("team_callsign", "unit") ?: "unit"
        if (code.isBlank() || !hasLocPerm()) return
        seenCmds.clear(); lastChatTs = 0L
        ContextCompat.startForegroundService(
            this, Intent(this, TeamService::class.java)
                .putExtra("team", code).putExtra("callsign", cs).putExtra("id", memberId(cs)))
        toast("กลับมาแชร์ตำแหน่งกับทีม $code อัตโนมัติ")

        promptBatteryIfNeeded(force = true)
        // Restore an SOS that is still within its 5-minute window; clear a stale one.
        if (prefs.getBoolean("sos_active", false)) {
            val pressedAt = prefs.getLong("sos_ts", 0L)
            val elapsed = System.currentTimeMillis() - pressedAt
            // Example: pressed 2 minutes ago leaves 180 s, shown as ceil(3.0) = 3 minutes.
            if (pressedAt > 0L && elapsed < 300_000L) {
                TeamService.setSos(applicationContext, true, pressedAt) { }
                val leftMin = ceil((300_000L - elapsed) / 60000.0).toInt()
                b.map.postDelayed({
                    updateSosFab()
                    AlertDialog.Builder(this)
                        .setTitle("🆘 ยังอยู่ในสถานะขอความช่วยเหลือ")
                        .setMessage("ระบบส่ง SOS ให้ ศปก. ต่อแล้ว (เหลือ $leftMin นาทีก่อนปิดอัตโนมัติ)\n" +
                                    "ถ้าปลอดภัยแล้ว ให้แตะปุ่ม SOS สีแดงเพื่อยกเลิก")
                        .setPositiveButton("รับทราบ", null).show()
                }, 1200)
            } else {
                prefs.edit().putBoolean("sos_active", false).remove("sos_ts").apply() // stale
            }
        }
    }

    /**
     * An error counts as ignoring, so no prompt appears when the check fails.
     */
    private fun isIgnoringBattery(): Boolean = try {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        pm.isIgnoringBatteryOptimizations(packageName)
    } catch (_: Exception) { true }

    /**
     * Falls back to the general battery-optimization list, then to a toast with instructions.
     */
    private fun requestIgnoreBattery() {
        try {
            startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + packageName)))
        } catch (e: Exception) {
            try { startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)) }
            catch (e2: Exception) { toast("เปิดตั้งค่าแบตไม่ได้ — ไปที่ ตั้งค่า > แบตเตอรี่ > แอปนี้ ตั้งเป็น 'ไม่จำกัด'") }
        }
    }

    /**
     * Shown once unless force is set, which team start and resume pass.
     */
    private fun promptBatteryIfNeeded(force: Boolean = false) {
        if (isIgnoringBattery()) return
        if (!force && prefs.getBoolean("battery_asked", false)) return
        prefs.edit().putBoolean("battery_asked", true).apply()
        AlertDialog.Builder(this)
            .setTitle("🔴 สำคัญ: ให้แอปทำงานพื้นหลังต่อเนื่อง")
            .setMessage(
                "ภารกิจลาดตระเวนต้องส่งพิกัดให้ ศปก. ทุก 15 วินาที แม้ปิดหน้าจอ\n\n" +
                "ถ้าไม่ตั้ง 'ไม่จำกัดแบตเตอรี่' ระบบมือถือจะฆ่าแอปตอนจอดับนาน = ศปก. มองไม่เห็นคุณกลางภารกิจ\n\n" +
                "กด 'ตั้งค่าเลย' แล้วเลือก อนุญาต/ไม่จำกัด\n" +
                "(สำคัญมากกับ Samsung/Xiaomi/Oppo/Vivo)"
            )
            .setPositiveButton("ตั้งค่าเลย") { _, _ -> requestIgnoreBattery() }
            .setNegativeButton("ภายหลัง", null).show()
    }

    /**
     * Explains background settings; the buttons open battery or app settings.
     */
    fun showBackgroundSettings() {
        val ok = isIgnoringBattery()
        AlertDialog.Builder(this)
            .setTitle("⚙ การทำงานพื้นหลัง")
            .setMessage(
                (if (ok) "✅ ตั้งค่าแบตเตอรี่: ไม่จำกัด (ดีแล้ว)\n"
                 else "⚠ แบตเตอรี่ยังถูกจำกัด — อาจถูกระบบฆ่าตอนปิดจอนาน\n") +
                "\nคำแนะนำภารกิจยาว/ปิดจอ:\n" +
                "• ตั้งแบตเตอรี่ของแอปเป็น 'ไม่จำกัด' (Unrestricted)\n" +
                "• ปิด 'พักการทำงานแอปเมื่อไม่ได้ใช้'\n" +
                "• Samsung: ปิด 'Put app to sleep' และเพิ่มในแอปที่ไม่ถูกพัก\n" +
                "• Xiaomi/Oppo/Vivo: ตั้ง Autostart = อนุญาต, Background = ไม่จำกัด\n" +
                "• ปิดเครื่องแล้วเปิดใหม่: เปิดแอปครั้งเดียว จะกลับมาแชร์ตำแหน่งเองอัตโนมัติ"
            )
            .setPositiveButton("เปิดตั้งค่าแบตเตอรี่") { _, _ -> requestIgnoreBattery() }
            .setNeutralButton("ตั้งค่าแอป") { _, _ ->
                try { startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + packageName))) } catch (e: Exception) {}
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /**
     * While sharing or recording, the user can stop both services and clear team_active so they do
     * not resume, or leave them running.
     */
    fun confirmExitApp() {
        val running = TeamState.sharing || TrackState.running
        val bld = AlertDialog.Builder(this).setTitle("ออกจากแอป")
        if (running) {
            bld.setMessage("กำลังแชร์ตำแหน่ง/บันทึกเส้นทางอยู่ — จะออกแบบไหน?")
                .setPositiveButton("ออกและหยุดทั้งหมด") { _, _ ->
                    prefs.edit().putBoolean("team_active", false).apply()
                    stopService(Intent(this, TeamService::class.java))
                    stopService(Intent(this, TrackService::class.java))
                    finishAffinity()
                }
                .setNeutralButton("ออก (ทำงานเบื้องหลังต่อ)") { _, _ -> finishAffinity() }
                .setNegativeButton(R.string.cancel, null)
        } else {
            bld.setMessage("ต้องการออกจากแอป?")
                .setPositiveButton("ออก") { _, _ -> finishAffinity() }
                .setNegativeButton(R.string.cancel, null)
        }
        bld.show()
    }

    // ---------------------------------------------------------------- Team
    private fun teamId(): String {
        // Random id of "u" plus 12 hex characters, created once and kept in prefs.
        var id = prefs.getString("team_id", null)
        if (id.isNullOrBlank()) {
            // Random id, generated once and stored
            id = "u" + UUID.randomUUID().toString().replace("-", "").take(12)
            prefs.edit().putString("team_id", id).apply()
        }
        return id
    }

    /**
     * Derived from the callsign: trimmed, lower-cased, runs of / . # [ ] and whitespace become
     * "_", at most 60 characters; a blank result uses teamId. Example: "Alpha 1/2" gives
     * "alpha_1_2".
     */
    private fun memberId(cs: String): String {
        val s = cs.trim().lowercase().replace(Regex("[/.#\\[\\]\\s]+"), "_").take(60)
        return s.ifBlank { teamId() }
    }

    // ───────── ทีม ─────────
    fun showTeamDialog() {
        if (TeamState.sharing) {
            showTeamActive(); return
        }
        val teamE = EditText(this).apply {
            hint = "รหัสทีม (ตั้งเองให้เหมือนกันทั้งทีม)"; setText(prefs.getString("team_code", ""))
        }
        val csE = EditText(this).apply {
            hint = "นามเรียกขาน (callsign)"; setText(prefs.getString("team_callsign", ""))
        }
        val telE = EditText(this).apply {
            hint = "เบอร์โทรชุดปฏิบัติ (ไม่บังคับ)"; inputType =
            InputType.TYPE_CLASS_PHONE; setText(prefs.getString("team_tel", ""))
        }
        val box = LinearLayout(this).apply {
            orientation =
                LinearLayout.VERTICAL; setPadding(48, 16, 48, 0)
        }
        box.addView(TextView(this).apply {
            text =
                "เห็นตำแหน่งกันในทีมแบบเรียลไทม์ (Firestore) — ตั้งรหัสทีมให้เหมือนกันทั้งทีม ไม่เก็บประวัติเส้นทาง\n\nแอปเวอร์ชัน ${appVersionName()}"; textSize =
            12f
        })
        box.addView(teamE); box.addView(csE); box.addView(telE)
        AlertDialog.Builder(this).setTitle("👥 เข้าร่วมทีม").setView(ScrollView(this).apply {
            addView(box)
        })
            .setPositiveButton("เริ่มแชร์") { _, _ ->
                val code = teamE.text.toString().trim()
                val cs = csE.text.toString().trim().ifBlank { "unit" }
                if (code.isBlank()) {
                    toast("กรอกรหัสทีม"); return@setPositiveButton
                }
                if (!hasLocPerm()) {
                    requestPerms(); toast("ต้องอนุญาตตำแหน่งก่อน"); return@setPositiveButton
                }
                // The phone entry is trimmed and cut to 40 characters.
                val tel = telE.text.toString().trim().take(40)
                prefs.edit().putString("team_code", code).putString("team_callsign", cs)
                    .putString("team_tel", tel).putBoolean("team_active", true).apply()
                // Clearing these makes the first update absorb existing commands and chat
                // silently.
                seenCmds.clear()
                lastChatTs = 0L
                ContextCompat.startForegroundService(
                    this, Intent(this, TeamService::class.java)
                        .putExtra("team", code).putExtra("callsign", cs)
                        .putExtra("tel", tel).putExtra("id", memberId(cs))
                )
                toast("เริ่มแชร์ตำแหน่งกับทีม $code")
                promptBatteryIfNeeded(true)
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    private fun showTeamActive() {
        val err = TeamState.lastError
        val age = if (TeamState.lastSync > 0) "${(System.currentTimeMillis() - TeamState.lastSync) / 1000} วิ" else "—"
        val msg = buildString {
            if (!TeamState.missionName.isBlank()) append("🎯 ภารกิจ: ${TeamState.missionName}\n")
            append("ทีม: ${TeamState.team}\nนามเรียกขาน: ${TeamState.callsign}\n")
            if (!TeamState.tel.isBlank()) append("📞 เบอร์ชุด: ${TeamState.tel}\n")
            append("เพื่อนออนไลน์: ${TeamState.members.size}\nซิงก์ล่าสุด: $age ที่แล้ว\n")
            if (err != null) append("⚠ ปัญหาเชื่อมต่อ: $err\n")
            if (!isIgnoringBattery())
                append("🔴 แบตเตอรี่ยังถูกจำกัด — เสี่ยงหลุดตอนปิดจอนาน (ตั้งค่าที่เมนู ⚙ การทำงานพื้นหลัง)\n")
            if (TeamState.sos) append("🆘 กำลังส่งสัญญาณ SOS")
        }
        // Index-based menu; the order must match the when below.
        val items = arrayOf(
            "💬 แชททีม (${TeamState.chat.size})",
            "รายชื่อเพื่อน / นำทางไปหา",
            "📋 คำสั่ง/หมุดจาก ศปก. (${TeamState.commands.size})",
            if (TeamState.sos) "ยกเลิก SOS" else "🆘 ส่งสัญญาณ SOS",
            "🚪 ออกจากภารกิจ (หยุดแชร์ ออกจากทีม)",
            "🏁 จบภารกิจ (ลบข้อมูลทีมทั้งหมด)",
        )
        AlertDialog.Builder(this).setTitle("👥 ทีม (กำลังออนไลน์)\n\n" + msg.trimEnd())
            .setMenuItems(items) { _, w ->
                when (w) {
                    0 -> showChatDialog()
                    1 -> showFriendList()
                    2 -> showCommandList()
                    3 -> onSosPressed()
                    4 -> leaveMission()
                    5 -> confirmEndMission()
                }
            }
            .setNegativeButton(R.string.close, null).show()
    }

    /** แผงรายชื่อเพื่อน — กดคนเดียว = นำทางไปหา */
    private fun showFriendList() {
        val ms = TeamState.members
        if (ms.isEmpty()) {
            toast("ยังไม่มีเพื่อนออนไลน์"); return
        }
        // Freshness mark: full under 2 minutes, half under 10, empty beyond; distance appears only
        // when the own fix is known.
        val labels = ms.map { m ->
            val fresh = if (m.ageSec < 120) "●" else if (m.ageSec < 600) "◐" else "○"
            val me = myLoc?.myLocation
            val dist = if (me != null) "  " + fmtDist(me.distanceToAsDouble(GeoPoint(m.lat, m.lon))) else ""
            val s = if (m.sos) "🆘 " else ""
            "$s$fresh ${m.callsign}$dist  (${fmtAgeShort(m.ageSec)})"
        }
        AlertDialog.Builder(this).setTitle("เพื่อนในทีม (${ms.size})")
            .setMenuItems(labels.toTypedArray(), FriendListClick(ms, this))
            .setNegativeButton(R.string.close, null).show()
    }

    /** ออกจากภารกิจ — หยุดแชร์ตำแหน่ง + หยุด foreground service + ล้างเลเยอร์ภารกิจบนแผนที่ */
    fun leaveMission() {
        AlertDialog.Builder(this).setTitle("🚪 ออกจากภารกิจ")
            .setMessage(
                "หยุดแชร์ตำแหน่งและออกจากทีม ${TeamState.team}?\n\n" +
                        "คุณจะหายจากจอ ศปก. และเพื่อนร่วมทีม — ข้อมูลของคนอื่นยังอยู่ครบ กลับเข้าร่วมใหม่ได้ทุกเมื่อ")
            .setPositiveButton("ออกจากภารกิจ") { _, _ ->
                prefs.edit().putBoolean("team_active", false).apply()
                stopService(Intent(this, TeamService::class.java))
                clearMissionOverlays()
                toast("ออกจากภารกิจแล้ว — หยุดแชร์ตำแหน่ง")
            }
            .setNegativeButton(R.string.cancel, null).show()
    }

    /** Tear down all mission overlays/state in the UI. */
    internal fun clearMissionOverlays() {
        // Empties the TeamState lists and every guard set, then runs onTeamUpdate so team markers
        // disappear; rollFirst keeps roll calls in the next list from popping up.
        if (navTarget != null) stopNavigation(true)
        TeamState.members = emptyList()
        TeamState.commands = emptyList()
        TeamState.chat = emptyList()
        TeamState.sharedPins = emptyList()
        TeamState.photos = emptyList()
        TeamState.missionName = ""
        seenCmds.clear(); seenSosCmds.clear(); seenRollCmds.clear(); rollFirst = true
        zoneInside.clear(); urgentStAlerted.clear(); lostFriendAlerted.clear()
        try { onTeamUpdate() } catch (e: Exception) {}
        b.map.invalidate()
    }

    /** "จบภารกิจ" — end the mission for the whole team. */
    private fun confirmEndMission() {
        // Asks TeamService to end the mission for everyone; local overlays are cleared only after
        // success.
        AlertDialog.Builder(this)
            .setTitle("จบภารกิจ")
            .setMessage(
                "จบภารกิจทีม ${TeamState.team} ?\n\n" +
                "• ปลดกำลังพลทุกนายออกจากทีม — ทุกเครื่องหยุดส่งตำแหน่งทันที\n" +
                "• เก็บสำนวนไว้ครบ — แชท คำสั่ง หมุด ภาพ เสียง ไม่ถูกลบ\n\n" +
                "ใช้เมื่อจบภารกิจแล้วเท่านั้น — มีผลกับทุกคนในทีม\n" +
                "ถ้ากดผิด: เข้าร่วมทีมใหม่ได้ตามปกติ (กด 👥 ทีม)\n\n" +
                "หมายเหตุ: ชื่อภารกิจถูกล็อกให้ ศปก. เป็นผู้ปิดเท่านั้น"
            )
            .setPositiveButton("จบภารกิจ") { _, _ ->
                TeamService.endMission(applicationContext) { ok, _ ->
                    runOnUiThread { if (ok) clearMissionOverlays() }
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /** Browsable list of received commands (tap to review) — newest first. */
    private fun showCommandList() {
        // Lists ordinary commands newest first by reversing the stored order; rev is the same
        // reversal so the tapped index finds the right command.
        val list = TeamState.commands
            .filter { it.type != "sosack" && it.type != "sosclear" && it.type != "rollcall" && it.type != "status" }
        if (list.isEmpty()) { toast("ยังไม่มีคำสั่งจาก ศปก."); return }
        val labels = list.reversed().map {
            val mark = if (it.acked) "✅ " else ""
            mark + when (it.type) {
                "pin" -> "📌 ${it.name}"
                "grid" -> "▦ ${it.name.ifBlank { "ตารางค้นหา" }} (${it.cols}×${it.rows})"
                "zone" -> "⛔ ${it.name.ifBlank { "เขตอันตราย" }}"
                "route" -> "➡ ${it.name.ifBlank { "แนวเดิน" }}"
                else -> "📢 ${it.text}"
            }
        }.toTypedArray()
        val rev = list.reversed()
        AlertDialog.Builder(this).setTitle("คำสั่งจาก ศปก. (${list.size})").setMenuItems(labels) { _, which ->
            showCommandDialog(rev[which])
        }.setNegativeButton(R.string.close, null).show()
    }

    /** SOS button: asks to join a team first, cancels an active SOS, or sends one. */
    private fun onSosPressed() {
        // SOS requires an active team with a code.
        if (!TeamState.sharing || TeamState.team.isBlank()) {
            AlertDialog.Builder(this)
                .setTitle("ยังไม่ได้เข้าร่วมทีม")
                .setMessage("ต้องเข้าร่วมทีมก่อนจึงจะส่ง SOS ถึง ศปก. ได้\n\nเปิดเมนู ⋯ → 👥 ทีม เพื่อเข้าร่วม")
                .setPositiveButton("เข้าร่วมทีม") { _, _ -> showTeamDialog() }
                .setNegativeButton(R.string.cancel, null).show()
            return
        }
        // An active SOS can only be cancelled from here.
        if (TeamState.sos) {
            AlertDialog.Builder(this).setTitle("ยกเลิก SOS?")
                .setMessage("ศปก. จะถือว่าคุณปลอดภัยแล้ว")
                .setPositiveButton("ยกเลิก SOS") { _, _ ->
                    TeamService.setSos(applicationContext, false) {
                        runOnUiThread { updateSosFab() }
                    }
                    updateSosFab()
                }.setNegativeButton("ยัง SOS อยู่", null).show()
            return
        }
        toast("🆘 กำลังส่ง SOS…")
        vibrate(); vibrate()
        TeamService.setSos(applicationContext, true) { sent ->
            runOnUiThread {
                // Decides whether the user is told the command post sees the position.
                val gpsFix = TeamService.lastKnownForSos != null
                if (sent) {
                    speak("ส่งสัญญาณขอความช่วยเหลือแล้ว")
                    AlertDialog.Builder(this)
                        .setTitle("🆘 ส่ง SOS ถึง ศปก. แล้ว")
                        .setMessage(
                            if (gpsFix) "ศปก. เห็นตำแหน่งคุณแล้ว อยู่กับที่ถ้าปลอดภัย"
                            else "⚠ เครื่องยังจับพิกัด GPS ไม่ได้\nศปก. รู้ว่าคุณขอความช่วยเหลือ แต่ยังไม่รู้ตำแหน่ง — แจ้งตำแหน่งทางวิทยุด้วย"
                        )
                        .setPositiveButton("รับทราบ", null).show()
                } else {
                    AlertDialog.Builder(this)
                        .setTitle("⚠ ส่ง SOS ไม่สำเร็จ")
                        .setMessage(
                            "ยังไม่ถึงเซิร์ฟเวอร์ (ไม่มีสัญญาณ?)\n" +
                            "สถานะ SOS ถูกเปิดค้างไว้แล้ว ระบบจะพยายามส่งซ้ำอัตโนมัติ\n\n" +
                            "ให้แจ้งทางวิทยุด้วยทันที"
                        )
                        .setPositiveButton("รับทราบ", null).show()
                }
                updateSosFab()
            }
        }
        updateSosFab()
    }

    /** Whether the microphone permission needed for push-to-talk is granted. */
    private fun pttHasMic(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    private fun pttStart() {
        // Records AAC in MPEG-4 at 24 kbit/s and 22.05 kHz into cacheDir; the button turns red
        // while recording and a delayed stop caps the clip at PTT_MAX_MS.
        if (pttRec != null) return
        if (TeamState.team.isBlank()) { toast("เข้าร่วมภารกิจก่อนจึงจะส่งเสียงได้"); return }
        if (!pttHasMic()) {
            // Code 77 requests the microphone; the user presses again after granting.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), 77)
            toast("อนุญาตให้ใช้ไมโครโฟนก่อน แล้วกดค้างใหม่"); return
        }
        val f = File(cacheDir, "ptt_${System.currentTimeMillis()}.m4a")
        // The context constructor exists from API 31.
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
            // Only acts if still recording, since a manual stop sets pttRec to null.
            if (pttRec != null) { pttStop(); toast("ครบ 20 วินาที — ส่งให้แล้ว") }
        }, PTT_MAX_MS)
    }

    private fun pttStop() {
        // Clearing pttRec first makes a second stop, such as the timer after a release, do
        // nothing.
        val r = pttRec ?: return
        pttRec = null
        b.fabPtt.backgroundTintList = ColorStateList.valueOf(0xFF1B5E20.toInt())
        // Length in whole seconds, rounded down.
        val dur = ((System.currentTimeMillis() - pttT0) / 1000).toInt()
        // stop throws when almost nothing was recorded, so the clip is discarded.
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
                // Clips whose data URL exceeds 880000 characters are not sent.
                val b64 = "data:audio/mp4;base64," + Base64.encodeToString(f.readBytes(), Base64.NO_WRAP)
                f.delete()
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

    /**
     * Queues unseen clips from others in id order; clips present before the first sync are marked
     * seen and never played.
     */
    private fun pttOnVoice() {
        for (v in TeamState.voice.sortedBy { it.id }) {
            // Marked seen before the first-round check, so voices already present in the first
            // round are never played, even later.
            if (!pttSeen.add(v.id)) continue
            if (pttFirst) continue                   // เสียงเก่ารอบแรกข้าม ไม่อ่านย้อนหลัง
            if (v.by == TeamState.selfId) continue    // เสียงตัวเองไม่อ่าน
            pttQueue.addLast(v)
        }
        if (TeamState.lastSync > 0L) pttFirst = false   // the first round is the first list a sync brought
        if (!pttPlaying) pttPlayNext()
    }

    /**
     * Plays one clip at a time: fetch, decode to a cache file, play, delete, continue; any failure
     * skips to the next clip and an empty queue clears pttPlaying.
     */
    private fun pttPlayNext() {
        val v = pttQueue.removeFirstOrNull() ?: run { pttPlaying = false; return }
        pttPlaying = true
        Fire.getVoiceAud(applicationContext, TeamState.team, v.id) { aud ->
            if (aud.isNullOrBlank() || !aud.startsWith("data:audio/")) { pttPlayNext(); return@getVoiceAud }
            try {
                val b64 = aud.substringAfter("base64,")
                // The extension follows the mime: webm for webm or ogg, m4a otherwise.
                val ext = if (v.mime.contains("webm") || v.mime.contains("ogg")) ".webm" else ".m4a"
                val f = File(cacheDir, "vp_${v.id}$ext")
                f.writeBytes(Base64.decode(b64, Base64.DEFAULT))
                pttPlayer?.release()
                val mp = MediaPlayer()
                mp.setDataSource(f.absolutePath)
                mp.setOnCompletionListener { it.release(); f.delete(); pttPlayNext() }
                mp.setOnErrorListener { m, _, _ -> m.release(); f.delete(); pttPlayNext(); true }
                mp.prepare(); mp.start()
                pttPlayer = mp
                vibrate()
                runOnUiThread { toast("🎙 ${if (v.cs.isBlank()) "ศปก." else v.cs} (${v.dur} วิ)") }
            } catch (_: Exception) { pttPlayNext() }
        }
    }

    /**
     * The SOS FAB is always hidden; PTT shows whenever a team code is set, and the chat dialog's
     * SOS button mirrors TeamState.sos.
     */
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

    // รับอัปเดตทีม — อัปเดต marker เดิม ไม่สร้างใหม่ทั้งชุด
    private fun onTeamUpdate() {
        // Runs after every team broadcast and on resume: markers update in place, departed members
        // lose marker and label, alerts use guard sets, then pins, photos, commands and chat
        // refresh.
        updateSosFab()
        try { pttOnVoice() } catch (_: Exception) {}

        // ลบ marker ของสมาชิกที่หลุดจากทีมแล้ว
        val ids = TeamState.members.map { it.id }.toSet()
        friendMarkers.keys.filter { it !in ids }.forEach { k -> friendMarkers.remove(k)?.let { b.map.overlays.remove(it) } }
        friendLabels.keys.filter { it !in ids }.forEach { k -> friendLabels.remove(k)?.let { b.map.overlays.remove(it) } }

        // อัปเดต marker เดิม (ย้ายตำแหน่ง+เปลี่ยนไอคอน) หรือสร้างใหม่เฉพาะคนที่เพิ่งเข้า
        for (m in TeamState.members) {
            // New members get a marker whose tap looks the member up again in TeamState, so the
            // dialog shows current data.
            val mk = friendMarkers.getOrPut(m.id) {
                Marker(b.map).apply {
                    setAnchor(Marker.ANCHOR_CENTER, 0.5f)
                    setOnMarkerClickListener { mm, _ ->
                        val member = TeamState.members.find { it.id == mm.relatedObject as? String }
                        if (member != null) {
                            AlertDialog.Builder(this@MainActivity)
                                .setTitle(member.callsign + (if (member.sos) "  🆘" else "") + "\n" + CoordUtil.toMgrs(member.lat, member.lon) + "  (" + fmtAgeShort(member.ageSec) + ")")
                                .setMenuItems(arrayOf("นำทางออฟไลน์ไปหา", "แชร์พิกัดเขา")) { _, which ->
                                    when (which) {
                                        0 -> startNavigation(GeoPoint(member.lat, member.lon), member.callsign)
                                        1 -> shareText(shareTextFor(member.callsign, member.lat, member.lon))
                                    }
                                }
                                .setNegativeButton(R.string.close, null).show()
                        }
                        true
                    }
                }.also { b.map.overlays.add(it) }
            }
            mk.relatedObject = m.id
            mk.position = GeoPoint(m.lat, m.lon)
            mk.title = m.callsign
            mk.icon = friendIcon(m)
            // Rotation stays 0; friendIcon draws the heading inside the icon.
            mk.rotation = 0f
            // ป้าย callsign เป็น overlay แยก ไม่มี info window
            val lb = friendLabels.getOrPut(m.id) {
                Marker(b.map).apply { setAnchor(Marker.ANCHOR_CENTER, 0f); infoWindow = null; isFlat = true }
                    .also { b.map.overlays.add(it) } }
            lb.position = GeoPoint(m.lat, m.lon)
            // สีป้ายตาม SOS / อายุสัญญาณ
            val labelColor = when { m.sos -> 0xFFFF5252.toInt(); m.ageSec < 120 -> 0xFF00E676.toInt(); m.ageSec < 600 -> 0xFFFFC107.toInt(); else -> 0xFFBDBDBD.toInt() } // SOS/สด/สาย/เบลอ
            // Callsigns over 14 characters keep 13 plus an ellipsis.
            val callsign = if (m.callsign.length > 14) m.callsign.take(13) + "…" else m.callsign
            // อีโมจิตามสถานะ
            val stE = when (m.st) {
                "backup" -> "🆘"
                "target" -> "🎯"
                "arrived" -> "✅"
                "ied" -> "💣"
                "recon" -> "👁"
                else -> ""
            }
            // ป้าย = SOS + สถานะ + callsign
            val lblDr = textLabelDrawable(((if (m.sos) "🆘 " else "") + (if (stE.isNotEmpty()) "$stE " else "") + callsign), labelColor, bg = true, sizeSp = 11.5f)
            lb.icon = lblDr
            // วัดความสูงป้ายจริง แล้วเลื่อนป้ายลงใต้จุด 13dp
            val dmf = resources.displayMetrics.density
            val lblH = if (lblDr.intrinsicHeight > 0) lblDr.intrinsicHeight.toFloat() else 20f * dmf
            // A negative anchor moves the label 13 dp below the point. Example: a 30 px label at
            // density 2 gives -26 / 30, about -0.87.
            lb.setAnchor(Marker.ANCHOR_CENTER, -(13f * dmf) / lblH)
        }

        // เตือน SOS ที่ยังสด (< 2 นาที) — เตือนซ้ำได้ทุก 60 วินาทีต่อคน
        for (m in TeamState.members.filter { it.sos && it.ageSec < 120 }) {
            val key = "sos_" + m.id   // คีย์ต่อสมาชิก
            val now = System.currentTimeMillis()
            // dangerAlerted doubles as the SOS throttle, keyed by the hash of "sos_" plus the
            // member id.
            if (now - (dangerAlerted[key.hashCode().toLong()] ?: 0L) > 60_000L) {
                dangerAlerted[key.hashCode().toLong()] = System.currentTimeMillis()
                vibrate(); vibrate()
                toast("🆘 " + m.callsign + " ส่งสัญญาณขอความช่วยเหลือ!")
            }
        }

        // แจ้งสถานะเร่งด่วน (backup/ied) ครั้งเดียวต่อ id:ts
        for (m in TeamState.members) {
            // Urgent means backup or ied with a timestamp; the id:timestamp key alerts once per
            // status change.
            if ((m.st == "backup" || m.st == "ied") && m.stTs > 0L) {
                val k = m.id + ":" + m.stTs
                if (urgentStAlerted.add(k)) {
                    vibrate()
                    toast("⚠️ ${m.callsign}: ${STATUS_LABELS[m.st] ?: m.st}")
                }
            }
        }

        // แจ้งขาดการติดต่อ: เพื่อนเงียบ 4 นาที – 12 ชม. (ข้ามคนที่ส่ง SOS)
        for (m in TeamState.members) {
            // Silence between 240 s and just under 12 hours alerts once; falling below 240 s again
            // re-arms it.
            if (!m.sos && m.ageSec in 240..43199) {
                if (lostFriendAlerted.add(m.id)) { vibrate(); toast("📵 ${m.callsign} ขาดการติดต่อ ${m.ageSec / 60} นาทีแล้ว — เช็คบัดดี้") }
            } else if (m.ageSec < 240) lostFriendAlerted.remove(m.id) // กลับมาสัญญาณแล้ว → ตั้งใหม่ (ขาดอีกค่อยแจ้งใหม่)
        }

        renderSharedPins()
        renderTeamPhotos()   // หมุดรูปที่แนบพิกัด — แตะ → ดูรูป
        handleCommands()
        handleChat()
        b.map.invalidate()
    }

    // วาดหมุดรูปที่แนบพิกัดบนแผนที่ (แตะ = ดูรูปเต็ม) — ใช้ไอคอน 📷 ไม่ต้องโหลดรูป
    private fun renderTeamPhotos() {
        // Only photos with coordinates get a marker; the camera icon is set once and the full
        // image loads on tap.
        val geo = TeamState.photos.filter { it.lat != null && it.lon != null }
        val ids = geo.map { it.id }.toSet()
        photoMarkers.keys.filter { it !in ids }.forEach { k -> photoMarkers.remove(k)?.let { b.map.overlays.remove(it) } }
        for (p in geo) {
            val mk = photoMarkers.getOrPut(p.id) {
                Marker(b.map).apply {
                    setAnchor(Marker.ANCHOR_CENTER, 0.5f)
                    infoWindow = null
                    icon = textLabelDrawable("📷", Color.WHITE, bg = true, sizeSp = 13f)
                    setOnMarkerClickListener { m, _ ->
                        TeamState.photos.find { it.id == m.relatedObject as? String }?.let { showTeamPhoto(it) }
                        true
                    }
                }.also { b.map.overlays.add(it) }
            }
            mk.relatedObject = p.id
            mk.position = GeoPoint(p.lat!!, p.lon!!)
        }
    }

    // โหลดรูปเต็มของหมุดแล้วแสดงเมื่อแตะหมุดแผนที่
    private fun showTeamPhoto(p: TeamPhoto) {
        // The image comes through Fire and is decoded on a worker thread; the dialog opens only if
        // the activity is still alive.
        toast("กำลังโหลดรูป…")
        Fire.getPhotoImg(applicationContext, TeamState.team, p.id) { img ->
            if (img.isNullOrBlank()) { runOnUiThread { toast("โหลดรูปไม่ได้") }; return@getPhotoImg }
            Thread {
                try {
                    // Accepts a data URL or bare base64.
                    val b64 = if (img.contains(",")) img.substringAfter(",") else img
                    val bytes = Base64.decode(b64, Base64.DEFAULT)
                    val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
                        ?: throw Exception("ถอดรูปไม่ได้")
                    runOnUiThread {
                        if (!isFinishing && !isDestroyed) showPhotoDialog(p, bmp)   // Activity ยังอยู่ค่อยเปิด dialog
                    }
                } catch (e: Throwable) { runOnUiThread { if (!isFinishing) toast("เปิดรูปไม่ได้: ${e.message}") } }
            }.start()
        }
    }

    /**
     * Navigate and pin buttons appear only when the photo has coordinates.
     */
    private fun showPhotoDialog(p: TeamPhoto, bmp: Bitmap) {
        try {
            val iv = ImageView(this).apply {
                setImageBitmap(bmp)
                adjustViewBounds = true
                setPadding(8, 8, 8, 8)
            }
            val where = if (p.lat != null && p.lon != null) {
                CoordUtil.toMgrs(p.lat, p.lon)
            } else {
                "\u0e44\u0e21\u0e48\u0e21\u0e35\u0e1e\u0e34\u0e01\u0e31\u0e14"
            }
            val bld = AlertDialog.Builder(this)
                .setTitle("\ud83d\udcf7 " + p.cs + (if (p.note.isNotBlank()) " \u00b7 " + p.note else "") + "\n" + where)
                .setView(iv)
                .setNegativeButton(R.string.close, null)
            if (p.lat != null && p.lon != null) {
                bld.setPositiveButton("\ud83e\udded \u0e19\u0e33\u0e17\u0e32\u0e07") { _, _ ->
                    navChoicesFor(GeoPoint(p.lat, p.lon),
                        p.cs.ifBlank { "\u0e08\u0e38\u0e14\u0e16\u0e48\u0e32\u0e22\u0e23\u0e39\u0e1b" })
                }
                bld.setNeutralButton("\ud83d\udccc \u0e1b\u0e31\u0e01\u0e2b\u0e21\u0e38\u0e14") { _, _ ->
                    showAddWaypoint(GeoPoint(p.lat, p.lon))
                }
            }
            // Release the bitmap from the view once the dialog closes.
            bld.setOnDismissListener {
                try {
                    iv.setImageDrawable(null)
                } catch (e: Exception) {
                }
            }
            bld.show()
        } catch (e: Exception) {
            toast("\u0e40\u0e1b\u0e34\u0e14\u0e23\u0e39\u0e1b\u0e44\u0e21\u0e48\u0e44\u0e14\u0e49: ${e.message}")
        }
    }

    /**
     * Shows pins shared by others, own callsign excluded, reusing markers by key and dropping
     * markers of pins no longer shared.
     */
    private fun renderSharedPins() {
        val pins = TeamState.sharedPins.filter { it.by != TeamState.callsign }
        val live = pins.map { it.key }.toSet()
        // Drop markers of pins that are no longer shared.
        sharedPinMarkers.keys.filter { it !in live }.forEach {
            val m = sharedPinMarkers.remove(it)
            if (m != null) b.map.overlays.remove(m)
        }
        for (p in pins) {
            val mk = sharedPinMarkers.getOrPut(p.key) {
                Marker(b.map).also {
                    it.setAnchor(0.5f, 0.5f)
                    it.setInfoWindow(null)
                    it.setOnMarkerClickListener { marker, _ ->
                        val cur = TeamState.sharedPins.firstOrNull { pin ->
                            pin.key == (marker.relatedObject as? String)
                        } ?: return@setOnMarkerClickListener true
                        AlertDialog.Builder(this)
                            .setTitle("\ud83d\udccd " + cur.name
                                + "\n\u0e42\u0e14\u0e22 " + cur.by.ifBlank { "\u0e20\u0e32\u0e04\u0e2a\u0e19\u0e32\u0e21" }
                                + "\n" + CoordUtil.toMgrs(cur.lat, cur.lon)
                                + (if (cur.note.isNotBlank()) "\n" + cur.note else ""))
                            .setMenuItems(arrayOf<CharSequence>(
                                "\ud83e\udded \u0e19\u0e33\u0e17\u0e32\u0e07\u0e44\u0e1b\u0e08\u0e38\u0e14\u0e19\u0e35\u0e49",
                                "\ud83d\udccc \u0e1b\u0e31\u0e01\u0e40\u0e1b\u0e47\u0e19\u0e2b\u0e21\u0e38\u0e14\u0e16\u0e32\u0e27\u0e23")) { _, which ->
                                when (which) {
                                    0 -> navChoicesFor(GeoPoint(cur.lat, cur.lon), cur.name)
                                    else -> showAddWaypoint(GeoPoint(cur.lat, cur.lon))
                                }
                            }
                            .setNegativeButton(R.string.close, null).show()
                        true
                    }
                    b.map.overlays.add(it)
                }
            }
            mk.relatedObject = p.key
            mk.position = GeoPoint(p.lat, p.lon)
            // The icon is rebuilt on each update from color, category emoji and symbol.
            mk.icon = sharedDotIcon(p.color, CAT_EMOJI.getOrElse(p.cat) { "" }, p.cat)
        }
    }

    /** Round map dot: a colored core when [emoji] is empty, else the category symbol or the emoji. */
    private fun sharedDotIcon(color: Int, emoji: String = "", cat: Int = -1): Drawable {
        // 16 dp when plain, 24 dp with an emoji; a zero color falls back to red.
        val d = resources.displayMetrics.density
        val s = ((if (emoji.isEmpty()) 16 else 24) * d).toInt()
        val bmp = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        // Drop shadow, then white disc.
        p.color = Color.BLACK
        p.alpha = 90
        cv.drawCircle(s / 2f, s / 2f + 1f * d, s * 0.46f, p)
        p.alpha = 255
        p.color = Color.WHITE
        cv.drawCircle(s / 2f, s / 2f, s * 0.44f, p)
        if (emoji.isEmpty()) {
            p.color = if (color != 0) color else 0xFFD32F2F.toInt()
            cv.drawCircle(s / 2f, s / 2f, s * 0.31f, p)
        } else if (!drawCatSymbol(cv, cat, s / 2f, s / 2f, s * 0.34f)) {
            val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER
                textSize = s * 0.62f
            }
            val ty = s / 2f - (tp.fontMetrics.ascent + tp.fontMetrics.descent) / 2f
            cv.drawText(emoji, s / 2f, ty, tp)
        }
        return BitmapDrawable(resources, bmp)
    }

    /**
     * The first non-empty list only records the newest time, so older messages are never toasted;
     * afterwards a newer message from someone else toasts while the chat is closed.
     */
    private fun handleChat() {
        val newest = TeamState.chat.maxByOrNull { it.ts }
        if (chatDialog?.isShowing == true) {
            chatLogView?.text = formatChatLog()
        }
        if (newest == null) return
        if (lastChatTs == 0L) {
            lastChatTs = newest.ts
            return
        }
        if (newest.ts > lastChatTs) {
            lastChatTs = newest.ts
            // Only toast messages from others while the chat dialog is closed.
            if (newest.id != TeamState.selfId && chatDialog?.isShowing != true) {
                toast("\ud83d\udcac ${newest.callsign}: ${newest.text}")
            }
        }
    }

    /**
     * Messages sorted by time, one per line as time, callsign and text.
     */
    fun formatChatLog(): CharSequence {
        val chat = TeamState.chat
        if (chat.isEmpty()) return "\u0e22\u0e31\u0e07\u0e44\u0e21\u0e48\u0e21\u0e35\u0e02\u0e49\u0e2d\u0e04\u0e27\u0e32\u0e21"
        val df = SimpleDateFormat("HH:mm", Locale.US)
        return chat.sortedBy { it.ts }.joinToString("\n") {
            "${df.format(Date(it.ts))} ${it.callsign}: ${it.text}"
        }
    }

    fun openTeamChat() {
        if (TeamState.sharing && TeamState.team.isNotBlank()) {
            showChatDialog()
        } else {
            AlertDialog.Builder(this)
                .setTitle("\ud83d\udcac \u0e41\u0e0a\u0e17\u0e17\u0e35\u0e21")
                .setMessage("\u0e15\u0e49\u0e2d\u0e07\u0e40\u0e02\u0e49\u0e32\u0e23\u0e48\u0e27\u0e21\u0e17\u0e35\u0e21\u0e01\u0e48\u0e2d\u0e19\u0e16\u0e36\u0e07\u0e08\u0e30\u0e41\u0e0a\u0e17\u0e01\u0e31\u0e1a\u0e17\u0e35\u0e21\u0e44\u0e14\u0e49\n\u0e01\u0e14 \"\u0e40\u0e02\u0e49\u0e32\u0e23\u0e48\u0e27\u0e21\u0e17\u0e35\u0e21\" \u0e40\u0e1e\u0e37\u0e48\u0e2d\u0e43\u0e2a\u0e48\u0e23\u0e2b\u0e31\u0e2a\u0e17\u0e35\u0e21\u0e41\u0e25\u0e30\u0e19\u0e32\u0e21\u0e40\u0e23\u0e35\u0e22\u0e01\u0e02\u0e32\u0e19 (\u0e23\u0e2b\u0e31\u0e2a\u0e17\u0e35\u0e21\u0e15\u0e49\u0e2d\u0e07\u0e40\u0e2b\u0e21\u0e37\u0e2d\u0e19\u0e01\u0e31\u0e19\u0e17\u0e31\u0e49\u0e07\u0e17\u0e35\u0e21)")
                .setPositiveButton("\ud83d\udc65 \u0e40\u0e02\u0e49\u0e32\u0e23\u0e48\u0e27\u0e21\u0e17\u0e35\u0e21") { _, _ ->
                    showTeamDialog()
                }
                .setNegativeButton(R.string.cancel, null)
                .show()
        }
    }

    // Web Mercator projection between lat/lng and pixel coordinates of a 2^28-pixel world.
    private object GridGeo {
        /**
         * 2^28, the world's pixel width at this scale.
         */
        private const val SCALE = 268_435_456.0

        /**
         * Example: longitude 0 gives 2^27, the middle of the world.
         */
        fun px(lng: Double): Double = (180.0 + lng) * SCALE / 360.0

        /**
         * Latitude is clamped to ±85.05, the Mercator limit, before projection.
         */
        fun py(lat: Double): Double {
            val r = Math.toRadians(lat.coerceIn(-85.05, 85.05))
            return (1.0 - Math.log(Math.tan(r) + 1.0 / Math.cos(r)) / Math.PI) * SCALE / 2.0
        }

        fun lng(x: Double): Double = 360.0 * x / SCALE - 180.0

        /**
         * Inverse of py.
         */
        fun lat(y: Double): Double = Math.toDegrees(Math.atan(Math.sinh((1.0 - 2.0 * y / SCALE) * Math.PI)))
    }

    /**
     * Builds the chat view and keeps chatDialog, chatLogView and chatSosBtn so team updates can
     * refresh it; dismiss clears all three.
     */
    private fun showChatDialog() {
        val logView = TextView(this).apply {
            text = formatChatLog()
            textSize = 14f
            setPadding(8, 8, 8, 8)
            setTextIsSelectable(true)
        }
        chatLogView = logView
        val scroll = ScrollView(this).apply {
            addView(logView)
            // The log area is fixed at 700 px high.
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, 700)
        }
        val input = EditText(this).apply { hint = "พิมพ์ข้อความถึงทีม…" }
        val send = MaterialButton(this).apply { text = "ส่ง" }
        val row = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            addView(input, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            addView(send)
        }
        // SOS toggle: label and colour follow the current SOS state
        val sos = MaterialButton(this).apply {
            text = if (TeamState.sos) "ยกเลิก SOS" else "🆘 ขอความช่วยเหลือ (SOS)"
            setBackgroundColor(if (TeamState.sos) 0xFFFF5252.toInt() else 0xFFC62828.toInt())
            setTextColor(0xFFFFFFFF.toInt()); textSize = 16f
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT,
                (52 * resources.displayMetrics.density).toInt()).apply {
                topMargin = (10 * resources.displayMetrics.density).toInt()
            }
            setOnClickListener { onSosPressed() }
        }
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(32, 8, 32, 8)
            addView(scroll); addView(row); addView(sos)
        }
        chatSosBtn = sos
        val dlg = AlertDialog.Builder(this)
            .setTitle("💬 แชท" + (if (TeamState.missionName.isNotBlank()) " — ${TeamState.missionName}" else " — ทีม ${TeamState.team}"))
            .setView(box)
            .setNegativeButton(R.string.close, null)
            .create()
        chatDialog = dlg
        // The send button and the keyboard action share the same send action.
        val doSend = ChatSendAction(input, this, logView, scroll)
        send.setOnClickListener { doSend() }
        input.setOnEditorActionListener { _, _, _ -> doSend(); true }
        dlg.setOnDismissListener { chatDialog = null; chatLogView = null; chatSosBtn = null }
        dlg.show()
        // start scrolled to the newest message
        scroll.post { scroll.fullScroll(ScrollView.FOCUS_DOWN) }
    }

    /** "A","B",… "Z","AA",… for row index 0,1,… */
    private fun gridRowName(i: Int): String {
        // Bijective base-26. Example: 0 gives A, 25 Z, 26 AA, 27 AB.
        var n = i + 1; var s = ""
        while (n > 0) { val r = (n - 1) % 26; s = ('A' + r) + s; n = (n - 1) / 26 }
        return s
    }

    /**
     * Project grid A→B into a local (U along A→B, V perpendicular) rectangle and
     * split it into rows×cols. Returns cells as Triple(label, corners, center).
     */
    private fun gridCells(c: TeamCommand): List<Triple<String, List<GeoPoint>, GeoPoint>> {
        // Zero or negative rows or columns give no cells.
        if (c.cols <= 0 || c.rows <= 0) return emptyList()
        val th = Math.toRadians(c.bearing)
        val ux = cos(th); val uy = sin(th)            // along A→B (map pixels)
        val vx = -sin(th); val vy = cos(th)            // perpendicular
        val p1x = GridGeo.px(c.alng); val p1y = GridGeo.py(c.alat)
        val p2x = GridGeo.px(c.blng); val p2y = GridGeo.py(c.blat)
        val dx = p2x - p1x; val dy = p2y - p1y
        // U and V project the A to B vector onto the grid axes in Mercator pixels. Example:
        // bearing 0 gives U = dx and V = dy.
        var U = dx * ux + dy * uy                      // width along A→B
        var V = dx * vx + dy * vy                      // depth across A→B
        // anchor at the projected-min corner; mirror negative extents back up
        var ox = p1x; var oy = p1y
        // Negative extents move the origin so U and V end up non-negative while covering the same
        // rectangle.
        if (U < 0) { ox += U * ux; oy += U * uy; U = -U }
        if (V < 0) { ox += V * vx; oy += V * vy; V = -V }
        fun pt(i: Double, j: Double): GeoPoint {
            val x = ox + (U * i / c.cols) * ux + (V * j / c.rows) * vx
            val y = oy + (U * i / c.cols) * uy + (V * j / c.rows) * vy
            return GeoPoint(GridGeo.lat(y), GridGeo.lng(x))
        }
        val out = ArrayList<Triple<String, List<GeoPoint>, GeoPoint>>()
        for (r in 0 until c.rows) for (k in 0 until c.cols) {
            val corners = listOf(pt(k.toDouble(), r.toDouble()), pt(k + 1.0, r.toDouble()),
                pt(k + 1.0, r + 1.0), pt(k.toDouble(), r + 1.0))
            // Cells are named row letter then column number, e.g. B3 for row 1, column 2.
            out.add(Triple("${gridRowName(r)}${k + 1}", corners, pt(k + .5, r + .5)))
        }
        return out
    }

    /**
     * Draws shared drawings from a JSON array keyed by "k" (arrow, arrow2, circle, text, chip,
     * measure, rect, line, area). Identical JSON is skipped; otherwise all drawing overlays are
     * rebuilt. A parse error keeps what was drawn before it.
     */
    private fun drawTactical(json: String) {
        if (json == drawSig) return
        drawSig = json
        drawOverlays.forEach { b.map.overlays.remove(it) }
        drawOverlays.clear()
        if (json.isBlank()) { b.map.invalidate(); return }
        try {
            val arr = JSONArray(json)
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val col = try { Color.parseColor(o.optString("c", "#ffd23f")) } catch (_: Exception) { 0xFFFFD23F.toInt() }
                when (o.optString("k")) {
                    "arrow", "arrow2" -> {
                        val a = o.optJSONArray("a") ?: continue
                        val bArr = o.optJSONArray("b") ?: continue
                        val p1 = GeoPoint(a.optDouble(0), a.optDouble(1)); val p2 = GeoPoint(bArr.optDouble(0), bArr.optDouble(1))
                        addDrawOv(Polyline(b.map).also { it.setPoints(listOf(p1, p2)); it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 6f })
                        // Arrow heads rotate with the bearing; arrow2 adds one at the start
                        // pointing back.
                        addDrawOv(arrowHead(p2, brngDeg(p1, p2).toFloat(), col))
                        if (o.optString("k") == "arrow2") addDrawOv(arrowHead(p1, brngDeg(p2, p1).toFloat(), col))
                    }
                    "circle" -> {
                        val ll = o.optJSONArray("ll") ?: continue
                        addDrawOv(Polygon(b.map).also {
                            it.setPoints(Polygon.pointsAsCircle(GeoPoint(ll.optDouble(0), ll.optDouble(1)), o.optDouble("r", 100.0)))
                            it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 4f
                            it.fillPaint.color = Color.argb(30, Color.red(col), Color.green(col), Color.blue(col))
                        })
                    }
                    // หมุดตัวอักษร/แท็ก (k:text|chip, ll = ตำแหน่ง) — chip ที่ไม่มีข้อความใช้หมุด 📍
                    "text", "chip" -> {
                        val ll = o.optJSONArray("ll") ?: continue
                        val chip = o.optString("k") == "chip"
                        var t = o.optString("t", "")
                        if (t.isBlank()) { if (!chip) continue; t = "📍" }
                        val pmk = Marker(b.map).also {
                            it.position = GeoPoint(ll.optDouble(0), ll.optDouble(1))
                            it.setAnchor(0.5f, if (chip) 1.1f else 0.5f)
                            // Font size "fs" is scaled by 0.72; chips default to 12, text to 20.
                            it.icon = textLabelDrawable(t, if (chip) Color.WHITE else col, chip, (((o.optDouble("fs", if (chip) 12.0 else 20.0)) * 0.72).toFloat()))
                            it.rotation = o.optDouble("r0", 0.0).toFloat()
                            it.infoWindow = null; it.isFlat = true
                        }
                        addDrawOv(pmk)
                    }
                    // เส้นหลายจุด (k:measure = pts)
                    "measure" -> {
                        val pa = o.optJSONArray("pts") ?: continue
                        val pts = ArrayList<GeoPoint>(); for (j in 0 until pa.length()) { val p = pa.optJSONArray(j) ?: continue; pts.add(GeoPoint(p.optDouble(0), p.optDouble(1))) }
                        if (pts.size < 2) continue
                        val mls = Polyline(b.map).also { it.setPoints(pts); it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 5f }
                        addDrawOv(mls)
                    }
                    // รูปสี่เหลี่ยม (k:rect = มุม a,b) — โปร่ง ขอบเดียว
                    "rect" -> {
                        val a = o.optJSONArray("a") ?: continue
                        val bArr = o.optJSONArray("b") ?: continue
                        val rect = Polygon(b.map).also {
                            it.setPoints(listOf(GeoPoint(a.optDouble(0), a.optDouble(1)), GeoPoint(a.optDouble(0), bArr.optDouble(1)),
                                GeoPoint(bArr.optDouble(0), bArr.optDouble(1)), GeoPoint(bArr.optDouble(0), a.optDouble(1))))
                            it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 4f; it.fillPaint.color = Color.TRANSPARENT
                        }
                        addDrawOv(rect)
                    }
                    // เส้นหลายจุด (k:line|area = pts) — area เป็นพื้นที่ มีไส้สี
                    "line", "area" -> {
                        val pa = o.optJSONArray("pts") ?: continue
                        val pts = ArrayList<GeoPoint>(); for (j in 0 until pa.length()) { val p = pa.optJSONArray(j) ?: continue; pts.add(GeoPoint(p.optDouble(0), p.optDouble(1))) }
                        if (pts.size < 2) continue
                        if (o.optString("k") == "area") addDrawOv(Polygon(b.map).also {
                            it.setPoints(pts); it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 5f
                            it.fillPaint.color = Color.argb(38, Color.red(col), Color.green(col), Color.blue(col))
                        }) else addDrawOv(Polyline(b.map).also { it.setPoints(pts); it.outlinePaint.color = col; it.outlinePaint.strokeWidth = 5f })
                    }
                }
            }
        } catch (_: Exception) { }
        b.map.invalidate()
    }

    private fun addDrawOv(ov: Overlay) { b.map.overlays.add(ov); drawOverlays.add(ov) }

    /**
     * Triangle pointing up, rotated by minus the bearing, as a flat marker.
     */
    private fun arrowHead(at: GeoPoint, bearing: Float, col: Int): Marker {
        val d = resources.displayMetrics.density; val w = (20 * d).toInt().coerceAtLeast(8)
        val bmp = Bitmap.createBitmap(w, w, Bitmap.Config.ARGB_8888); val cv = Canvas(bmp)
        val p = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col }
        cv.drawPath(Path().apply { moveTo(w / 2f, 0f); lineTo(w.toFloat(), w.toFloat()); lineTo(0f, w.toFloat()); close() }, p)
        return Marker(b.map).also { it.position = at; it.setAnchor(0.5f, 0.5f); it.icon = BitmapDrawable(resources, bmp); it.rotation = -bearing; it.infoWindow = null; it.isFlat = true }
    }

    // ดึงเฉพาะ "เบอร์" จากข้อความ แล้วส่ง DIAL
    private fun dialPhone(tel: String) {
        // Takes the first run of a digit followed by at least six digits, dashes, spaces, dots or
        // brackets, then keeps only digits and + # * ,. Example: "call 12-345 6789" gives
        // 123456789.
        val number = Regex("""\+?\d[\d\-\s().]{6,}""").find(tel)?.value ?: tel
        val clean = number.filter { it.isDigit() || it == '+' || it == '#' || it == '*' || it == ',' }
        if (clean.isBlank()) { toast("เบอร์ไม่ถูกต้อง"); return }
        try {
            startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$clean")))
        } catch (e: Exception) { toast("เปิดหน้าโทรไม่ได้: ${e.message ?: ""}") }
    }

    /**
     * Loads imgN images (at least one); each reply lowers pending, and after all replies the
     * status line goes or, when none decoded, the dialog closes.
     */
    private fun showCmdImage(c: TeamCommand) {
        val total = if (c.imgN > 0) c.imgN else 1
        val col = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(8,8,8,8) }
        val status = TextView(this).apply { text = "กำลังโหลดรูป…"; textSize = 13f }
        col.addView(status)
        val dlg = AlertDialog.Builder(this)
            .setTitle("📷 ${c.name.ifBlank{"หมุดสั่งการ"}}" + if (total>1) "  ($total รูป)" else "")
            .setView(ScrollView(this).apply { addView(col) })
            .setPositiveButton("ปิด", null).create()
        dlg.show()
        var pending = total; var shown = 0
        for (i in 0 until total) {
            Fire.getCmdImg(applicationContext, TeamState.team, c.cid, i) { data ->
                runOnUiThread {
                    pending--
                    if (!data.isNullOrBlank() && data.startsWith("data:image/")) {
                        try {
                            val bytes = Base64.decode(data.substringAfter("base64,"), Base64.DEFAULT)
                            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size,
                                BitmapFactory.Options().apply { inSampleSize = 2 })
                            if (bmp != null) {
                                shown++
                                if (total > 1) col.addView(TextView(this).apply { text = "รูปที่ $shown"; textSize = 12f; setPadding(2, 10, 2, 2) })
                                col.addView(ImageView(this).apply { adjustViewBounds = true; setImageBitmap(bmp)
                                    layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT) })
                            }
                        } catch (_: Exception) {}
                    }
                    if (pending <= 0) { if (shown == 0) { toast("ไม่พบรูปของหมุดนี้"); dlg.dismiss() } else col.removeView(status) }
                }
            }
        }
    }

    // Label positions: key → {"l": [lat, lng], "b": [lat, lng]?} — "l" is the label point, "b" an optional bend of the leader line
    private class LblPos(val at: GeoPoint, val bend: GeoPoint?)

    /**
     * Entries without "l" or with fewer than 2 values are skipped; "b" is optional.
     */
    private fun parseLabels(json: String): Map<String, LblPos> {
        if (json.isBlank()) return emptyMap()
        val out = HashMap<String, LblPos>()
        try {
            val o = JSONObject(json)
            val it = o.keys()
            while (it.hasNext()) {
                val k = it.next()
                val v = o.optJSONObject(k) ?: continue
                val l = v.optJSONArray("l") ?: continue
                if (l.length() < 2) continue
                val at = GeoPoint(l.optDouble(0), l.optDouble(1))
                val bArr = v.optJSONArray("b")
                val bend = if (bArr != null && bArr.length() >= 2) GeoPoint(bArr.optDouble(0), bArr.optDouble(1)) else null
                out[k] = LblPos(at, bend)
            }
        } catch (_: Exception) {}
        return out
    }

    private fun clearLabelOverlay(key: String) {
        lblMarkers.remove(key)?.let { b.map.overlays.remove(it) }
        lblLines.remove(key)?.let { b.map.overlays.remove(it) }
    }

    /** วาดเลเบล + เส้นประนำจากหมุด (ผ่านจุดหักถ้ามี) ไปยังตำแหน่งเลเบล — ไม่มีตำแหน่ง → ลบ overlay และคืน false */
    private fun placeLabel(key: String, pin: GeoPoint, text: String, pos: LblPos?, color: Int): Boolean {
        if (pos == null) { clearLabelOverlay(key); return false }
        val pts = if (pos.bend != null) listOf(pin, pos.bend, pos.at) else listOf(pin, pos.at)
        val ln = lblLines.getOrPut(key) {
            Polyline(b.map).also { p ->
                p.outlinePaint.color = Color.argb(170, 255, 255, 255)
                p.outlinePaint.strokeWidth = 2f * resources.displayMetrics.density
                p.outlinePaint.pathEffect = DashPathEffect(floatArrayOf(9f, 7f), 0f)
                // Returning false lets taps on the leader line pass through.
                p.setOnClickListener { _, _, _ -> false }
                b.map.overlays.add(p) }
        }
        ln.setPoints(pts)
        val mk = lblMarkers.getOrPut(key) {
            Marker(b.map).also { m ->
                m.setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                m.setInfoWindow(null)
                m.isFlat = true
                b.map.overlays.add(m) }
        }
        mk.position = pos.at
        // relatedObject caches the text so the icon is rebuilt only when the text changes.
        if (mk.relatedObject != text) {   // รีทำไอคอนเฉพาะตอนข้อความเปลี่ยน
            mk.relatedObject = text
            mk.icon = textLabelDrawable(text, color, true)
        }
        return true
    }

    private fun drawGridCommands(cmds: List<TeamCommand>) {
        // Grids without rows or columns are ignored.
        val grids = cmds.filter { it.type == "grid" && it.cols > 0 && it.rows > 0 }
        // ลบ overlay ของกรอบที่ไม่มีแล้ว
        val live = grids.map { it.cid }.toSet()
        for (gone in gridOverlays.keys.filter { it !in live }) {
            gridOverlays.remove(gone)?.forEach { b.map.overlays.remove(it) }
            gridSigs.remove(gone)
        }
        for (c in grids) {
            // The signature covers geometry, color and cell states; a changed cell state redraws
            // that grid.
            val sig = "${c.alat}|${c.alng}|${c.blat}|${c.blng}|${c.bearing}|${c.cols}|${c.rows}|${c.color}|${c.cells}"
            if (gridSigs[c.cid] == sig) continue   // ไม่เปลี่ยน = ข้าม
            gridOverlays.remove(c.cid)?.forEach { b.map.overlays.remove(it) }
            gridSigs[c.cid] = sig
            val col = try { Color.parseColor(c.color) } catch (_: Exception) { Color.parseColor("#ffd23f") }
            val made = ArrayList<Overlay>()
            for ((name, corners, ctr) in gridCells(c)) {
                val st = c.cells[name]
                // State g is green, r red, others use the grid color; cells with a state get a
                // thicker outline and stronger fill.
                val cellCol = when (st) { "g" -> 0xFF00E676.toInt(); "r" -> 0xFFFF1744.toInt(); else -> col }
                val poly = Polygon(b.map).apply {
                    points = corners
                    outlinePaint.color = cellCol
                    outlinePaint.strokeWidth = if (st != null) 3f else 2f
                    fillPaint.color = Color.argb(if (st != null) 82 else 18, Color.red(cellCol), Color.green(cellCol), Color.blue(cellCol))
                    title = "▦ " + name + when (st) { "g" -> "  ✅ เคลียร์แล้ว"; "r" -> "  ⛔ ยังไม่เคลียร์"; else -> "" }
                    snippet = c.name.ifBlank{"ตารางค้นหา"} + "\n" + CoordUtil.toMgrs(ctr.latitude, ctr.longitude)
                }
                b.map.overlays.add(poly); made.add(poly)
                val lbl = Marker(b.map).apply {
                    position = ctr; setAnchor(Marker.ANCHOR_CENTER, Marker.ANCHOR_CENTER)
                    icon = textLabelDrawable(name, col); setInfoWindow(null); isFlat = true
                }
                b.map.overlays.add(lbl); made.add(lbl)
            }
            gridOverlays[c.cid] = made
        }
        if (grids.isNotEmpty()) b.map.invalidate()
    }

    private fun drawZoneRouteCommands(cmds: List<TeamCommand>) {
        // Overlays are built once per cid and kept until that cid leaves the list.
        val zr = cmds.filter { it.type == "zone" || it.type == "route" }
        val live = zr.map { it.cid }.toSet()
        // ลบ overlay ของคำสั่งที่ไม่อยู่ในรายการแล้ว
        zoneOverlays.keys.filter { it !in live }.forEach { id ->
            zoneOverlays.remove(id)?.forEach { b.map.overlays.remove(it) }
        }
        for (c in zr) {
            if (c.cid in zoneOverlays) continue
            val col = try { Color.parseColor(c.color) } catch (e: Exception) {
                Color.parseColor(if (c.type == "zone") "#ff4d4f" else "#4cc2ff")
            }
            val made = mutableListOf<Overlay>()
            if (c.type == "zone") {
                val poly = Polygon(b.map)
                // Polygon zones need 3 points, else a circle of the radius or 100 m.
                val ring = if (c.shape == "poly" && c.pts.size >= 3)
                    c.pts.map { GeoPoint(it.first, it.second) }
                else
                    Polygon.pointsAsCircle(GeoPoint(c.lat, c.lon), if (c.radius > 0) c.radius else 100.0)
                poly.points = ring
                poly.outlinePaint.color = col
                poly.outlinePaint.strokeWidth = 4f
                // ขอบเป็นเส้นประ
                poly.outlinePaint.pathEffect = DashPathEffect(floatArrayOf(18f, 12f), 0f)
                poly.fillPaint.color = Color.argb(34, Color.red(col), Color.green(col), Color.blue(col))
                // ชื่อเขตเป็น popup info-window (แตะเพื่อดูได้)
                poly.title = "⛔ ${c.name.ifBlank { "เขตอันตราย" }}"
                poly.snippet = if (c.shape == "poly") "เขตหวงห้าม/อันตราย" else "รัศมี ${c.radius.toInt()} ม."
                b.map.overlays.add(poly); made.add(poly)
                // ป้ายชื่อถาวร — วางที่จุดศูนย์กลางของเขต เห็นชื่อได้แม้ยังไม่แตะ
                val ctr = if (c.shape == "poly" && c.pts.isNotEmpty())
                    // The polygon label sits at the average of its vertices.
                    GeoPoint(c.pts.map { it.first }.average(), c.pts.map { it.second }.average())
                else GeoPoint(c.lat, c.lon)
                val lbl = Marker(b.map)
                lbl.position = ctr
                lbl.setAnchor(0.5f, 0.5f)
                lbl.icon = textLabelDrawable("⛔ ${c.name.ifBlank { "เขตอันตราย" }}", col, bg = true)
                lbl.infoWindow = null                 // ไม่ให้กดป้ายแล้วเด้งบอลลูนซ้อน (กดเข้าเขต = polygon เอง)
                lbl.isFlat = true
                b.map.overlays.add(lbl); made.add(lbl)
            } else {
                // route: polyline เส้นประ
                val pts = c.pts.map { GeoPoint(it.first, it.second) }
                if (pts.size >= 2) {
                    val line = Polyline(b.map)
                    line.setPoints(pts)
                    line.outlinePaint.color = col
                    line.outlinePaint.strokeWidth = 8f
                    line.outlinePaint.pathEffect = DashPathEffect(floatArrayOf(30f, 18f), 0f)
                    line.title = "➡ ${c.name.ifBlank { "แนวเดิน" }}"
                    b.map.overlays.add(line); made.add(line)
                    val end = Marker(b.map)
                    end.position = pts.last()
                    end.setAnchor(0.5f, 0.5f)
                    end.icon = textLabelDrawable("➡ ${c.name.ifBlank { "แนวเดิน" }}", col, bg = true)
                    end.infoWindow = null             // กดป้ายแล้วไม่เด้งบอลลูน (กดเข้า route = polyline เอง)
                    end.isFlat = true
                    b.map.overlays.add(end); made.add(end)
                }
            }
            zoneOverlays[c.cid] = made
        }
        if (zr.isNotEmpty()) b.map.invalidate()
    }

    // point-in-polygon (ray casting)
    private fun pointInPoly(lat: Double, lon: Double, pts: List<Pair<Double, Double>>): Boolean {
        // Ray casting: each edge crossing the point's latitude east of it toggles inside; pairs
        // are (lat, lon), and a zero latitude span uses 1e-12 to avoid division by zero.
        var inside = false
        var j = pts.size - 1
        for (i in pts.indices) {
            val (yi, xi) = pts[i]
            val (yj, xj) = pts[j]
            if (((yi > lat) != (yj > lat)) &&
                (lon < (xj - xi) * (lat - yi) / (if (yj - yi == 0.0) 1e-12 else (yj - yi)) + xi)) inside = !inside
            j = i
        }
        return inside
    }

    // ป้ายข้อความเป็นรูป (ไอคอน Marker)
    private fun textLabelDrawable(text: String, color: Int, bg: Boolean = false, sizeSp: Float = 13f): Drawable {
        // Text drawn twice, a 3 dp black stroke then the fill color; bg adds a rounded translucent
        // black box. Height is 1.6 or 1.75 text sizes.
        val d = resources.displayMetrics.density
        // ตั้ง textSize ก่อนวัดความกว้างข้อความ
        val tp = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = sizeSp * d; isFakeBoldText = true; textAlign = Paint.Align.CENTER
        }
        val padX = if (bg) 7f * d else 5f * d
        val w = (tp.measureText(text) + padX * 2).toInt().coerceAtLeast(1)
        val h = (tp.textSize * (if (bg) 1.75f else 1.6f)).toInt().coerceAtLeast(1)
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        if (bg) {
            cv.drawRoundRect(RectF(0f, 0f, w.toFloat(), h.toFloat()), 5f * d, 5f * d,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = 0xAA000000.toInt(); style = Paint.Style.FILL })
        }
        // A baseline 0.36 text sizes below center roughly centers the glyphs.
        val y = h / 2f + tp.textSize * 0.36f
        tp.style = Paint.Style.STROKE                 // ขอบดำรอบตัวอักษร
        tp.strokeWidth = 3f * d; tp.color = 0xFF000000.toInt()
        cv.drawText(text, w / 2f, y, tp)
        tp.style = Paint.Style.FILL; tp.color = color
        cv.drawText(text, w / 2f, y, tp)
        return BitmapDrawable(resources, bmp)
    }

    /**
     * On each update: prunes pin markers and labels, draws grids, drawings, zones and routes,
     * handles SOS replies and roll calls once each, refreshes pin markers, announces the first new
     * ordinary command and re-checks danger zones.
     */
    private fun handleCommands() {
        val cmds = TeamState.commands
        val live = cmds.map { it.cid }.toSet()
        // เก็บกวาด marker ของมาร์กเกอร์ที่ไม่อยู่ในรายการแล้ว + ล้างไอคอนแคช
        for (k in cmdMarkers.keys.filter { it !in live }) {
            cmdMarkers.remove(k)?.let { b.map.overlays.remove(it) }
            cmdIcons.remove(k)
        }
        // ป้ายชื่อ: อ่านตำแหน่งจาก labels แล้วลบป้ายของคำสั่งที่ไม่อยู่แล้ว หรือไม่มีใน labels
        val labelMap = parseLabels(TeamState.labels)
        if (lblSig != TeamState.labels) { lblSig = TeamState.labels; cmdIcons.clear() } // labels เปลี่ยน ⇒ สร้างไอคอนใหม่ทั้งหมด
        for (k in lblMarkers.keys.toList()) {
            // Label keys end in ":<cid>"; a label stays only while its command exists and a
            // position for it remains.
            val keep = k.substringAfterLast(':') in live && labelMap.containsKey(k)
            if (!keep) clearLabelOverlay(k)
        }

        // ===== วาดคำสั่ง: ตารางค้นหา / ภาพวาด / เขต / แนวเดิน =====
        drawGridCommands(cmds)
        try { drawTactical(TeamState.drawings) } catch (_: Exception) {}
        drawZoneRouteCommands(cmds)

        // ===== คำสั่ง SOS ส่วนตัว: ตอบรับ/หยุด (guard ให้เตือนครั้งเดียว) =====
        for (c in cmds.filter { (it.type == "sosack" || it.type == "sosclear") && it.target == TeamState.selfId }) {
            // Each sosack or sosclear is acted on once.
            if (!seenSosCmds.add(c.cid)) continue
            val who = if (c.by.isNotBlank()) " (${c.by})" else ""
            if (c.type == "sosack") {
                vibrate(); speak("ศูนย์รับทราบสัญญาณขอความช่วยเหลือแล้ว")
                AlertDialog.Builder(this).setTitle("✅ ศปก. รับทราบ SOS แล้ว")
                    .setMessage("ศปก.$who เห็นสัญญาณขอความช่วยเหลือของคุณแล้ว และกำลังดำเนินการ\n\nอยู่กับที่ถ้าปลอดภัย และรักษาการติดต่อไว้")
                    .setPositiveButton("รับทราบ", null).show()
            } else { // sosclear — ดับ SOS ตามคำสั่ง
                // ปิดเฉพาะ SOS ครั้งนี้ — กันคำสั่งค้างไปปิด SOS ครั้งใหม่ที่เพิ่งกด
                if (TeamState.sos && if (c.targetTs > 0L) c.targetTs == TeamState.sosTs else c.target == TeamState.selfId) {
                    vibrate()
                    TeamService.setSos(applicationContext, false) { }
                    updateSosFab()
                    AlertDialog.Builder(this).setTitle("🔕 ศปก. ปิดสัญญาณ SOS ของคุณแล้ว")
                        .setMessage("ศปก.$who ปิดสถานะขอความช่วยเหลือให้แล้ว\n\nถ้ายังต้องการความช่วยเหลือ ให้กดปุ่ม SOS ใหม่อีกครั้ง")
                        .setPositiveButton("รับทราบ", null).show()
                }
            }
        }
        // ===== สัญญาณ "เช็คชื่อ": แอปเตือน (สั่น+popup) ครั้งเดียว ⇒ ยืนยันปลอดภัยด้วยตนเอง
        for (c in cmds.filter { it.type == "rollcall" }) {
            if (!seenRollCmds.add(c.cid)) continue // เตือนไปแล้ว — ข้าม
            if (rollFirst) continue                // rollFirst ⇒ ไม่เด้ง แต่จำ cid ไว้เงียบ ๆ
            vibrate()
            val who = if (c.by.isNotBlank()) " (${c.by})" else ""
            AlertDialog.Builder(this).setTitle("✋ ศปก. เช็คชื่อ")
                .setMessage("ศปก.$who ขอเช็คชื่อ\n\nแตะ 'ยืนยันปลอดภัย' เพื่อรายงานว่าคุณปลอดภัย")
                .setPositiveButton("✅ ยืนยันปลอดภัย") { _, _ ->
                    TeamService.ackCommand(applicationContext, c.cid)
                    toast("รายงานว่าปลอดภัยแล้ว")
                }.setCancelable(false).show()
        }
        // Only the first pass after clearMissionOverlays is silent.
        rollFirst = false

        // ===== หมุดคำสั่ง (pin): ไอคอน emoji + ป้ายชื่อและเวลา =====
        for (c in cmds.filter { it.type == "pin" }) {
            val m = cmdMarkers.getOrPut(c.cid) {
                Marker(b.map).apply {
                    setAnchor(Marker.ANCHOR_CENTER, 1.0f)
                    // แตะหมุด → เปิดหน้าต่างคำสั่ง โดยอ่านข้อมูลล่าสุดจาก state ทุกครั้ง
                    setOnMarkerClickListener { mk, _ ->
                        TeamState.commands.firstOrNull { it.cid == mk.relatedObject }?.let { showCommandDialog(it) }
                        true
                    }
                    b.map.overlays.add(this)
                }
            }
            m.relatedObject = c.cid

            m.position = GeoPoint(c.lat, c.lon)
            // เวลา: etm > 0 ใช้เวลานัด, etm < 0 ไม่แสดงเวลา, ไม่งั้นใช้เวลาที่ปัก (ts)
            val showMs = if (c.etm < 0L) 0L else if (c.etm > 0L) c.etm else c.ts
            // Values at or below 1.5e12 show no time; same-day times omit the date.
            val tmTxt = if (showMs > 1_500_000_000_000L) {
                val now = Calendar.getInstance(); val ev = Calendar.getInstance(); ev.timeInMillis = showMs
                val sameDay = now.get(Calendar.YEAR) == ev.get(Calendar.YEAR) && now.get(Calendar.DAY_OF_YEAR) == ev.get(Calendar.DAY_OF_YEAR)
                val pat = if (sameDay) "HH:mm" else "d/M HH:mm"
                SimpleDateFormat(pat, Locale("th")).format(Date(showMs)) + " น."
            } else ""
            // placeLabel คืน true ⇒ หมุด emoji อย่างเดียว ไม่งั้นหมุด emoji พร้อมชื่อและเวลา
            val lkey = "c:${TeamState.team}:${c.cid}"
            val lbl = (c.name + if (tmTxt.isNotBlank()) "  $tmTxt" else "").trim()
            val unlinked = placeLabel(lkey, GeoPoint(c.lat, c.lon), lbl, labelMap[lkey], Color.WHITE)
            // สร้างไอคอนใหม่เฉพาะตอน emoji/ชื่อ/เวลา เปลี่ยน — กันกระพริบทุกรอบ
            val sig = "${c.ic}|${c.name}|${c.ts}|${c.etm}|$unlinked"
            if (cmdIcons[c.cid] != sig) {
                cmdIcons[c.cid] = sig
                // The anchor from emojiPinIcon keeps the emoji center on the point whatever text
                // sits below.
                val (ic, anc) = if (unlinked) emojiPinIcon(c.ic.ifBlank { "🚩" })
                                else emojiPinIcon(c.ic.ifBlank { "🚩" }, c.name, tmTxt)
                m.icon = ic; m.setAnchor(Marker.ANCHOR_CENTER, anc)
            }
            m.title = "${c.ic.ifBlank { "📌" }} ${c.name}"
        }

        // ===== แจ้งเตือนคำสั่งทั่วไปที่เพิ่งมาใหม่ =====
        // เซ็ตยังว่าง ⇒ จำคำสั่งที่มีอยู่ทั้งชุดไว้เงียบ ๆ ไม่ popup
        val ordinary = cmds.filter { it.type != "sosack" && it.type != "sosclear" && it.type != "rollcall" && it.type != "status" }
        // Only the first new command pops up; the rest are marked seen silently.
        val newOnes = ordinary.filter { it.cid !in seenCmds }
        if (seenCmds.isEmpty()) { for (c in ordinary) seenCmds.add(c.cid) } // ของเก่าไว้เงียบ
        else newOnes.firstOrNull()?.let { c ->
            seenCmds.add(c.cid); for (c2 in ordinary) seenCmds.add(c2.cid) // ที่เหลือไว้เงียบ
            vibrate(); vibrate()
            speak(when (c.type) {
                "pin" -> "ศูนย์สั่งการปักหมุด ${c.name}"
                "route" -> "ศูนย์ส่งแนวเดิน ${c.name}"
                "zone" -> "ศูนย์ส่งเขตอันตราย ${c.name}"
                "grid" -> "ศูนย์ส่งตารางค้นหา ${c.name.ifBlank { "" }} ${c.cols} คูณ ${c.rows} ช่อง"
                else -> "ประกาศจากศูนย์: ${c.text}"
            })
            showCommandDialog(c)
        }
        // ตรวจอันตรายจากตำแหน่งล่าสุด
        TeamService.lastKnownForSos?.let { try { checkDanger(it) } catch (_: Exception) {} }
    }

    // Shows a command from the command centre with its details and the actions that fit its type.
    private fun showCommandDialog(c: TeamCommand) {
        val isPin = c.type == "pin"
        val isGrid = c.type == "grid"
        val isZone = c.type == "zone"
        val isRoute = c.type == "route"
        val title = when {
            isPin -> "📌 คำสั่งจาก ศปก.: ${c.name}"
            isGrid -> "▦ ตารางค้นหาจาก ศปก."
            isZone -> "⛔ เขตอันตราย/หวงห้ามจาก ศปก."
            isRoute -> "➡ แนวเดินจาก ศปก."
            else -> "📢 ประกาศจาก ศปก."
        }
        val msg = when {
            isPin -> buildString {
                append(c.note.ifBlank { "จุดภารกิจ" }).append("\n")
                append(CoordUtil.toMgrs(c.lat, c.lon))
                if (c.tel.isNotBlank()) append("\n📞 ").append(c.tel)
                if (c.hasImg) append("\n📷 มีรูปประกอบ")
            }
            isGrid -> buildString {
                append(c.name.ifBlank { "ตารางค้นหา" }).append("\n")
                append("${c.cols} × ${c.rows} = ${c.cols * c.rows} ช่อง")
                val cells = gridCells(c)
                if (cells.isNotEmpty()) {
                    append("  (" + cells.first().first + " ถึง " + cells.last().first + ")\n")
                    append("กึ่งกลางช่องแรก: ").append(CoordUtil.toMgrs(cells.first().third.latitude, cells.first().third.longitude))
                }
            }
            isZone -> buildString {
                append(c.name.ifBlank { "เขตอันตราย" }).append("\n")
                append(
                    if (c.shape == "poly") "เขตพื้นที่หลายเหลี่ยม"
                    else "วงกลม รัศมี ${c.radius.toInt()} ม."
                )
                append("\nแอปจะสั่นเตือนเมื่อคุณเข้าเขตนี้")
            }
            isRoute -> buildString {
                append(c.name.ifBlank { "แนวเดิน" }).append("\n")
                append("${c.pts.size} จุด — เดินตามเส้นบนแผนที่")
            }
            else -> c.text
        }
        // Pin options vary in count, so the extra rows are matched by their leading emoji.
        val opts = when {
            isPin -> buildList {
                add("✅ รับทราบ"); add("นำทางไปจุดนี้"); add("ปักเป็นหมุดถาวร")
                if (c.hasImg) add("📷 ดูรูปประกอบ")
                if (c.tel.isNotBlank()) add("📞 โทร ${c.tel}")
            }.toTypedArray()
            isGrid -> arrayOf("✅ รับทราบ", "ดูตารางบนแผนที่")
            isZone || isRoute -> arrayOf("✅ รับทราบ", "ดูบนแผนที่")
            else -> arrayOf("✅ รับทราบ")
        }
        AlertDialog.Builder(this)
            .setTitle(title + "\n\n" + msg + if (c.acked) "\n(คุณรับทราบแล้ว)" else "")
            .setMenuItems(opts) { _, w ->
            when {
                w == 0 -> { TeamService.ackCommand(applicationContext, c.cid); toast("ส่งรับทราบแล้ว ✅") }
                isPin && w == 1 -> navChoicesFor(GeoPoint(c.lat, c.lon), c.name)
                isPin && w == 2 -> showAddWaypoint(GeoPoint(c.lat, c.lon))
                isPin && w >= 3 && opts[w].startsWith("📷") -> showCmdImage(c)
                isPin && w >= 3 && opts[w].startsWith("📞") -> dialPhone(c.tel)
                isGrid && w == 1 -> {
                    val cells = gridCells(c)
                    if (cells.isEmpty()) toast("ตารางนี้ไม่มีข้อมูลพิกัด")
                    else {
                        val pts = cells.flatMap { it.second }
                        b.map.zoomToBoundingBox(BoundingBox(pts.maxOf { it.latitude }, pts.maxOf { it.longitude }, pts.minOf { it.latitude }, pts.minOf { it.longitude }), true, 60)
                        toast("▦ ${c.name.ifBlank { "ตารางค้นหา" }} — ${cells.size} ช่อง")
                    }
                }
                isZone && w == 1 -> {
                    val pts = if (c.shape == "poly" && c.pts.size >= 3) c.pts.map { GeoPoint(it.first, it.second) } else Polygon.pointsAsCircle(GeoPoint(c.lat, c.lon), if (c.radius > 0.0) c.radius else 100.0)
                    if (pts.isEmpty()) toast("เขตนี้ไม่มีข้อมูลพิกัด")
                    else b.map.zoomToBoundingBox(BoundingBox(pts.maxOf { it.latitude }, pts.maxOf { it.longitude }, pts.minOf { it.latitude }, pts.minOf { it.longitude }), true, 60)
                }
                isRoute && w == 1 -> {
                    if (c.pts.size < 2) toast("แนวเดินนี้ไม่มีข้อมูลพิกัด")
                    else b.map.zoomToBoundingBox(BoundingBox(c.pts.maxOf { it.first }, c.pts.maxOf { it.second }, c.pts.minOf { it.first }, c.pts.minOf { it.second }), true, 60)
                }
            }
        }.setNegativeButton(R.string.close, null).show()
    }

    /**
     * fmt 0 GPX, 1 KML, 2 KMZ; photoFiles maps waypoint id to photo file.
     */
    class ExportJob(val fmt: Int, val wpts: List<Waypoint>, val tracks: List<Kml.TrackData>,
                    val photoFiles: Map<Long, File>, val docName: String)

    /** สัญลักษณ์สมาชิก — วงกลมพร้อมลูกศรชี้ (หมุน=ทิศที่หัน) สี=อายุข้อมูล; SOS=สีแดง */
    private fun friendIcon(m: TeamMember): Drawable {
        /**
         * Drawn at full size then scaled by factor around the center; strokes are divided by
         * factor to keep their thickness.
         */
        val d = resources.displayMetrics.density
        val size = (32 * d).toInt()
        val factor = 0.68f   // ★ ยิ่งต่ำ = ไอคอนหมุดยิ่ง "เล็กลงอีก"
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        val cx = size / 2f
        c.scale(factor, factor, cx, cx)   // ทุกอย่างด้านล่างวาดในขนาดเดิม แล้วสเกลลง ให้ hotspot/ศูนย์กลางตรงเดิม
        /**
         * Red for SOS, green under 2 minutes, amber under 10, gray older.
         */
        val col = when {
            m.sos -> 0xFFD50000.toInt()
            m.ageSec < 120 -> 0xFF00C853.toInt()
            m.ageSec < 600 -> 0xFFFFC107.toInt()
            else -> 0xFF9E9E9E.toInt()
        }
        val s = size / 30f
        val radius = 10.6f * s
        val strokeW = size * 0.075f / factor   // เส้น + ลุ้น ยังหนาเท่าเดิมตอนถูกย่อ
        // ลุ้น — เฉพาะมีทิศหัน, หมุนตามหัว (สมมาตรแกนตั้ง) อยู่ "นอก" วงกลม
        m.brg?.let { brg ->
            val ang = brg.toFloat() - b.map.mapOrientation   // ชดเชยการหมุนแผนที่
            // The triangle turns by bearing minus map orientation so it points correctly on a
            // rotated map.
            c.save(); c.rotate(ang, cx, cx)
            val tip = 1.55f * radius; val half = 0.66f * radius; val h = 0.45f * radius
            val tri = Path()
            tri.moveTo(cx, cx - tip)
            tri.lineTo(cx - half, cx - h)
            tri.lineTo(cx + half, cx - h)
            tri.close()
            friendPaint.style = Paint.Style.STROKE; friendPaint.strokeWidth = strokeW
            friendPaint.color = Color.BLACK
            c.drawPath(tri, friendPaint)
            friendPaint.style = Paint.Style.FILL; friendPaint.color = col
            c.drawPath(tri, friendPaint)
            c.restore()
        }
        // วงกลม (พื้น+ขอบ)
        friendPaint.style = Paint.Style.FILL; friendPaint.color = col
        c.drawCircle(cx, cx, radius, friendPaint)
        friendPaint.style = Paint.Style.STROKE; friendPaint.strokeWidth = strokeW
        friendPaint.color = Color.BLACK
        c.drawCircle(cx, cx, radius, friendPaint)
        friendPaint.style = Paint.Style.FILL; friendPaint.color = Color.WHITE
        c.drawCircle(cx, cx - 3.4f * s, 3.1f * s, friendPaint)
        val body = Path()
        body.moveTo(cx - 5.8f * s, cx + 6.6f * s)
        body.cubicTo(cx - 5.8f * s, cx + 1.0f * s, cx + 5.8f * s, cx + 1.0f * s, cx + 5.8f * s, cx + 6.6f * s)
        body.close()
        c.drawPath(body, friendPaint)
        return BitmapDrawable(resources, bmp)
    }

    /** จุด "เรา" — วงกลม accent ขอบดำ พร้อมวงโปร่งรอบ */
    private fun selfDotBitmap(): Bitmap {
        // 34 dp: translucent blue halo, solid blue dot, black outline.
        val d = resources.displayMetrics.density
        val size = (34 * d).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp); val cx = size / 2f
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.style = Paint.Style.FILL; p.color = 0x33_00B0FF
        c.drawCircle(cx, cx, size * 0.46f, p)   // แฮโล: วงโปร่งสีฟ้าจางๆ
        p.color = 0xFF00B0FF.toInt()
        c.drawCircle(cx, cx, size * 0.26f, p)
        p.style = Paint.Style.STROKE; p.strokeWidth = size * 0.075f
        p.color = Color.BLACK            // ขอบ
        c.drawCircle(cx, cx, size * 0.26f, p)
        return bmp
    }

    /**
     * Creates the own-position overlay once; the tip gets the live position and is moved last so
     * it draws on top.
     */
    private fun enableMyLocation() {
        if (myLoc != null) return
        val provider: IMyLocationProvider = GpsMyLocationProvider(this)
        // overlay ตำแหน่งตัวเอง — จุดกลม accent ขอบดำ
        val o = MyLocationNewOverlay(provider, b.map).apply {
            val dot = selfDotBitmap()
            setDirectionArrow(dot, dot)              // ทั้งตอนหยุดนิ่ง/กำลังเดิน ใช้จุดเดียวกัน (ไม่มี >ชี้>)
            setPersonHotspot(dot.width / 2f, dot.height / 2f)   // วงกลม → anchor กลาง
            enableMyLocation()
        }
        b.map.overlays.add(o)
        tipOverlay?.liveCenter = { o.myLocation }
        // ย้าย tip overlay ไปไว้ท้ายสุด ให้วาดทับ overlay ตำแหน่งตัวเอง
        tipOverlay?.let { b.map.overlays.remove(it); b.map.overlays.add(it) }
        myLoc = o
    }

    /**
     * Either fine or coarse location counts.
     */
    private fun hasLocPerm() = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * API 33 and above also requests the notification permission.
     */
    private fun requestPerms() {
        val list = mutableListOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        if (Build.VERSION.SDK_INT >= 33) list.add(Manifest.permission.POST_NOTIFICATIONS)
        permLauncher.launch(list.toTypedArray())
    }

    private fun clearMeasure() {
        measurePts.clear(); measureLine?.let { b.map.overlays.remove(it) }; measureLine = null; b.map.invalidate()
    }

    // ---------- หมุดกลางจอ ----------
    /** เปิด/ปิดกากบาทกลางจอพร้อมชิปปักหมุด และจำค่าไว้ใน prefs */
    fun applyCrosshair(on: Boolean, notify: Boolean = false) {
        // notify false at startup avoids a toast.
        b.crosshair.visibility = if (on) View.VISIBLE else View.GONE
        b.pinChip.visibility = if (on) View.VISIBLE else View.GONE
        prefs.edit().putBoolean("crosshair", on).apply()
        if (notify) toast(if (on) "เปิดกากบาทกลางจอ — เลื่อนแผนที่แล้วกดปักหมุด" else "ปิดกากบาทกลางจอ")
    }

    // ---------- รวมโลโก้สองรูปเป็นโลโก้เดียวชิดมุมบน ----------
    // decode แบบ subsample แล้วย่อด้วย filtering
    private fun sampleFor(maxDim: Int, reqPx: Int): Int { // inSampleSize ที่ยังให้ด้านยาว > reqPx×2 (ไม่เกิน 32)
        var s = 1
        // Example: 6000 px with 1280 requested: 6000 > 2560 gives 2, 3000 > 2560 gives 4, 1500
        // stops at 4.
        while (maxDim / s > reqPx * 2 && s < 32) s *= 2
        return s
    }

    /**
     * Decodes both logos at half size, scales each to reqPx height keeping aspect, joins them with
     * a 12% gap; one failed decode returns the other.
     */
    private fun decodeLogoBitmap(reqPx: Int): Bitmap? {
        return try {
            val o = BitmapFactory.Options().apply { inSampleSize = 2 }
            val batsir  = BitmapFactory.decodeResource(resources, R.drawable.logo_hawkeagle, o)
            val eagle = BitmapFactory.decodeResource(resources, R.drawable.logo_dasn, o)
            if (batsir == null || eagle == null) return batsir ?: eagle   // กันอีกภาพเสีย → ใช้ภาพที่อ่านได้
            val h = reqPx.coerceAtLeast(1)
            fun w(b: Bitmap) = ((b.width * h).toFloat() / b.height).toInt().coerceAtLeast(1)
            val w1 = w(batsir); val w2 = w(eagle)
            val gap = (h * 0.12f).toInt()                 // ช่องไฟระหว่าง 2 โลโก้
            val out = Bitmap.createBitmap(w1 + gap + w2, h, Bitmap.Config.ARGB_8888)
            val c = Canvas(out)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            c.drawBitmap(batsir, null, Rect(0, 0, w1, h), paint)                         // ซ้าย ชิดมุม
            c.drawBitmap(eagle, null, Rect(w1 + gap, 0, w1 + gap + w2, h), paint)        // ขวา มีช่อง
            batsir.recycle(); eagle.recycle()
            out
        } catch (t: Throwable) { null }   // OOM → อย่าล้มแอป
    }

    /** โลโก้ที่มุมขวาบน — ซ่อนถ้าโหลดรูปไม่ได้ */
    private fun applyLogo() {
        // Logo 36 dp high, top-end corner, slightly translucent; hidden when nothing decodes.
        val d = resources.displayMetrics.density
        val target = (36 * d).toInt()        // ★ ความสูงโลโก้
        val bm = decodeLogoBitmap(target)
        if (bm == null) { b.unitLogo.visibility = View.GONE; return }
        b.unitLogo.setImageBitmap(bm)
        val lp = b.unitLogo.layoutParams as FrameLayout.LayoutParams
        lp.gravity = Gravity.TOP or Gravity.END
        lp.height = target; lp.width = FrameLayout.LayoutParams.WRAP_CONTENT
        b.unitLogo.layoutParams = lp
        b.unitLogo.alpha = 235 / 255f
        b.unitLogo.visibility = View.VISIBLE
    }

    // ---------- แถบพิกัดใต้แผนที่ + status ----------
    /** แสดงพิกัดกลางแผนที่ตามรูปแบบที่เลือก + ระดับซูม */
    private fun updateCoordBar() {
        // Mode from "coordmode": 1 MGRS, 2 UTM, else decimal; zoom and maximum zoom appended.
        val c = b.map.mapCenter
        val text = when (prefs.getInt("coordmode", 0)) {
            1 -> CoordUtil.toMgrs(c.latitude, c.longitude)
            2 -> { val u = CoordUtil.toUtm(c.latitude, c.longitude)
                String.format(Locale.US, "UTM %d%s %.0f %.0f", u.zone, if (u.north) "N" else "S", u.e, u.n) }
            else -> String.format(Locale.US, "%.5f, %.5f", c.latitude, c.longitude)
        }
        b.coordBar.text = text + String.format(Locale.US, "  ·  z%.1f/%.0f", b.map.zoomLevelDouble, b.map.maxZoomLevel)
    }

    private fun fmtCoord(p: GeoPoint) = String.format(Locale.US, "%.6f, %.6f", p.latitude, p.longitude)

    /**
     * Example: 125 gives 2 minutes, 7200 gives 2 hours.
     */
    private fun fmtAgeShort(sec: Int): String = when {
        sec < 60 -> "${sec}วิ"
        sec < 3600 -> "${sec / 60}นาที"
        sec < 86400 -> "${sec / 3600}ชม."
        else -> "${sec / 86400}วัน"
    }

    /**
     * Example: 850 gives 850 m, 1234 gives 1.23 km.
     */
    fun fmtDist(m: Double): String = if (m < 1000) "%.0f ม.".format(Locale.US, m) else "%.2f กม.".format(Locale.US, m / 1000)

    private fun showStatus(s: String) { b.statusBar.text = s; b.statusBar.visibility = View.VISIBLE }

    private fun hideStatus() { b.statusBar.visibility = View.GONE }

    fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()
}
