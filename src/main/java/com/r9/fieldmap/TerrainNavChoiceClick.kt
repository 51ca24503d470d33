/*
 * Starts navigation from a computed terrain route. Following the route converts the checkpoints to
 * GeoPoints; walking freely passes only the destination. Either spoken message uses fmtDist on
 * route.distM and the precomputed time text.
 */
package com.r9.fieldmap

import android.content.DialogInterface
import org.osmdroid.util.GeoPoint

/**
 * เลือกวิธีนำทางหลังคำนวณเส้นทางภูมิประเทศ
 *
 * ตัวเลือก 0 → นำทางตามจุดบนเส้นทาง. อื่น ๆ → เดินเองตรงไปยังปลายทาง
 * ทั้งสองแบบยังแสดงเส้นทางไว้บนแผนที่
 */
internal class TerrainNavChoiceClick(
    private val activity: MainActivity,
    private val cps: List<CoordUtil.LL>,
    private val destName: String,
    private val full: List<GeoPoint>,
    private val route: TerrainRouter.TRoute,
    private val timeTxt: String,
    private val dest: GeoPoint,
) : (DialogInterface, Int) -> Unit {
    override fun invoke(di: DialogInterface, choice: Int) {
        if (choice == 0) {
            // นำทางตามจุดของเส้นทาง
            val cpsGeo = cps.map { GeoPoint(it.lat, it.lon) }
            // This call passes the checkpoints and the full path, while the direct branch below
            // passes only dest and the name.
            activity.startNavigation(cpsGeo, destName, full)
            activity.showRouteLine(full)
            activity.speak("นำทางตามเส้นทางเดินป่า ระยะ " +
                activity.fmtDist(route.distM) + " ประมาณ " + timeTxt)
        } else {
            // นำทางตรงไปยังปลายทาง
            activity.startNavigation(dest, destName)
            activity.showRouteLine(full)
            activity.toast("🚶 โหมดเดินเอง — เส้นเขียวคือแนวแนะนำ เปิดดูเทียบได้ตลอด ไม่มีการเตือน")
            activity.speak("โหมดเดินเอง ระยะ " + activity.fmtDist(route.distM) +
                " ประมาณ " + timeTxt)
        }
    }
}
