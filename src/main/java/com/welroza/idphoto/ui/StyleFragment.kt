/*
 * Shows a Compose bottom sheet where the user picks mm or px as the unit and types a width and
 * height for a custom photo size. Each keystroke updates the text state and, if the text parses, a
 * scratch PhoneInfo held by the fragment. The OK button copies the numbers for the current unit
 * into the first entry of the view model's phoneInfoList and then makes that entry the selected
 * one. The unit is read from and written to the activity-scoped MainViewModel, so the hosting
 * activity sees the same value. Switching to px first shows a hint dialog unless the PHOTO_PX_HINT
 * key is already present.
 */
package com.welroza.idphoto.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.Button
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.RadioButton
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.welroza.idphoto.R
import com.welroza.idphoto.bean.PhoneInfo
import com.welroza.idphoto.tool.KeyMapUtils
import com.welroza.idphoto.ui.dialog.PxHintDialog

/**
 * 尺寸选择管理类
 */
class StyleFragment : BottomSheetDialogFragment() {
    /**
     * Scoped to the hosting activity, so the unit and the selection written here outlive the
     * dismissed sheet.
     */
    private val mainViewModel: MainViewModel by activityViewModels()
    /**
     * Holds the last value of each field that parsed, so OK can fall back to it when the current
     * text does not parse.
     */
    private val phoneInfo = PhoneInfo()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The sheet has no XML layout; the whole view tree is the MainView composable.
        return ComposeView(requireContext()).apply {
            this.setContent {
                MainView()
            }
        }
    }

    // Unit values: MainViewModel.UNIT_MM, UNIT_IN, UNIT_PX
    @Composable
    fun MainView() {
        // Text state stays unchanged when the unit switches, so digits typed under mm stay shown
        // under px; OK takes them as px.
        var heightText by remember { mutableStateOf("") }
        // Plain remember keeps the text across recompositions but not across recreation of the
        // fragment, so both fields start empty again after that.
        var widthText by remember { mutableStateOf("") }
        var text3 by remember { mutableStateOf("") }
        var text4 by remember { mutableStateOf("") }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 20.dp, bottom = 40.dp),

            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(getString(R.string.unit))

                // The radio button and the mm label beside it do the same thing, so either one can
                // be tapped.
                RadioButton(
                    selected = mainViewModel.unit == MainViewModel.UNIT_MM,
                    onClick = {
                        mainViewModel.unit = MainViewModel.UNIT_MM
                    },
                )
                ClickableText(AnnotatedString(getString(R.string.mm)),
                    onClick = {
                        mainViewModel.unit = MainViewModel.UNIT_MM
                    })

                // Switches to px directly once the hint key exists. Otherwise PxHintDialog is
                // shown, and the unit changes only when that dialog runs the callback.
                RadioButton(selected = mainViewModel.unit == MainViewModel.UNIT_PX, onClick = {
                    if (KeyMapUtils.has(KeyMapUtils.PHOTO_PX_HINT)) mainViewModel.unit = MainViewModel.UNIT_PX
                    else PxHintDialog().show(childFragmentManager) { mainViewModel.unit = MainViewModel.UNIT_PX }
                })
                ClickableText(AnnotatedString(getString(R.string.px)), onClick = {
                    if (KeyMapUtils.has(KeyMapUtils.PHOTO_PX_HINT)) mainViewModel.unit = MainViewModel.UNIT_PX
                    else PxHintDialog().show(childFragmentManager) { mainViewModel.unit = MainViewModel.UNIT_PX }
                })
            }


            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {

                // Input is accepted only while the unit is mm or px; under any other unit the field
                // does not change.
                OutlinedTextField(
                    value = widthText, onValueChange = {
                        if (mainViewModel.unit == MainViewModel.UNIT_MM) {
                            // The text is stored before parsing, so text that does not parse, such
                            // as "12a", still shows in the field while widthMM keeps its previous
                            // value.
                            widthText = it
                            // toFloat throws on text such as "" or "-". The empty catch ignores
                            // the failure, so the stored number stays as it was.
                            try {
                                phoneInfo.widthMM = it.toFloat()
                            } catch (e: Exception) {
                            }
                        } else if (mainViewModel.unit == MainViewModel.UNIT_PX) {
                            widthText = it
                            try {
                                phoneInfo.widthPx = it.toInt()
                            } catch (e: Exception) {
                            }
                        }
                    },
                    modifier = Modifier
                        .width(120.dp),
                    label = { Text(getString(R.string.phoneWidth)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                Text("  *")
                // Unlike the width field, this handler stores the text before checking the unit,
                // so the height text changes under any unit; it is parsed only under mm or px.
                OutlinedTextField(
                    value = heightText, onValueChange = {
                        heightText = it
                        if (mainViewModel.unit == MainViewModel.UNIT_MM) {
                            try {
                                phoneInfo.heightMM = it.toFloat()
                            } catch (e: Exception) {
                            }
                        } else if (mainViewModel.unit == MainViewModel.UNIT_PX) {
                            heightText = it
                            try {
                                phoneInfo.heightPx = it.toInt()
                            } catch (e: Exception) {
                            }
                        }
                    },
                    modifier = Modifier
                        .width(120.dp)
                        .padding(8.dp),
                    label = { Text(getString(R.string.phoneHeight)) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )

                // Handles UNIT_IN as inch even though this sheet offers only mm and px.
                Text(
                    when (mainViewModel.unit) {
                        // The backticks are needed because in is a Kotlin keyword.
                        MainViewModel.UNIT_IN -> getString(R.string.`in`)
                        MainViewModel.UNIT_PX -> getString(R.string.px)
                        else -> getString(R.string.mm)
                    }
                )
            }
            // Index 0 is treated as the custom entry, so the list must hold at least one entry, or
            // get throws an IndexOutOfBoundsException.
            Button(
                onClick = {
                    val customPhoneInfo = mainViewModel.phoneInfoList[0]
                    if (mainViewModel.unit == MainViewModel.UNIT_MM) {
                        // Only the pair for the current unit is copied, so the other unit's width
                        // and height on that entry are left as they were. The shown numbers are
                        // taken in the current unit, even if typed under the other one; a field
                        // that does not parse keeps the last stored number.
                        customPhoneInfo.widthMM = widthText.toFloatOrNull() ?: phoneInfo.widthMM
                        customPhoneInfo.heightMM = heightText.toFloatOrNull() ?: phoneInfo.heightMM
                    } else if (mainViewModel.unit == MainViewModel.UNIT_PX) {
                        // toIntOrNull rejects decimals. For example, if the user types "300" and
                        // then "300.", the field shows "300.", the keystroke's toInt fails, and
                        // widthPx stays 300, which OK then stores.
                        customPhoneInfo.widthPx = widthText.toIntOrNull() ?: phoneInfo.widthPx
                        customPhoneInfo.heightPx = heightText.toIntOrNull() ?: phoneInfo.heightPx
                    }

                    dismiss()
                    mainViewModel.selectPhoneInfo = customPhoneInfo
                }) {
                Text(getString(R.string.ok))
            }
        }
    }

    /**
     * Only calls the superclass; all the content is built in onCreateView.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
