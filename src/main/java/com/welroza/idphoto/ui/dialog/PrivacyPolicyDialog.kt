/*
 * Agreeing records the PRIVACY flag, starts the ad SDK with the application context, dismisses the
 * dialog and then runs the callback given to setOnOkClick. The two link buttons open pages in
 * WebActivity without closing the dialog.
 */
package com.welroza.idphoto.ui.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.qq.e.comm.managers.GDTAdSdk
import com.welroza.idphoto.MyApplication
import com.welroza.idphoto.databinding.DialogPrivacyPolicyBinding
import com.welroza.idphoto.tool.KeyMapUtils
import com.welroza.idphoto.ui.WebActivity

/**
 * Asks for consent to the privacy policy and the user agreement on the first start. Agreeing
 * stores the consent and goes on; refusing leaves the app.
 */
class PrivacyPolicyDialog : DialogFragment() {
    /**
     * Null until setOnOkClick is called; when it is unset, agreeing only stores the flag and
     * dismisses.
     */
    private var okClick: (() -> Unit)? = null

    fun setOnOkClick(okClick: () -> Unit) {
        this.okClick = okClick
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Not cancelable, so back presses and outside taps leave it open and only the buttons
        // close it.
        isCancelable = false
        val binding = DialogPrivacyPolicyBinding.inflate(inflater, container, false)
        binding.okButton.setOnClickListener {
            KeyMapUtils.put(KeyMapUtils.PRIVACY, true)
            GDTAdSdk.init(MyApplication.context, "YOUR_GDT_APP_ID")
            dismiss()
            okClick?.invoke()
        }
        binding.cancelButton.setOnClickListener {
            // finishAffinity finishes this activity and the ones below it in the task that share
            // its affinity.
            requireActivity().finishAffinity()
        }
        binding.viewPrivacyPolicyButton.setOnClickListener {
            WebActivity.start(requireContext(), "https://app.example/yszc.html")
        }
        binding.userAgreementButton.setOnClickListener {
            WebActivity.start(requireContext(), "https://app.example/yhxy.html")
        }
        return binding.root
    }
}
