/*
 * Receives the result of ImageCompressTask: either the list of compressed files or the IOException
 * that stopped it.
 */
package com.norsaria.hessati.utils.compressor

import java.io.File

interface IImageCompressTaskListener {
    fun onComplete(compressed: List<File>)
    fun onError(error: Throwable)
}
