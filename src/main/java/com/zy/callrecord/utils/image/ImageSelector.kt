/*
 * Builds a photo-source picker view with Anko on top of a TakePhoto instance: an optional header
 * made from a Type (title, image, descriptor), then rows for camera capture, gallery pick and
 * cancel. The constructor configures TakePhoto once, turning on its own gallery and compression,
 * before any pick can start. Each alert call stores the Type and callback in fields and then
 * rebuilds the layout, so the header follows the latest call. TakePhoto and the Context are held
 * weakly, and any step whose referent has been collected is skipped without error.
 */
package com.zy.callrecord.utils.image

import android.content.Context
import android.net.Uri
import android.os.Environment
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.jph.takephoto.app.TakePhoto
import com.jph.takephoto.compress.CompressConfig
import com.jph.takephoto.model.TakePhotoOptions
import com.zy.callrecord.R

import java.io.File
import java.lang.ref.WeakReference

import org.jetbrains.anko.UI
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk27.coroutines.onClick

class ImageSelector(takePhoto: TakePhoto, context: Context) {
    /**
     * Header content for the picker; a null image or an empty title or descriptor hides the
     * matching view.
     */
    data class Type(
            var id: Int = -1,
            var image: Int?,
            var title: String?,
            var descriptor: String?
    ) {}

    /**
     * Weak so the selector does not keep the host alive; every use goes through get() and becomes
     * a no-op once the referent is collected.
     */
    private val weakTakePhoto = WeakReference(takePhoto)
    private val weakContext = WeakReference(context)
    /**
     * Set by alert and read while the layout is built, so alert must set them before setupDialog
     * runs.
     */
    private var type: Type? = null
    private var complete: ((String) -> Unit)? = null

    companion object {
        /**
         * All-null Type whose header shows nothing: both texts are GONE, the image is GONE and the
         * capture row gets no top margin.
         */
        val other = Type(-1, null, null, null)
    }

    /**
     * Runs options first, then compression, so both are in place before any onPickFrom call.
     */
    init {
        configTakePhtoOption()
        configCompress()
    }

    private fun configTakePhtoOption() {
        val builder = TakePhotoOptions.Builder()
        builder.setWithOwnGallery(true)
        weakTakePhoto.get()?.setTakePhotoOptions(builder.create())
    }

    /**
     * Caps size at 200 * 1000 and the pixel limit at 800, and keeps no raw copy beside the
     * compressed file.
     */
    private fun configCompress() {
        val config = CompressConfig.Builder()
                .setMaxSize(200 * 1000)
                .setMaxPixel(800)
                .enableReserveRaw(false)
                .create()
        weakTakePhoto.get()?.onEnableCompress(config, true)
    }

    fun alert(type: Type?, complete: ((String) -> Unit)?) {
        this.type = type
        this.complete = complete
        setupDialog()
    }

    private fun setupDialog() {
        weakContext.get()?.apply {
            UI {
                linearLayout {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    linearLayout {
                        orientation = LinearLayout.VERTICAL
                        padding = dip(10)
                        textView {

                            // Shown only when a Type exists and its title is non-empty;
                            // alert(other, …) or alert(null, …) hides it.
                            visibility = if (type != null && !type?.title.isNullOrEmpty()) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                            text = type?.title
                            textSize = 14f
                            textColorResource = R.color.text_3
                            paint.isFakeBoldText = true
                            padding = dip(9)
                        }.lparams(wrapContent, wrapContent)

                        imageView {
                            // A null image becomes 0 here, so only a positive resource id shows
                            // the view.
                            visibility = if ((type?.image ?: 0) > 0) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                            type?.image?.let { imageResource = it }
                        }

                        textView {

                            visibility = if (type != null && !type?.descriptor.isNullOrEmpty()) {
                                View.VISIBLE
                            } else {
                                View.GONE
                            }
                            text = type?.descriptor
                            textSize = 12f
                            textColorResource = R.color.text_9
                            padding = dip(9)
                        }.lparams(wrapContent, wrapContent)


                    }.lparams(matchParent, wrapContent)
                    textView {
                        text = "拍照"
                        textSize = 14f
                        textColorResource = R.color.text_3
                        padding = dip(9)
                        backgroundResource = R.color.white
                        gravity = Gravity.CENTER
                        onClick {
                            // Names the file from the current time in milliseconds, so two
                            // captures taken at different milliseconds never share a path.
                            val file = File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
                            // The camera needs the temp directory to exist before it writes the
                            // photo there, so it is created on first use.
                            if (!file.parentFile.exists()) {
                                //mkdirs会自动创建所有的父文件夹
                                file.parentFile.mkdirs();
                            }
                            val imageUri = Uri.fromFile(file)
                            weakTakePhoto.get()?.onPickFromCapture(imageUri)
                        }
                    }.lparams(matchParent, wrapContent) {
                        // Uses the same positive-image test as the header image: 10dp of space
                        // after an image, otherwise none.
                        topMargin = if ((type?.image ?: 0) > 0) {
                            dip(10)
                        } else {
                            dip(0)
                        }
                    }

                    // A one-pixel-high divider; the 1 is raw pixels, not dip.
                    textView {
                        backgroundResource = R.color.line
                    }.lparams(matchParent, 1)

                    textView {
                        text = "从相册中获取"
                        textSize = 14f
                        textColorResource = R.color.text_3
                        padding = dip(9)
                        onClick {
                            // The gallery row enables TakePhoto's own gallery through the options
                            // set in configTakePhtoOption.
                            weakTakePhoto.get()?.onPickFromGallery()
                        }
                    }.lparams(wrapContent, wrapContent) {
                        bottomMargin = dip(10)
                    }
                    textView {
                        text = "取消"
                        textSize = 14f
                        textColorResource = R.color.text_9
                        padding = dip(9)
                        onClick {

                        }
                    }.lparams(wrapContent, wrapContent) {
                        bottomMargin = dip(15)
                    }
                }

            }.view?.let {
                weakContext.get()?.let {
                }
            }

        }

    }


}
