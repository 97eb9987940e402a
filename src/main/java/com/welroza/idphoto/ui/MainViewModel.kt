/*
 * Holds the state of a photo-size and print-resolution picker: a fixed list of PhoneInfo sizes in
 * millimetres, a list of dpi labels, and the current size, unit, dpi and show-more flag. The
 * selection, unit, dpi and showMore are plain properties backed by Compose mutableStateOf, so
 * composables that read them recompose when they are written. setDpi writes printDpi and the dpi
 * of every size entry, so the two stay in step only when dpi changes go through it. Entry names
 * are read from MyApplication.context while the ViewModel is constructed, so that context must
 * already be set.
 */
package com.welroza.idphoto.ui

import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.welroza.idphoto.MyApplication
import com.welroza.idphoto.R
import com.welroza.idphoto.bean.PhoneInfo

class MainViewModel : ViewModel() {

    /**
     * Sizes are width then height in millimetres; entries 0 and 1 share 25 x 35, and entry 1 is
     * the initial selection.
     */
    val phoneInfoList = arrayListOf<PhoneInfo>().apply {
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.style)
            widthMM = 25f
            heightMM = 35f
        })
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.oneIn)
            widthMM = 25f
            heightMM = 35f
        })
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.twoIn)
            widthMM = 33f
            heightMM = 53f
        })
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.threeIn)
            widthMM = 33f
            heightMM = 48f
        })
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.wedding)
            widthMM = 53f
            heightMM = 35f
        })
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.fiveIn)
            widthMM = 89f
            heightMM = 127f
        })
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.sixIn)
            widthMM = 102f
            heightMM = 152f
        })
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.sevenIn)
            widthMM = 127f
            heightMM = 178f
        })
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.eightIn)
            widthMM = 152f
            heightMM = 203f
        })
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.tenIn)
            widthMM = 203f
            heightMM = 254f
        })
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.twelveIn)
            widthMM = 203f
            heightMM = 305f
        })
        add(PhoneInfo().apply {
            name = MyApplication.context.getString(R.string.fifteenIn)
            widthMM = 254f
            heightMM = 381f
        })
    }

    /**
     * Each map has a single "name" key holding a label such as "300dpi"; the first label matches
     * printDpi's starting value of 300.
     */
    val phoneDpiData: ArrayList<Map<String, String>> = arrayListOf(
        mapOf("name" to "300dpi"),
        mapOf("name" to "72dpi"),
        mapOf("name" to "600dpi"),
        mapOf("name" to "800dpi"),
        mapOf("name" to "1200dpi"),
        mapOf("name" to "1600dpi")
    )


    companion object {
        // Codes stored in the unit property, which starts at UNIT_MM.
        const val UNIT_MM = 1
        const val UNIT_IN = 2
        const val UNIT_PX = 3
    }


    var selectImageUrl: Uri? = null

    private var _selectPhoneInfo = MutableLiveData<PhoneInfo>().apply {
        postValue(PhoneInfo())
    }
    /**
     * The initial selection is the very object at phoneInfoList[1], not a copy, so setDpi's loop
     * also changes its dpi.
     */
    private val selectPhoneInfoState = mutableStateOf(phoneInfoList[1])
    var selectPhoneInfo : PhoneInfo
        set(selectPhoneInfo) { selectPhoneInfoState.value = selectPhoneInfo }
        get() = selectPhoneInfoState.value

    private val unitState = mutableStateOf(UNIT_MM)
    var unit : Int
        set(unit) { unitState.value = unit }
        get() = unitState.value

    /**
     * Starts at 300 to match the first dpi label; setting it directly skips the size entries,
     * which setDpi updates.
     */
    private val printDpiState = mutableStateOf(300)
    var printDpi: Int
        set(printDpi) { printDpiState.value = printDpi }
        get() = printDpiState.value

    /**
     * A plain field rather than Compose state, so assigning it does not by itself trigger
     * recomposition.
     */
    var selectBitmap : Bitmap? = null

    private val showMoreState = mutableStateOf(false)
    var showMore : Boolean
        set(showMore) { showMoreState.value = showMore }
        get() = showMoreState.value

    // Stores the chosen dpi and applies it to every photo size
    fun setDpi(value: Int) {
        printDpi = value
        // Entries are changed in place, so a selected entry taken from this list sees the new dpi
        // as well.
        phoneInfoList.forEach {
            it.dpi = value
        }
    }
}
