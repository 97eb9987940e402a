/*
 * Builds an intent for the system crop action from a CropImageResult and collects the cropped
 * image's location. createIntent makes a file named with the current time under
 * filesDir/external_cache_path and exposes it through the app's FileProvider. It stores that Uri
 * in outUri, and parseResult returns it, so createIntent must run on the same instance first. The
 * source Uri is sent as data, and the target Uri is sent both as EXTRA_OUTPUT and as clip data,
 * with read and write grant flags.
 */
package com.welroza.idphoto.tool

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.content.FileProvider
import java.io.File

class CropImage : ActivityResultContract<CropImageResult, Uri?>() {
    var outUri: Uri? = null
    override fun createIntent(context: Context, input: CropImageResult): Intent {
        val intent = Intent("com.android.camera.action.CROP")
        // The MIME type is reused both for the intent's type and to pick the output file
        // extension, so image/jpeg gives a name like <millis>.jpg.
        val inputType = context.contentResolver.getType(input.uri)
        //文件名
        val outName =
            "${System.currentTimeMillis()}.${
                MimeTypeMap.getSingleton().getExtensionFromMimeType(inputType)
            }"
        //目标目录
        val outputDir = File(context.filesDir, "external_cache_path")
        val outputFile = File(outputDir, outName)
        // Creates external_cache_path if it is missing, because getUriForFile and the crop app
        // need the directory.
        outputFile.parentFile?.mkdirs()
        //目标uri
        outUri = FileProvider.getUriForFile(
            context,
            "com.welroza.idphoto.fileprovider",
            outputFile
        )
        //给与临时权限
        context.grantUriPermission(
            context.packageName,
            outUri,
            Intent.FLAG_GRANT_READ_URI_PERMISSION
        )

        intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        intent.putExtra("noFaceDetection", true)
        intent.setDataAndType(input.uri, inputType)
        // Putting outUri in clip data lets the grant flags set above apply to the output Uri as
        // well as the data Uri.
        intent.clipData = ClipData.newRawUri(
            "",
            outUri
        )
        intent.putExtra("crop", "true")
        intent.putExtra(MediaStore.EXTRA_OUTPUT, outUri)
        //输出格式
        intent.putExtra("outputFormat", "JPEG")
        intent.putExtra("return-data", true)

        // Both sizes must be nonzero, so the default of 0 in either one leaves both out.
        if (input.outputX != 0 && input.outputY != 0) {
            intent.putExtra("outputX", input.outputX)
            intent.putExtra("outputY", input.outputY)
        }
        if (input.aspectX != 0 && input.aspectY != 0) {
            // On devices whose manufacturer is HUAWEI, equal aspect values are replaced by a fixed
            // unequal pair.
            if (input.aspectY == input.aspectX && Build.MANUFACTURER == "HUAWEI") {
                intent.putExtra("aspectX", 9999)
                intent.putExtra("aspectY", 9998)
            } else {
                intent.putExtra("aspectX", input.aspectX)
                intent.putExtra("aspectY", input.aspectY)
            }
        }


        return intent

    }

    /**
     * The intent is not read. Returns null unless the crop succeeded, else the Uri set by
     * createIntent, or an empty Uri if createIntent never ran on this instance.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
        if (resultCode != Activity.RESULT_OK) return null
        return outUri ?: Uri.parse("")
    }

}
