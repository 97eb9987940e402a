/*
 * Shows the chosen photo with its background removed and a solid color behind it, lets the user
 * adjust three beauty levels, and saves the rendered frame as a JPEG in the gallery. On view
 * creation a worker thread runs the segmentation model on the selected image and hands the result
 * to the view model on the main thread. The surface callbacks then create or resize the render
 * pipeline held in the view model's mediaFilter. The seek bars, the color list and the color
 * picker write values into the view model, and saving goes through mediaFilter.printscreen, either
 * directly or from the reward-video ad's reward callback.
 */
package com.welroza.idphoto.ui

import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.LayoutInflater
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.qq.e.ads.rewardvideo.RewardVideoAD
import com.qq.e.ads.rewardvideo.RewardVideoADListener
import com.qq.e.comm.util.AdError
import com.welroza.idphoto.MyApplication
import com.welroza.idphoto.R
import com.welroza.idphoto.bean.ColorBean
import com.welroza.idphoto.databinding.HolderColorItemBinding
import com.welroza.idphoto.databinding.ImageSizeFragmentBinding
import com.welroza.idphoto.tool.BaseAdapter
import com.welroza.idphoto.tool.BaseMainHolder
import com.welroza.idphoto.tool.MainHolder
import com.welroza.idphoto.tool.NcnnBodyseg
import com.welroza.mediaeditor.editor.Tool
import com.welroza.mediaeditor.editor.bean.VideoEditorBean
import com.google.android.material.color.MaterialColors
import com.skydoves.colorpickerview.ColorPickerDialog
import com.skydoves.colorpickerview.listeners.ColorListener
import java.io.IOException
import kotlin.concurrent.thread

class ImageSizeFragment : BaseFragment<ImageSizeFragmentBinding>(), SurfaceHolder.Callback {
    private val mainViewModel by activityViewModels<MainViewModel>()
    private val viewModel by viewModels<ImageSizeViewModel>()
    private val ncnnBodyseg = NcnnBodyseg()

