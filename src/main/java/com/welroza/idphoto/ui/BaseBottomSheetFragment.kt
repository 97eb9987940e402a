/*
 * Base for bottom sheet dialogs that use view binding. onCreateView asks the subclass for a
 * binding, keeps it in root and returns its root view. Reading root before onCreateView throws
 * UninitializedPropertyAccessException.
 */
package com.welroza.idphoto.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewbinding.ViewBinding
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

abstract class BaseBottomSheetFragment<T : ViewBinding> : BottomSheetDialogFragment() {
    /**
     * Replaced on each onCreateView, so it always holds the latest view.
     */
    lateinit var root: T

    @SuppressLint("UseGetLayoutInflater")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = initViewBinding(inflater,container,savedInstanceState)
        return root.root
    }
    abstract fun initViewBinding(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?):T
}
