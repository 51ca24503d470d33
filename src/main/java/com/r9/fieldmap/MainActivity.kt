package com.r9.fieldmap

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Paint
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
import android.speech.tts.TextToSpeech
import android.view.Surface
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButton
import com.r9.fieldmap.databinding.ActivityMainBinding
import java.io.File
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import kotlin.math.abs
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.cachemanager.CacheManager
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polygon
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.infowindow.MarkerInfoWindow
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MainActivity : AppCompatActivity(), MapEventsReceiver {

  private var areaMeasuring = false
  private var areaPoly: Polygon? = null
  private var arrivedNotified = false
  private var autoNavTrack = false
  lateinit var b: ActivityMainBinding
  private var chatDialog: AlertDialog? = null
  private var chatLogView: TextView? = null
  private var chatSosBtn: MaterialButton? = null
  @Volatile private var compassLowAcc = false
  lateinit var db: AppDb
  private var declAt = 0L
  private var dlTask: CacheManager.CacheManagerTask? = null
  private var fieldPhotoFile: File? = null
  var gotoMarker: Marker? = null
  var gridOverlay: GridOverlay? = null
  private var headingUp = false
  private var lastCalibToast = 0L
  var lastChatTs = 0L
  private var lastOffRouteBuzz = 0L
  private var lastTipDrawMs = 0L
  private var liveTrackLine: Polyline? = null
  @Volatile private var magDecl = 0f
  private var measureLine: Polyline? = null
  private var measuring = false
  private var myLoc: MyLocationNewOverlay? = null
  private var navIdx = 0
  private var navLine: Polyline? = null
  private var navTarget: GeoPoint? = null
  var nightMode = false
  var pendingExport: ExportJob? = null
  private var pendingPhotoFile: File? = null
  private var planningRoute = false
  lateinit var prefs: SharedPreferences
  private var pttFile: File? = null
  private var pttPlayer: MediaPlayer? = null
  private var pttPlaying = false
  private var pttRec: MediaRecorder? = null
  private var pttT0 = 0L
  private var roadRoutePolyline: Polyline? = null
  private var roseOverlay: CompassRoseOverlay? = null
  private var routeLine: Polyline? = null
  private var sensorOn = false
  private var shownTrackLine: Polyline? = null
  private var tileProgressDialog: AlertDialog? = null
  private var tileProgressText: TextView? = null
  private var tipOverlay: TargetTipOverlay? = null
  private var tts: TextToSpeech? = null
  private var ttsReady = false
  private val measurePts = mutableListOf<GeoPoint>()
  private val wptMarkers = HashMap<Long, Marker>()
  val overlayInfos = mutableListOf<MapOverlayInfo>()
  val imgOverlays = HashMap<Long, ImageOverlay>()
  val mbLayers = mutableListOf<MbLayerInfo>()
  val activeMb = HashMap<String, MbTilesLayer.Layer>()
  private var navName: String = ""
  private val navQueue = mutableListOf<GeoPoint>()
  private var navInstr: List<String> = emptyList()
  private var navAnnouncedIdx = -1
  val routePts = mutableListOf<GeoPoint>()
  val routeMarkers = mutableListOf<Marker>()
  private var navPath: List<GeoPoint> = emptyList()
  private val dangerAlerted = HashMap<Long, Long>()
  private var lastTipDeg = 999f
  private var lastMapRot = 999f
  private val areaPts = mutableListOf<GeoPoint>()
  private val toolOverlays = mutableListOf<Overlay>()
  private var pendingPhotoWptId = -1L
  private val friendMarkers = HashMap<String, Marker>()
  private val friendLabels = HashMap<String, Marker>()
  private val friendPaint = Paint(Paint.ANTI_ALIAS_FLAG)
  private val cmdMarkers = HashMap<String, Marker>()
  private val cmdIcons = HashMap<String, String>()
  private val seenCmds = HashSet<String>()

  /**
   * Any broadcast that reaches this receiver triggers a full onTeamUpdate; the intent's contents
   * are not read.
   */
  private val teamReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
      onTeamUpdate()
    }
  }

  /**
   * CAT_NAMES, CAT_COLORS and CAT_EMOJI are read by the same category index and each holds 15
   * entries; a new category needs an entry in all three.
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
  private val CAT_COLORS = intArrayOf(-2937041, -15108398, -8708190, -689152, -16738393, -13070788, -9614271, -8227049,
      -12232092, -1684967, -4776932, -1683200, -415707, -5434281, -12245088)
  private val CAT_EMOJI = arrayOf("", "", "", "", "", "", "\ud83c\udfe0", "\u26fa", "\ud83d\udce1",
      "\ud83d\udca3", "\ud83d\udd2b", "\ud83d\ude97\ud83d\udca3", "\ud83c\udfcd\ud83d\udca3",
      "\ud83c\udfcd\ud83d\udd2b", "\ud83d\udca5")
  private val PIN_PALETTE = intArrayOf(-1754827, -2614432, -7461718, -10603087, -13022805, -14776091, -16540699,
      -16732991, -16742021, -12345273, -8604862, -4142541, -141259, -19712, -291840, -765666, -9614271, -11243910,
      -14606047, -1249295)

  private val rotListener = object : SensorEventListener {
    private val rm = FloatArray(9)
    private val rmOut = FloatArray(9)
    private val ori = FloatArray(3)

    override fun onSensorChanged(e: SensorEvent) {
      // The rotation vector gives a 3x3 matrix here because rm has 9 entries;
      // remapCoordinateSystem and getOrientation both read it in that form.
      SensorManager.getRotationMatrixFromVector(rm, e.values)
      val disp = if (Build.VERSION.SDK_INT >= 30) {
        // On API 30+ the display can be null, which falls back to 0, the same value as
        // Surface.ROTATION_0 and the default axes below.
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
      // getOrientation returns azimuth in radians within -180..180 degrees; adding 360 before the
      // modulo keeps the result in 0..360. Example: az = -170, magDecl = 1 gives (-169 + 360) %
      // 360 = 191.
      val az1 = (az + magDecl + 360f) % 360f
      val prev = b.compassView.headingDeg
      // The difference is wrapped into -180..180 so smoothing takes the short way across north.
      var diff = az1 - prev
      if (diff > 180f) diff -= 360f
      if (diff < -180f) diff += 360f
      // Low-pass smoothing along the shortest arc
      val smooth = (0.25f * diff + prev + 360f) % 360f
      b.compassView.headingDeg = smooth
      tipOverlay?.let { tip ->
        tip.headingBearing = smooth
        // The tip center is set only once; after that watchListener moves it, and only while there
        // is no nav target.
        if (tip.center == null) tip.center = selfDrawPoint()
        if (!headingUp && tip.center != null) {
          // lastTipDeg starts at 999, so the first wrapped difference is still at least 639
          // degrees away and always forces the first redraw.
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
      // Heading-up turns the map by the negative heading so the facing direction points to the top
      // of the screen.
      if (headingUp) {
        // lastMapRot also starts at 999, so the first reading always sets the map orientation.
        var d = -smooth - lastMapRot
        if (d > 180f) d -= 360f
        if (d < -180f) d += 360f
        // The 1.2 degree threshold keeps small sensor jitter from resetting mapOrientation on
        // every event.
        if (abs(d) > 1.2f) {
          lastMapRot = (-smooth + 360f) % 360f
          b.map.mapOrientation = lastMapRot
        }
      }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
      // LOW and UNRELIABLE both count as low accuracy; MEDIUM and HIGH clear it.
      val low = accuracy == SensorManager.SENSOR_STATUS_ACCURACY_LOW || accuracy == SensorManager.SENSOR_STATUS_UNRELIABLE
      // Only a change in state goes on, so repeated callbacks with the same accuracy do no UI
      // work.
      if (low != compassLowAcc) {
        compassLowAcc = low
        // View updates and the toast are posted to the UI thread; compassLowAcc is volatile for
        // this cross-thread handoff.
        runOnUiThread {
          b.compassView.lowAccuracy = low
          // The calibration toast is limited to one per 60 seconds, even when accuracy flips
          // between low and good more often.
          if (low && System.currentTimeMillis() - lastCalibToast > 60_000L) {
            lastCalibToast = System.currentTimeMillis()
            toast("\ud83e\udded \u0e40\u0e02\u0e47\u0e21\u0e17\u0e34\u0e28\u0e04\u0e25\u0e32\u0e14\u0e40\u0e04\u0e25\u0e37\u0e48\u0e2d\u0e19 \u2014 \u0e41\u0e01\u0e27\u0e48\u0e07\u0e40\u0e04\u0e23\u0e37\u0e48\u0e2d\u0e07\u0e40\u0e1b\u0e47\u0e19\u0e40\u0e25\u0e02 8 \u0e2a\u0e31\u0e01 3 \u0e27\u0e34 \u0e41\u0e25\u0e30\u0e2d\u0e22\u0e39\u0e48\u0e2b\u0e48\u0e32\u0e07\u0e40\u0e2b\u0e25\u0e47\u0e01/\u0e27\u0e34\u0e17\u0e22\u0e38")
          }
        }
      }
    }
  }

  private val watchListener = object : LocationListener {
    override fun onLocationChanged(loc: Location) {
      checkDanger(loc)
      // While a nav target is set, these centers are left unchanged here, so a fix only moves them
      // when nothing is being navigated to.
      if (navTarget == null) tipOverlay?.center = selfDrawPoint()
      // The rose center is updated and the map redrawn only when the rose is enabled.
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

  private val lm by lazy { getSystemService(Context.LOCATION_SERVICE) as LocationManager }
  private val navListener: LocationListener
  private val DEEP_MAX: Int
  private val openTopo: OnlineTileSourceBase
  private val osmStd: OnlineTileSourceBase
  private val esriSat: OnlineTileSourceBase
  private val permLauncher: ActivityResultLauncher<Array<String>>
  private val bgLocLauncher: ActivityResultLauncher<String>
  val mbtilesPicker: ActivityResultLauncher<Array<String>>
  val tiffPicker: ActivityResultLauncher<Array<String>>
  val dataPicker: ActivityResultLauncher<Array<String>>
  private val takePicture: ActivityResultLauncher<Uri>
  private val takeFieldPic: ActivityResultLauncher<Uri>
  private val zipSaver: ActivityResultLauncher<String>
  private val zipRestorePicker: ActivityResultLauncher<Array<String>>
  val graphPicker: ActivityResultLauncher<Array<String>>
  private var lastFolder: String
  val gpxSaver: ActivityResultLauncher<String>
  val kmlSaver: ActivityResultLauncher<String>
  val kmzSaver: ActivityResultLauncher<String>
  private val trackReceiver: BroadcastReceiver
  private val tileReceiver: BroadcastReceiver
  private val wptInfoWindow by lazy { MarkerInfoWindow(org.osmdroid.library.R.layout.bonuspack_bubble, b.map) }
  private val coordFormats: Array<String>
  val coordHints: Array<String>
  val STATUS_LABELS: LinkedHashMap<String, String>
  private val pttSeen: HashSet<String>
  private var pttFirst: Boolean
  private val pttQueue: ArrayDeque<TeamVoice>
  private val PTT_MAX_MS: Long
  private val photoMarkers: HashMap<String, Marker>
  private val urgentStAlerted: HashSet<String>
  private val lostFriendAlerted: HashSet<String>
  private val sharedPinMarkers: HashMap<String, Marker>
  private val gridOverlays: HashMap<String, List<Overlay>>
  private val gridSigs: HashMap<String, String>
  private val drawOverlays: MutableList<Overlay>
  private var drawSig: String
  private val lblMarkers: HashMap<String, Marker>
  private val lblLines: HashMap<String, Polyline>
  private var lblSig: String
  private val zoneOverlays: HashMap<String, List<Overlay>>
  private val zoneInside: HashSet<String>
  private val seenSosCmds: HashSet<String>
  private val seenRollCmds: HashSet<String>
  private var rollFirst: Boolean
}
