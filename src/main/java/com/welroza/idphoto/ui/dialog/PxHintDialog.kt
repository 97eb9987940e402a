/*
 * Shows a one-time hint as a dialog fragment whose content is a Compose card holding the hint
 * text, a "don't show again" checkbox and an OK button. Callers use the two-argument show, which
 * stores the OK callback and then shows the fragment under the tag "pxHint". Tapping OK may save
 * the PHOTO_PX_HINT flag through KeyMapUtils, then dismisses the dialog and runs the callback.
 */
package com.welroza.idphoto.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Card
import androidx.compose.material.Checkbox
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.unit.dp
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.welroza.idphoto.R
import com.welroza.idphoto.tool.KeyMapUtils

class PxHintDialog :DialogFragment() {

    /**
     * Set only by show(fragmentManager, okClick); if the fragment is shown any other way it stays
     * null and OK just dismisses.
     */
    private var okClick:(()->Unit)? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val context = requireContext()
        // A ComposeView lets this View-based onCreateView return Compose content.
        val view = ComposeView(context)
        view.setContent {
            MainView()
        }
        return view
    }

    @Composable
    fun MainView(){
        // The tick lives only in this composition, so it starts false every time the view is
        // created.
        var isChecked by remember {
            mutableStateOf(false)
        }

        Card {
            Column(modifier = Modifier.padding(8.dp),verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,) {
                Text(text = getString(R.string.px_hint),style = MaterialTheme.typography.subtitle1)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = isChecked, onCheckedChange = {isChecked = it})
                    Text(text = getString(R.string.not_hint))
                }
                Row (verticalAlignment = Alignment.CenterVertically){
                    // Order on OK: save the flag if ticked, request dismissal, then run the
                    // caller's callback.
                    TextButton(onClick = {
                        if (isChecked){
                            // Only a ticked box writes the flag; an unticked one leaves any
                            // earlier PHOTO_PX_HINT value as it was.
                            KeyMapUtils.put(KeyMapUtils.PHOTO_PX_HINT,true)
                        }
                        dismiss()
                        okClick?.invoke()
                    }) {
                        Text(getString(R.string.ok))
                    }
                }
            }
        }
    }

    /**
     * Stores the callback before showing, so the OK handler can reach it once the dialog is on
     * screen.
     */
    fun show(fragmentManager: FragmentManager,okClick:()->Unit){
        this.okClick = okClick
        show(fragmentManager,"pxHint")
    }



}
