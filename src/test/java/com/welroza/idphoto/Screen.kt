package com.welroza.idphoto

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.PixelCopy
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/**
 * Reads and taps what the app shows, as a person would: every window on screen (activities,
 * dialogs, popups), their views and their Compose nodes.
 */
object Screen {
    fun windows(): List<View> = WindowManagerGlobal.getInstance().let { wm ->
        wm.viewRootNames.map { wm.getRootView(it) }.filter { it.isShown }
    }

    fun texts(root: View): List<String> = mutableListOf<String>().apply {
        views(root).forEach { view ->
            if (view is TextView && view.text.isNotEmpty()) add(view.text.toString())
            if (view is ViewRootForTest) nodes(view).forEach { node ->
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { add(it.text) }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { add(it.text) }
            }
        }
    }

    fun allTexts(): List<String> = windows().flatMap { texts(it) }

    /**
     * Taps the topmost shown view or Compose node whose text is [text]; false if none shows it. One
     * with no click action (e.g. a ClickableText) gets a finger tap at its centre.
     */
    fun click(text: String): Boolean {
        for (root in windows().reversed()) {
            for (view in views(root)) {
                if (view is TextView && view.text.toString() == text && view.isShown) {
                    if (view.hasOnClickListeners()) return view.performClick()
                    val at = IntArray(2).also { view.getLocationInWindow(it) }
                    return touch(root, at[0] + view.width / 2f, at[1] + view.height / 2f)
                }
                if (view is ViewRootForTest) {
                    val shown = nodes(view).filter { node -> node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == text } == true }
                    val node = shown.lastOrNull { SemanticsActions.OnClick in it.config } ?: shown.lastOrNull() ?: continue
                    val click = node.config.getOrNull(SemanticsActions.OnClick)
                        ?: return touch(root, node.boundsInWindow.center.x, node.boundsInWindow.center.y)
                    return click.action?.invoke() ?: false
                }
            }
        }
        return false
    }

    /** A finger's tap (down, then up) at [x], [y] of [root]'s window, as its PNG shows it. */
    fun touch(root: View, x: Float, y: Float): Boolean {
        val down = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
            root.dispatchTouchEvent(event)
            event.recycle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
        return true
    }

    /** The shown Compose nodes, topmost window first. */
    fun nodes(): List<SemanticsNode> =
        windows().reversed().flatMap { views(it) }.filterIsInstance<ViewRootForTest>().flatMap { nodes(it) }

    /** Types [text] into the topmost shown Compose text field labelled [label]; false if none shows it. */
    fun setText(label: String, text: String): Boolean = nodes().firstOrNull { node ->
        node.config.getOrNull(SemanticsProperties.Text)?.any { it.text == label } == true &&
            node.config.getOrNull(SemanticsActions.SetText) != null
    }?.let { it.config[SemanticsActions.SetText].action?.invoke(AnnotatedString(text)) } ?: false

    /**
     * Saves [root] as its window's hardware renderer draws it: a software Canvas draws each Compose
     * layer (e.g. every lazy list row) at its parent's origin, without the layer's offset.
     */
    fun png(root: View, file: File) {
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        if (root.width > 0 && root.height > 0) PixelCopy.request(root.viewRootImpl.mSurface, bitmap, {}, Handler(Looper.getMainLooper()))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun views(view: View): List<View> =
        if (!view.isShown) emptyList()
        else listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    private fun nodes(root: ViewRootForTest): List<SemanticsNode> {
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { all(it) }
        return all(root.semanticsOwner.rootSemanticsNode)
    }
}
