/*
 * Compresses one or more image paths in order on whatever thread runs it, then reports to the
 * listener on the main looper. Each path goes through CompressUtil.getCompressed, and the file it
 * returns is appended to result. The first IOException ends the loop and only onError is posted,
 * so files already written are never reported.
 */
package com.norsaria.hessati.utils.compressor

import android.content.Context
import android.os.Handler
import android.os.Looper
import java.io.File
import java.io.IOException

class ImageCompressTask : Runnable {
    private var originalPaths: MutableList<String> = ArrayList()
    private var mContext: Context
    private val mHandler = Handler(Looper.getMainLooper())
    private var mIImageCompressTaskListener: IImageCompressTaskListener? = null
    private val result = ArrayList<File>()


    constructor(
        context: Context,
        path: String,
        compressTaskListener: IImageCompressTaskListener
    ) {
        originalPaths.add(path)
        mContext = context
        mIImageCompressTaskListener = compressTaskListener
    }

    constructor(
        context: Context,
        paths: MutableList<String>,
        compressTaskListener: IImageCompressTaskListener
    ) {
        // The caller's list is kept by reference, so any later changes the caller makes to it are
        // seen by run.
        this.originalPaths = paths
        mContext = context
        mIImageCompressTaskListener = compressTaskListener
    }


    override fun run() {
        try {
            originalPaths.forEach {
                CompressUtil.getCompressed(mContext, it).let {
                    result.add(it)
                }
            }
            // Posting to the main looper lets listeners update views. result is never cleared, so
            // calling run again appends to the same list.
            mHandler.post {
                if (mIImageCompressTaskListener != null) {
                    mIImageCompressTaskListener!!.onComplete(result)
                }
            }
        } catch (e: IOException) {
            mHandler.post {
                if (mIImageCompressTaskListener != null) {
                    mIImageCompressTaskListener!!.onError(e)
                }
            }
        }
    }
}
