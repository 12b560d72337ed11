package com.obdeto.work

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import androidx.work.impl.utils.WorkForegroundUpdater
import androidx.work.impl.utils.WorkProgressUpdater
import androidx.work.workDataOf
import com.obdeto.Ui
import com.obdeto.data.Provider
import com.obdeto.data.Settings
import com.obdeto.llm.ToolCall
import com.obdeto.memory.MemoryStore
import com.obdeto.tools.defaultToolRegistry
import com.obdeto.ui.JadeColorScheme
import java.time.LocalTime
import java.time.ZoneOffset
import java.util.TimeZone
import java.util.UUID
import kotlin.coroutines.ContinuationInterceptor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/** What the background tests share: running a worker, the local clock, notifications, menus. */
object BackgroundKit {
    val ctx: Context get() = RuntimeEnvironment.getApplication()

    /** Stops what never ends: a shown pop-up asks for a frame after every frame, so the looper never idles. */
    private val noEndlessFrames = object : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    /** Shows [content] in a host activity. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun show(content: @Composable () -> Unit): ComponentActivity {
        // Compose's UI dispatcher outlives a test. A dispatch an earlier test left queued went with that
        // test's looper, and the flags it left set would keep every later dispatch from being posted.
        val ui = AndroidUiDispatcher.Main[ContinuationInterceptor]
        for (flag in listOf("scheduledTrampolineDispatch", "scheduledFrameDispatch")) {
            AndroidUiDispatcher::class.java.getDeclaredField(flag).apply { isAccessible = true }.setBoolean(ui, false)
        }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val recomposer = activity.window.decorView.createLifecycleAwareWindowRecomposer(noEndlessFrames, activity.lifecycle)
        activity.setContent(recomposer) { MaterialTheme(colorScheme = JadeColorScheme) { content() } }
        return activity
    }

    /** Runs worker [W] as WorkManager would, with [input] as its input data. */
    inline fun <reified W : CoroutineWorker> run(vararg input: Pair<String, Any?>): ListenableWorker.Result {
        val wm = WorkManager.getInstance(ctx) as WorkManagerImpl
        val params = WorkerParameters(
            UUID.randomUUID(), workDataOf(*input), emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, Dispatchers.Default, wm.workTaskExecutor, wm.configuration.workerFactory,
            WorkProgressUpdater(wm.workDatabase, wm.workTaskExecutor),
            WorkForegroundUpdater(wm.workDatabase, wm.processor, wm.workTaskExecutor),
        )
        val worker = W::class.java.getConstructor(Context::class.java, WorkerParameters::class.java).newInstance(ctx, params)
        return runBlocking { worker.doWork() }
    }

    /** Moves the default time zone so that the local clock reads [hour]:[minute] (seconds as they are). */
    fun clockAt(hour: Int, minute: Int = 30) {
        val utc = LocalTime.now(ZoneOffset.UTC)
        val diff = Math.floorMod(hour * 60 + minute - (utc.hour * 60 + utc.minute) + 720, 1440) - 720
        TimeZone.setDefault(TimeZone.getTimeZone(ZoneOffset.ofTotalSeconds(diff * 60)))
    }

    /** A configured brain (the model stand-in) with [key] as its API key. */
    fun brain(key: String = "test-key"): Settings = Settings(ctx).apply { provider = Provider.OPENAI; apiKey = key }

    /** Runs one tool call as the agent loop would. */
    fun tool(name: String, args: String): String = runBlocking {
        defaultToolRegistry(ctx, MemoryStore(ctx), Settings(ctx)).execute(ToolCall("t", name, args))
    }

    fun notifications(): List<Notification> =
        shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications

    /** The notification showing under [id], or null. */
    fun posted(id: Int): Notification? = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(id)

    fun titled(title: String): Notification? =
        notifications().lastOrNull { it.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() == title }

    /** Taps the notification's button [label]; the broadcast goes to the receiver the manifest names. */
    fun tap(n: Notification, label: String) {
        n.actions.first { it.title.toString() == label }.actionIntent.send()
        ShadowLooper.idleMainLooper()
    }

    /** Clears WorkManager, which the tests of one run share. */
    fun noWork() {
        WorkManager.getInstance(ctx).cancelAllWork().result.get()
        WorkManager.getInstance(ctx).pruneWork().result.get()
    }

    fun unique(name: String): List<WorkInfo> = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get()

    /** Work of class [worker] waiting to run. */
    fun enqueued(worker: Class<*>): List<WorkInfo> = WorkManager.getInstance(ctx).getWorkInfosByTag(worker.name).get()
        .filter { it.state == WorkInfo.State.ENQUEUED }

    /** Taps [text] in an open menu: menus are windows of their own, outside the activity's views. */
    fun menu(text: String) {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }
            .get(global.getMethod("getInstance").invoke(null)) as List<*>
        val nodes = mutableListOf<SemanticsNode>()
        fun walk(n: SemanticsNode) { nodes += n; n.children.forEach(::walk) }
        fun roots(v: View) {
            if (v is ViewRootForTest) walk(v.semanticsOwner.unmergedRootSemanticsNode)
            else if (v is ViewGroup) (0 until v.childCount).forEach { roots(v.getChildAt(it)) }
        }
        views.filterIsInstance<View>().forEach(::roots)
        var n = nodes.lastOrNull { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } }
        while (n != null && n.config.getOrNull(SemanticsActions.OnClick) == null) n = n.parent
        checkNotNull(n) { "no menu item \"$text\"" }.config[SemanticsActions.OnClick].action!!.invoke()
        Ui.settle()
    }

    /** Flips the [index]th switch on screen. */
    fun switch(activity: android.app.Activity, index: Int) {
        Ui.nodes(activity).filter { SemanticsProperties.ToggleableState in it.config }[index]
            .config[SemanticsActions.OnClick].action!!.invoke()
        Ui.settle()
    }
}
