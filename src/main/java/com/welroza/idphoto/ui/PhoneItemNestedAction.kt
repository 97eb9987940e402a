package com.welroza.idphoto.ui

import com.welroza.idphoto.bean.PhoneInfo

/**
 * Behaves the same as PhoneItemAction: for index 0, info is ignored and the selection is kept.
 */
class PhoneItemNestedAction(
    val index: Int,
    val fragment: MainFragment,
    val info: PhoneInfo
) : () -> Unit {
    override fun invoke() {
        // The first entry opens the style picker instead of selecting a phone
        if (index == 0) {
            StyleFragment().show(fragment.childFragmentManager, "StyleFragment")
        } else {
            fragment.viewModel.selectPhoneInfo = info
        }
    }
}
