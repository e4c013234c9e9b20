/*
 * Reads and drives an activity's Compose semantics tree the way a test user would. Tests can list
 * all shown texts, click a node by its label, type into the first editable node and poll for text
 * produced off the main thread. Nodes are fetched fresh on each call because recomposition
 * replaces them. Every action ends by running the main looper so the state change recomposes
 * before the next read.
 */
package com.rallatra

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import org.robolectric.Shadows.shadowOf

/** Reads and drives the Compose screen of a started activity, as a user would */
class Screen(activity: Activity) {
    /**
     * The content view's first child is the Compose host, and its first child is the root
     * implementing `ViewRootForTest`. Any other layout fails here with a cast or null error.
     */
    private val root = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup)
        .getChildAt(0) as ViewRootForTest

    /**
     * `true` asks for the merged tree. That is why a button's `Text` child appears as the
     * clickable button node itself, letting `click` find it by label.
     */
    private fun nodes() = root.semanticsOwner.getAllSemanticsNodes(true)

    /**
     * A node contributes its `Text` entries plus, for a text field, its current value. So a field
     * shows both its label and its typed text.
     */
    fun texts(): List<String> = nodes().flatMap { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
    }

    fun click(label: String) {
        // `first` throws if no node carries the label, and indexing `config` throws if that node
        // has no click action.
        nodes().first { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == label } }
            .config[SemanticsActions.OnClick].action!!()
        idle()
    }

    fun type(text: String) {
        // The first node accepting `SetText` is taken, which on the Shizuku screen is its one text
        // field.
        nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
            .config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        idle()
    }

    /** Waits for work off the main thread until a text starting with [prefix] shows */
    fun waitFor(prefix: String): String {
        // 200 polls at 50 ms each wait about 10 seconds before failing.
        repeat(200) {
            texts().firstOrNull { it.startsWith(prefix) }?.let { return it }
            Thread.sleep(50)
            idle()
        }
        throw AssertionError("No text starts with $prefix in ${texts()}")
    }

    /**
     * Runs queued main-looper tasks so clicks and coroutine results recompose before the next
     * read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