    override fun initViewBinding(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): ImageSizeFragmentBinding {
        return ImageSizeFragmentBinding.inflate(inflater, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        removeBg()
        // One listener serves all three bars and tells them apart by reference; the fromUser check
        // keeps the progress values written by setBeautyFilter from being sent back into the view
        // model.
        val changeListener = object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                if (fromUser) {
                    if (seekBar == root.whiteningSeekBar) {
                        viewModel.setWhitening(progress)
                    } else if (seekBar == root.rosySeekBar) {
                        viewModel.setRosy(progress)
                    } else if (seekBar == root.BeautySkinSeekBar) {
                        viewModel.setBeautySkin(progress)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {
            }
        }
        root.BeautySkinSeekBar.setOnSeekBarChangeListener(changeListener)
        root.whiteningSeekBar.setOnSeekBarChangeListener(changeListener)
        root.rosySeekBar.setOnSeekBarChangeListener(changeListener)
        root.BeautySkinSeekBar.setOnSeekBarChangeListener(changeListener)
        // A maximum of 200 matches the +100 offset used in setBeautyFilter, so a level of 0 sits
        // at the midpoint of 100; the whitening bar keeps the SeekBar default maximum of 100.
        root.BeautySkinSeekBar.max = 200
        root.rosySeekBar.max = 200

        // The surface callbacks below drive all renderer setup, so nothing is rendered until this
        // surface reports its size.
        root.imageView.holder.addCallback(this)

        // When the current ad instance has already been shown, showVideo runs and saving waits for
        // onReward; otherwise the frame is saved at once.
        root.nexButton.setOnClickListener {
            if (rewardVideoAD?.hasShown() == true) {
                showVideo()
            } else {
                save()
            }
        }
        root.recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false)
        val adapter = ColorAdapter()
        root.recyclerView.adapter = adapter
        // Nine preset colors; an item is highlighted only when its color equals
        // viewModel.selectColor.
        adapter.data = (
            arrayListOf(
                ColorBean(
                    Color.RED
                ),
                ColorBean(
                    Color.BLUE
                ),
                ColorBean(
                    Color.WHITE
                ),
                ColorBean(
                    Color.GREEN
                ),
                ColorBean(
                    Color.YELLOW
                ),
                ColorBean(
                    Color.BLACK
                ),
                ColorBean(
                    Color.CYAN
                ),
                ColorBean(
                    Color.DKGRAY
                ),
                ColorBean(
                    Color.GRAY
                ),
            )
        )
        root.beautySwitch.setOnClickListener {
            setBeautyFilter()
        }
        // Called once here and again in surfaceChanged, because the beauty filter may not exist
        // yet at this point.
        setBeautyFilter()
        root.styleButton.setOnClickListener {
            ColorPickerDialog.Builder(requireContext())
                .attachBrightnessSlideBar(true)
                .attachAlphaSlideBar(false)
                .setPositiveButton(R.string.ok, ColorListener { color, fromUser ->
                    if (fromUser) {
                        // The whole list is redrawn so that the highlight moves off any preset
                        // item that no longer matches the picked color.
                        setBgColor(color)
                        root.styleColorView.setBackgroundColor(color)
                        root.recyclerView.adapter?.notifyDataSetChanged()
                    }
                })
                .show()
        }
        // The ad starts loading as soon as the view is created.
        initVideo()
    }

    private fun setBeautyFilter() {
        // Visibility is set before the null check, so the controls follow the switch even before
        // the filter exists.
        root.beautyLayout.isVisible = root.beautySwitch.isChecked
        val beautyFilter = viewModel.gpuImageBeauty2Filter ?: return
        beautyFilter.setOpen(root.beautySwitch.isChecked)
        // Filter levels map to progress as level*100+100 for skin and tone (for example -0.5 gives
        // 50 and 0.3 gives 130) and level*100 for brightness (0.4 gives 40); toInt truncates
        // toward zero.
        root.BeautySkinSeekBar.progress = (beautyFilter.beautyLevel * 100 + 100).toInt()
        root.whiteningSeekBar.progress = (beautyFilter.brightLevel * 100).toInt()
        root.rosySeekBar.progress = (beautyFilter.toneLevel * 100 + 100).toInt()
    }

    /**
     * The context and the selected image Uri are read on the main thread before the worker starts.
     */
    private fun removeBg() {
        // The context and the photo are taken here, so the worker does not need the fragment
        // still attached when the user has left the screen.
        val context = requireContext()
        val imageUrl = mainViewModel.selectImageUrl
        thread {
            // If the model fails to load, the error is logged and saveBitmap is left unset.
            if (!ncnnBodyseg.loadModel(context.assets, 1, 0)) {
                Log.e("MainActivity", "ncnnbodyseg loadModel failed")
                return@thread
            }
            val bitmap =
                MediaStore.Images.Media.getBitmap(
                    context.contentResolver,
                    imageUrl
                )
            // The return value is not used; the bitmap passed in is the one stored afterwards.
            ncnnBodyseg.getBitmap(
                bitmap
            )
            // Posting through the view moves the assignment onto the main thread, so the view
            // model is written only from there.
            root.imageView.post {
                viewModel.saveBitmap = bitmap
            }
        }
    }

    /**
     * printscreen hands the callback the rendered bitmap; the context is captured beforehand so
     * the callback does not call requireContext.
     */
    fun save() {
        val context = requireContext()
        viewModel.mediaFilter.printscreen { bitmap ->
            val contentValues = ContentValues().apply {
                // The display name is the current time in milliseconds plus ".jpg".
                put(MediaStore.MediaColumns.DISPLAY_NAME, System.currentTimeMillis().toString() + ".jpg")
                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                // RELATIVE_PATH exists only from Android Q (API 29), so older versions use the
                // store's default location.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DCIM)
                }
            }
            val contentResolver = context.contentResolver
            // insert returns null when no entry can be created, and the callback then returns
            // without a toast.
            val uri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
                ?: return@printscreen
            // A failed write (e.g. storage full) removes the new entry and stops without a toast.
            try {
                // use closes the stream even when compress fails; quality 100 is the highest JPEG
                // setting.
                contentResolver.openOutputStream(uri).use { out ->
                    if (!bitmap.compress(
                        Bitmap.CompressFormat.JPEG,
                        100,
                        out
                    )) throw IOException("JPEG not written")
                }
            } catch (e: IOException) {
                e.printStackTrace()
                contentResolver.delete(uri, null, null)
                return@printscreen
            }
            // The toast is posted through the root view so it is shown on the main thread.
            root.root.post {
                Toast.makeText(context,context.getString(R.string.save_success),Toast.LENGTH_SHORT).show()
            }
        }

    }

    fun getBitmap() {
        thread {
        }
    }

