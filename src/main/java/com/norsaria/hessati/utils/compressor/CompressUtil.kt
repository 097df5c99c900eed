/*
 * Turns an image file into a downsampled JPEG inside an ImageCompressor folder in the app's cache.
 * getCompressed uses the external cache and falls back to the internal one. It decodes through
 * decodeImageFromFiles with a 300 by 300 target, re-encodes at quality 80 into memory, and returns
 * the new temp file it writes.
 */
package com.norsaria.hessati.utils.compressor

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object CompressUtil {

    val SDF = SimpleDateFormat("yyyymmddhhmmss", Locale.getDefault())

    @Throws(IOException::class)
    fun getCompressed(context: Context?, path: String): File {
        if (context == null)
            throw NullPointerException("Context must not be null.")

        var cacheDir = context.externalCacheDir
        if (cacheDir == null)
            cacheDir = context.cacheDir

        val dir = File("${(cacheDir!!.absolutePath)}/ImageCompressor")
        if (!dir.exists())
            dir.mkdirs()

        // A path that is missing or not an image fails like any other IOException.
        val bitmap: Bitmap = decodeImageFromFiles(path, 300, 300) ?: throw IOException("Cannot decode $path")
        // The name starts with the clock's text; createTempFile adds a unique part, so two calls
        // in the same second write two files.
        val outputFile = File.createTempFile(SDF.format(Date()), ".jpg", dir)

        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream)
        val fileOutputStream = FileOutputStream(outputFile)
        fileOutputStream.write(stream.toByteArray())
        fileOutputStream.flush()
        fileOutputStream.close()

        return outputFile
    }

    fun decodeImageFromFiles(path: String, width: Int, height: Int): Bitmap? {
        val scaleOptions = BitmapFactory.Options()
        // The first pass fills only outWidth and outHeight, without allocating pixels.
        scaleOptions.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, scaleOptions)
        var scale = 1
        // Doubles the sample size only while halving again still leaves both sides at or above the
        // target. For 1300x1000 against 300x300: 650 and 500 pass, so scale becomes 2. Next, 325
        // passes but 250 fails, so scale stays 2 and the decode is about 650x500.
        while (scaleOptions.outWidth / scale / 2 >= width
            && scaleOptions.outHeight / scale / 2 >= height
        ) {
            scale *= 2
        }
        val outOptions = BitmapFactory.Options()
        outOptions.inSampleSize = scale
        return BitmapFactory.decodeFile(path, outOptions)
    }
}
