/*
 * Base for fragments that use view binding. onCreateView gets the binding from initViewBinding,
 * stores it in root and returns its root view. Reading root before that call throws
 * UninitializedPropertyAccessException.
 */
package com.welroza.idphoto.ui

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewbinding.ViewBinding

abstract class BaseFragment<T : ViewBinding> : Fragment() {
    lateinit var root: T

    @SuppressLint("UseGetLayoutInflater")
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        root = initViewBinding(inflater, container, savedInstanceState)
        return root.root
    }

    abstract fun initViewBinding(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): T
}
