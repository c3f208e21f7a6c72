package io.dorvavo.tmpstart

import io.dorvavo.desktop.DesktopPlatform
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

class TmpStartQrTest {
    @Test
    fun roundTrip() {
        val m = DesktopPlatform.qrMatrix("dorvavo://v1/привет")
        val s = 8; val q = 4
        val img = BufferedImage((m.size + 2 * q) * s, (m.size + 2 * q) * s, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until img.height) for (x in 0 until img.width) {
            val my = y / s - q; val mx = x / s - q
            val dark = my in m.indices && mx in m.indices && m[my][mx]
            img.setRGB(x, y, if (dark) 0 else 0xFFFFFF)
        }
        val f = File.createTempFile("qr", ".png"); ImageIO.write(img, "png", f)
        assertEquals("dorvavo://v1/привет", runBlocking { DesktopPlatform.qrFromFile(f.path) })
        println("tz=" + DesktopPlatform.systemTimeZone() + " off=" + DesktopPlatform.utcOffsetSeconds + " dev=" + DesktopPlatform.deviceName)
    }
}
