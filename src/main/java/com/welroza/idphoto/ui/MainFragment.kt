/*
 * Shows a Compose screen where the user picks a print size and then a photo, either opened as a
 * document or taken with the camera after camera permission is granted. Either photo goes to the
 * crop contract, sized from the selected entry's widthPx and heightPx. A successful crop is stored
 * in the view model and opens the next screen. The selected size and image URI live in the
 * activity-scoped view model. The camera path runs permission, then capture, then crop, and the
 * album path runs document picker, then crop.
 */
package com.welroza.idphoto.ui

import android.Manifest
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.Button
import androidx.compose.material.DropdownMenu
import androidx.compose.material.MaterialTheme
import androidx.compose.material.OutlinedButton
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.Scaffold
import androidx.compose.material.Text
import androidx.compose.material.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.navigation.fragment.findNavController
import com.welroza.idphoto.R
import com.welroza.idphoto.tool.CropImage
import com.welroza.idphoto.tool.CropImageResult
import com.welroza.idphoto.tool.Utils

class MainFragment : Fragment() {

    companion object {
        fun newInstance(): MainFragment = MainFragment()
    }

    /**
     * Scoped to the host activity, so the selected size and image URI written here can still be
     * read by other fragments of the same activity after navigation.
     */
    internal val viewModel: MainViewModel by activityViewModels()

    /**
     * TakePicture writes into the URI given at launch and reports only a boolean, so the target
     * URI is kept in viewModel.selectImageUrl by reqPer before launch and read back here.
     */
    private val take =
        registerForActivityResult(ActivityResultContracts.TakePicture()) { success ->
            if (success) {
                // The size is read when the result arrives, so the entry selected at that moment
                // sets the crop target.
                val info = viewModel.selectPhoneInfo
                val imageUrl = viewModel.selectImageUrl
                if (imageUrl != null) {
                    val img = CropImageResult(
                        imageUrl,
                        info.widthPx,
                        info.heightPx,
                        info.widthPx,
                        info.heightPx
                    )
                    crop.launch(img)
                }
            }
        }

    /**
     * If permission is denied, nothing happens. If it is granted, a cache file URI with a
     * time-based jpg name is made for the camera to write into.
     */
    internal val reqPer =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { success ->
            if (success) {
                val imageUrl = Utils.newCacheFileUri(requireContext(), Utils.getTimeFile("jpg"))
                // Stored before launching because the take callback has no other way to learn
                // which URI was written.
                viewModel.selectImageUrl = imageUrl
                take.launch(imageUrl)
            }
        }

    /**
     * OpenDocument gives null when the user cancels, and then no crop starts.
     */
    internal val selectImage =
        registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            if (uri != null) {
                val info = viewModel.selectPhoneInfo
                val img = CropImageResult(
                    uri,
                    info.widthPx,
                    info.heightPx,
                    info.widthPx,
                    info.heightPx
                )
                crop.launch(img)
            }
        }

    /**
     * Declared after take and selectImage, but those use crop only inside callbacks that run
     * later, so all four launchers are registered during construction as the Activity Result API
     * requires.
     */
    private val crop = registerForActivityResult(CropImage()) { uri ->
        if (uri != null) {
            viewModel.selectImageUrl = uri
            try {
                // Opening a stream checks that the cropped URI can be read. If openInputStream
                // throws, the catch skips navigation and the user stays here.
                val stream = requireContext().contentResolver.openInputStream(uri)
                findNavController().navigate(R.id.action_mainFragment_to_imageSizeFragment)
                stream?.close()
            } catch (ex: Exception) {
                // unreadable image: stay on this screen
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // The whole UI is a ComposeView hosting MainView, with no XML layout.
        return ComposeView(requireContext()).apply {
            setContent {
                MainView()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }


    /**
     * Draws a full-width text field labelled with the source_url string inside a padded Scaffold.
     */
    @Composable
    fun MoreView() {
        Scaffold(modifier = Modifier
            .padding(8.dp)
            .fillMaxWidth()) {
            var value = ""
            Column(modifier = Modifier.fillMaxWidth()) {
                OutlinedTextField(
                    value = value, onValueChange = { newText ->
                        value = newText
                    }, label = {
                        Text(getString(R.string.source_url))
                    }, modifier = Modifier.fillMaxWidth()
                )
            }
        }
    }

    @Composable
    fun MainView() {
        Scaffold(modifier = Modifier.padding(8.dp)) {
            Column {
                Image(
                    painter = painterResource(id = R.drawable.ad),
                    contentDescription = ""
                )

                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Remembered across recompositions, so the menu's open flag survives redraws.
                    // It is shared by the button action, the dismiss action and the menu content.
                    val menuState = remember { mutableStateOf(false) }

                    Text(text = "冲印分辨率：")
                    Row(verticalAlignment = Alignment.Top) {
                        TextButton(
                            onClick = OpenDropdownAction(menuState),
                            content = { DpiLabel(this@MainFragment).invoke(this) }
                        )
                        DropdownMenu(
                            expanded = menuState.value,
                            onDismissRequest = CloseDropdownAction(menuState),
                            content = { DpiMenuContent(this@MainFragment, menuState).invoke(this) },
                        )
                    }
                }
                Text(
                    text = getString(R.string.imageSize),
                    modifier = Modifier.padding(top = 8.dp, bottom = 8.dp)
                )
                // weight(1f) gives the list all height left in the Column, which keeps the
                // photo-source buttons below it in view however long the size list is.
                LazyColumn(modifier = Modifier.weight(1f), content = {
                    itemsIndexed(viewModel.phoneInfoList) { index, it ->
                        Text(
                            text = String.format("%s %s", it.name, it.toSpecs()),
                            style = MaterialTheme.typography.body2,
                            modifier = Modifier
                                .fillMaxWidth()
                                .wrapContentHeight()
                                .padding(horizontal = 16.dp, vertical = 8.dp)
                                .clickable(onClick = PhoneItemAction(index, this@MainFragment, it))
                                .background(
                                    // The highlighted row is the selected size.
                                    if (it == viewModel.selectPhoneInfo)
                                        MaterialTheme.colors.primary else
                                        MaterialTheme.colors.surface
                                )
                        )
                    }
                }
                )
                Text(
                    text = "照片来源：",
                    modifier = Modifier.padding(top = 8.dp, bottom = 8.dp)
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceAround,
                    verticalAlignment = Alignment.Top
                ) {
                    OutlinedButton(
                        onClick = { selectImage.launch(arrayOf("image/*")) },
                        content = {
                            Text(text = getString(R.string.albums))
                        }
                    )
                    Button(
                        onClick = {
                            reqPer.launch(Manifest.permission.CAMERA)
                        }, content = {
                            Text(text = getString(R.string.shoot))
                        }, modifier = Modifier.width(200.dp)
                    )
                }
            }
        }
    }
}
