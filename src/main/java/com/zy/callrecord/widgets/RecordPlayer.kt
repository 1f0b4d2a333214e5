/*
 * Plays one recording with MediaPlayer and shows its progress in a popup. The popup is built
 * lazily, and that step also binds tvStart, tvEnd and progressBar, so start touches pop before
 * anything else. start prepares the player synchronously, and the prepared callback starts
 * playback, sizes the bar in seconds and shows the popup. It also launches a background loop that
 * pushes position updates to the UI thread every half second while isPlaying is true. Dismissing
 * the popup calls stop, which ends the loop and stops the player, and release frees the player.
 */
package com.zy.callrecord.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaPlayer
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.qmuiteam.qmui.widget.QMUIProgressBar
import com.qmuiteam.qmui.widget.popup.QMUIPopup
import com.zy.callrecord.R
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.find
import org.jetbrains.anko.runOnUiThread
import java.io.IOException

/**
 * 录音播放控制器
 */
@SuppressLint("ViewConstructor")
class RecordPlayer(val context: Context) {

  private val mPlayer by lazy { MediaPlayer() }

  var path: String? = null

  private var isPlaying: Boolean = false;

  var isPause: Boolean = false

  private fun setPlaying(b: Boolean) {
    isPlaying = b
  }

  fun isPlaying(): Boolean {
    return isPlaying
  }

  private val pop by lazy {
    val pop = PopWindow(context, QMUIPopup.DIRECTION_NONE)
    val inflater = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
        as LayoutInflater
    val rootView = inflater.inflate(R.layout.dialog_play_progress, null, false)
    tvStart = rootView.find(R.id.tv_start)
    tvEnd = rootView.find(R.id.tv_end)
    progressBar = rootView.find(R.id.progress_bar)
    rootView.find<ImageView>(R.id.iv_close).setOnClickListener { pop.dismiss() }
    rootView.find<ImageView>(R.id.iv_play_status).setOnClickListener {
      it as ImageView
      // Toggles between pause and resume, and the icon changes to show the action the next tap
      // will perform.
      isPause = !isPause
      when (isPause) {
        true -> {
          it.setImageResource(R.drawable.icon_play)
          mPlayer.pause()
        }
        else -> {
          it.setImageResource(R.drawable.icon_pause)
          mPlayer.start()
        }
      }
    }
    pop.setContentView(rootView)
    pop.setOnDismissListener {
      stop()
    }
    pop
  }

  @Throws(IOException::class)
  fun start(view: View) {
    pop
    mPlayer.reset()
    mPlayer.setDataSource(path)
    mPlayer.prepare();//进行缓冲
    mPlayer.setOnPreparedListener { pl ->
      pl.start();
      //获取录音时长
      progressBar.maxValue = pl.duration / 1000
      // A recording shorter than one second gives maxValue 0, so playback has started but no popup
      // or progress loop is shown.
      if (progressBar.maxValue == 0) return@setOnPreparedListener
      progressBar.progress = 0
      tvStart.text = intToTime(0)
      tvEnd.text = intToTime(pl.duration / 1000)
      pop.show(view)
      //更新进度
      doAsync {
        setPlaying(true)
        while (isPlaying) {
          val s = mPlayer.currentPosition / 1000
          // This is the remaining time in seconds, so a max of 125 and a position of 40 gives 85,
          // shown as 01:25.
          val e = progressBar.maxValue - s
          context.runOnUiThread {
            progressBar.progress = s
            tvStart.text = intToTime(s)
            tvEnd.text = intToTime(e)
          }
          Thread.sleep(500)
        }
      }
    }
    //播放完成重置
    mPlayer.setOnCompletionListener {
      // Completion only clears isPlaying, which ends the update loop while the popup stays open.
      setPlaying(false)
    }

  }

  fun stop() {
    if (pop.isShowing)
      pop.dismiss()
    setPlaying(false);
    mPlayer.stop();
  }

  fun release() {
    mPlayer.release()
  }

  private lateinit var tvStart: TextView
  private lateinit var tvEnd: TextView
  private lateinit var progressBar: QMUIProgressBar


  @SuppressLint("SimpleDateFormat")
  internal fun intToTime(time: Int): String {

    // For example, 3725 gives hour 1, minute 2 and second 5, formatted as 01:02:05, and under an
    // hour only mm:ss is shown.
    val second = time % 60
    val minute = time % 3600 / 60
    val hour = time / 3600
    return if (hour == 0) {
      "%02d:%02d".format(minute, second)
    } else {
      "%02d:%02d:%02d".format(hour, minute, second)
    }

  }


  /**
   * 弹窗样式
   */
  @SuppressLint("ViewConstructor")
  class PopWindow : QMUIPopup {

    constructor(context: Context?) : super(context)


    constructor(context: Context?, preferredDirection: Int) : super(context, preferredDirection)

    override fun onShowConfig() {
      super.onShowConfig()
      // With outside touches and focus disabled, the popup stays up until iv_close or stop
      // dismisses it.
      mWindow.isOutsideTouchable = false;
      mWindow.isFocusable = false;
    }
  }

}
