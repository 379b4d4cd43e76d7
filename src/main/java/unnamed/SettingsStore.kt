package unnamed

import java.lang.reflect.Method
import java.text.MessageFormat
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle
import kotlin.reflect.KClass

import javafx.concurrent.Task
import javafx.event.ActionEvent
import javafx.event.EventHandler
import javafx.scene.Node
import javafx.scene.Scene
import javafx.scene.control.Alert
import javafx.scene.control.Button
import javafx.scene.control.ButtonBar.ButtonData
import javafx.scene.control.ButtonType
import javafx.scene.control.CheckBox
import javafx.scene.control.ContentDisplay
import javafx.scene.control.Label
import javafx.scene.control.Menu
import javafx.scene.control.MenuItem
import javafx.scene.control.RadioMenuItem
import javafx.scene.control.SeparatorMenuItem
import javafx.scene.control.ToggleGroup
import javafx.scene.input.KeyCombination

/** Marks a method that controls created by a [SettingsStore] run; [flag] names the predicate that enables them. */
@Target(AnnotationTarget.FUNCTION)
annotation class UiAction(val flag: String = "")

/** A button bound to an action; [badge] is shown beside its text. */
class ActionButton(text: String, val badge: String?) : Button(text) {
    init {
        if (badge != null) graphic = Label(badge).withStyleClass("badge")
        contentDisplay = ContentDisplay.RIGHT
    }
}

/** The answer of [SettingsStore.confirm]. */
class Confirmation(private val type: ButtonType?) {
    fun buttonData(): ButtonData = type?.buttonData ?: ButtonData.CANCEL_CLOSE
}

/**
 * The texts, keys and links of [owner]'s bundle and the user settings, and the controls bound to the owner's
 * [UiAction] methods.
 */
class SettingsStore(owner: KClass<*>, private val target: Any) {
    private val bundle = ResourceBundle.getBundle("unnamed.${owner.simpleName}", locale())
    private val flags = mutableMapOf<String, () -> Boolean>()
    private val updaters = mutableListOf<() -> Unit>()
    private var progressBar: TaskProgressBar? = null

    private fun optText(key: String): String? = UserSettings[key]
        ?: try { bundle.getString(key) } catch (e: MissingResourceException) { null }

    fun text(key: String, vararg args: Any): String {
        val text = optText(key) ?: key
        return if (args.isEmpty()) text else MessageFormat.format(text, *args)
    }

    fun keyCombination(name: String): KeyCombination? = optText("$name.key")?.let { KeyCombination.valueOf(it) }

    fun styleId(): String? = optText("styleId")

    private fun action(name: String): Method? =
        target.javaClass.methods.find { it.name == name && it.isAnnotationPresent(UiAction::class.java) }

    fun handler(name: String): EventHandler<ActionEvent>? {
        val method = action(name) ?: return null
        return EventHandler { (method.invoke(target) as? Task<*>)?.let { run(it) } }
    }

    fun registerFlag(name: String, predicate: () -> Boolean) {
        flags[name] = predicate
    }

    private fun flag(name: String) = flags[name]?.invoke() ?: true

    internal fun isTicked(name: String) = flags[name]?.invoke() == true

    /** Disables the control while the flag of its action is false: now and on each [refresh]. */
    private fun bindFlag(name: String, disable: (Boolean) -> Unit) {
        val flagName = action(name)?.getAnnotation(UiAction::class.java)?.flag
        if (flagName.isNullOrEmpty()) return
        val update = { disable(!flag(flagName)) }
        updaters += update
        update()
    }

    fun refresh() = updaters.forEach { it() }

    fun createButton(name: String): ActionButton = createButton(name, null)

    /** A trailing `$` gives the large form of the same action. */
    fun createButton(name: String, badge: String?): ActionButton {
        val action = name.removeSuffix("$")
        return ActionButton(text("$action.text"), badge).apply {
            id = action
            onAction = handler(action)
            if (name.endsWith("$")) styleClass.add("large")
            bindFlag(action) { isDisable = it }
        }
    }

    fun button(name: String, action: () -> Unit) = Button(text("$name.text")).withId(name).apply { setOnAction { action() } }

    fun checkBox(name: String) = CheckBox(text("$name.text")).withId(name)

    fun createMenu(name: String) = Menu(text("$name.text")).apply { id = name }

    fun createNode(name: String): Node = Label(text("$name.text")).withId(name).withStyleClass(name)

    internal fun menuItem(name: String, item: MenuItem = MenuItem()): MenuItem = item.apply {
        text = text("$name.text")
        id = name
        accelerator = keyCombination(name)
        onAction = handler(name)
        bindFlag(name) { isDisable = it }
    }

    /** The key combinations of this bundle's actions, for a scene's accelerators. */
    fun shortcuts(): Map<KeyCombination, Runnable> = bundle.keySet().filter { it.endsWith(".key") }
        .map { it.removeSuffix(".key") }
        .mapNotNull { name -> handler(name)?.let { keyCombination(name)!! to Runnable { it.handle(ActionEvent()) } } }
        .toMap()

    fun bindProgressBar(bar: TaskProgressBar) {
        progressBar = bar
    }

    /** Runs [task] off the FX thread, its progress on the bound bar. */
    fun run(task: Task<*>) {
        progressBar?.track(task)
        NamedThreadFactory("task").newThread(task).start()
    }

    fun showMessage(owner: Scene, key: String, vararg args: Any) {
        Alert(Alert.AlertType.INFORMATION, text("$key.text", *args)).apply {
            initOwner(owner.window)
            headerText = null
        }.show()
    }

    /** Asks with the buttons that the bundle names under `<key>.<ButtonData>`. */
    fun confirm(owner: Scene, key: String): Confirmation {
        val buttons = ButtonData.entries.mapNotNull { data -> optText("$key.${data.name}")?.let { ButtonType(it, data) } }
        return Alert(Alert.AlertType.CONFIRMATION, text("$key.text"), *buttons.toTypedArray()).run {
            initOwner(owner.window)
            headerText = null
            Confirmation(showAndWait().orElse(null))
        }
    }

    companion object {
        fun locale(): Locale = UserSettings["language"]?.let { Locale.forLanguageTag(it) } ?: Locale.ENGLISH
    }
}

fun Menu.addItems(store: SettingsStore, vararg names: String): Menu = apply {
    for (name in names) {
        items += if (name == "separator") SeparatorMenuItem() else store.menuItem(name)
    }
}

/** One toggle group; the item whose flag holds is ticked. */
fun Menu.addToggleItems(store: SettingsStore, vararg names: String): Menu = apply {
    val group = ToggleGroup()
    for (name in names) {
        items += store.menuItem(name, RadioMenuItem().apply { toggleGroup = group; isSelected = store.isTicked(name) })
    }
}