    /**
     * selectColor is stored first so that the adapter can highlight the matching item; the
     * renderer gets the color as a one-pixel bitmap instead of a color value.
     */
    fun setBgColor(color: Int) {
        viewModel.selectColor = color
        viewModel.mediaFilter.setBgImage(
            Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).apply {
                setPixel(0, 0, color)
            }
        )
    }

    /**
     * Inner classes, so the holders can reach the fragment's viewModel, setBgColor and
     * requireActivity.
     */
    inner class ColorAdapter : BaseAdapter<ColorBean, ColorAdapter.Holder>() {
        override fun onCreateHolder(parent: ViewGroup, viewType: Int): MainHolder<ColorBean> {
            return Holder(HolderColorItemBinding.inflate(layoutInflater, parent, false))
        }

        inner class Holder(binding: HolderColorItemBinding) :
            BaseMainHolder<ColorBean, HolderColorItemBinding>(binding) {
            override fun build() {
                super.build()
                binding.colorItem.setBackgroundColor(bean.color)
                binding.root.layoutParams?.run {
                    // Each item is a square one tenth of the display width (1080 px gives 108 px),
                    // or 20 px when no display is returned.
                    width = requireActivity().windowManager.defaultDisplay?.width?.div(10) ?: 20
                }
                binding.root.layoutParams?.run {
                    height = requireActivity().windowManager.defaultDisplay?.width?.div(10) ?: 20
                }
                // Assigning the same params again makes the view request a new layout, so the
                // changed size takes effect.
                binding.root.layoutParams = binding.root.layoutParams
                binding.colorItem.setOnClickListener {
                    // The previously selected index must be found before setBgColor changes
                    // selectColor; indexOfFirst matches only the first equal color and gives -1
                    // when none matches.
                    notifyItemChanged(data.indexOfFirst {
                        it.color == viewModel.selectColor
                    })
                    setBgColor(bean.color)
                    notifyItemChanged(layoutPosition)
                }
                binding.bgView.setBackgroundColor(
                    if (viewModel.selectColor == bean.color) {
                        MaterialColors.getColor(binding.bgView, R.attr.colorPrimary)
                    } else {
                        Color.TRANSPARENT
                    }
                )
            }
        }
    }

    override fun surfaceCreated(holder: SurfaceHolder) {

    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        // Preview sizes are rounded up to even numbers, for example 1081 becomes 1082.
        preWidth = if (width % 2 == 0) {
            width
        } else {
            width + 1
        }
        preHeight = if (height % 2 == 0) {
            height
        } else {
            height + 1
        }
        // On a later surface (after returning to the screen or a resize), the old preview surface
        // is detached, the new one is attached unless a save is running, and the render size is
        // updated; on the first surface the pipeline is created at 30 fps with totalFps 300.
        if (viewModel.mediaFilter.isInit) {
            viewModel.mediaFilter.removePreSurface()
            if (!viewModel.mediaFilter.isSaveIng) {
                viewModel.mediaFilter.addPreSurface(holder.surface)
            }
            val renderSize = getRenderSize(width, height)
            viewModel.mediaFilter.setRenderSize(renderSize.width,renderSize.height)
        } else {
            val renderSize = getRenderSize(width, height)
            viewModel.mediaFilter.init(
                holder.surface,
                MyApplication.context,
                VideoEditorBean().apply {
                    this.width = renderSize.width
                    this.height = renderSize.height
                    fps = 30
                    totalFps = fps * 10
                }, false)
        }
        // While a save is running, the preview is not restarted; otherwise rendering resumes, the
        // view model is initialized, and the beauty controls are synced with the filter.
        if (!viewModel.mediaFilter.isSaveIng) {
            viewModel.mediaFilter.setPreviewSize(preWidth,preHeight)
            viewModel.mediaFilter.startRender()
            viewModel.init()
            setBeautyFilter()
        }
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Only pauses rendering; mediaFilter stays initialized, so the next surfaceChanged
        // reattaches a surface instead of initializing again.
        viewModel.mediaFilter.pauseRender()
    }

    var rewardVideoAD : RewardVideoAD?=null
    private fun initVideo() {
        // 1. 初始化广告实例
        rewardVideoAD = RewardVideoAD(
            requireContext(), "YOUR_REWARD_VIDEO_POS_ID",
            callBack
        )
        rewardVideoAD!!.loadAD()
    }

    /**
     * A new instance is created when none exists or the current one was already shown, then showAD
     * is called on it.
     */
    private fun showVideo() {
        if (rewardVideoAD == null) {
            initVideo()
        }
        if (rewardVideoAD!!.hasShown()) {
            initVideo()
        }
        rewardVideoAD?.showAD()
    }
    // 视频广告加载成功、下载成功的状态
    var adLoaded = false
    var videoCached = false
    val callBack: RewardVideoADListener = object : RewardVideoADListener {
        override fun onADLoad() {
            adLoaded = true
        }

        override fun onVideoCached() {
            videoCached = true
        }

        override fun onADShow() {}
        override fun onADExpose() {}
        // Earning the reward triggers the same save as the direct path.
        override fun onReward(map: Map<String, Any>?) {
            //广告奖励的回调方法
            save()
        }

        override fun onADClick() {}
        override fun onVideoComplete() {}
        override fun onADClose() {}
        override fun onError(adError: AdError) {}
    }
    /**
     * Even-sized preview dimensions, written in surfaceChanged before setPreviewSize.
     */
    var preWidth:Int = 0
    var preHeight:Int = 0

    /**
     * The returned size comes only from the selected photo's pixel size, with odd values rounded
     * down to even: 413x579 becomes 412x578.
     */
    fun getRenderSize(surfaceWidth: Int, surfaceHeight: Int): Size {
        val photoSize = mainViewModel.selectPhoneInfo.widthPx to mainViewModel.selectPhoneInfo.heightPx
        Tool.getFit(photoSize.first,photoSize.second,surfaceWidth,surfaceHeight)
        var newW = Math.ceil(photoSize.first.toDouble()).toInt()
        var newH = Math.ceil(photoSize.second.toDouble()).toInt()
        if (newW % 2 != 0) {
            newW -= 1
        }
        if (newH % 2 != 0) {
            newH -= 1
        }
        return Size(newW,newH)
    }
}
