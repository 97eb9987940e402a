/*
 * Fragment form of the about screen. It inflates FragmentAboutBinding through BaseFragment and
 * sets the version label once the view exists.
 */
package com.welroza.idphoto.ui

import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.welroza.idphoto.databinding.FragmentAboutBinding

class AboutFragment : BaseFragment<FragmentAboutBinding>() {

    override fun initViewBinding(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): FragmentAboutBinding {
        // Passes false so the binding is not attached here, because the fragment's view is added
        // to container by the fragment system.
        return FragmentAboutBinding.inflate(inflater, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // root was set in BaseFragment.onCreateView, which runs before this callback, so reading
        // it here is initialized.
        super.onViewCreated(view, savedInstanceState)
        // Every version shows "V" plus versionName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            root.nameText.text = "V" + requireContext().packageManager.getPackageInfo(requireContext().packageName, 0).versionName
        } else {
            root.nameText.text = "V" + requireContext().applicationContext.packageManager.getPackageInfo(
                requireContext().packageName,
                0
            ).versionName
        }
    }


}
