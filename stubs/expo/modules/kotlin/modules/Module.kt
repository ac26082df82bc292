/*
 * Stand-in for the Expo host's module API (stubs/): not Expo's code. A module describes its name
 * and functions in a ModuleDefinition; ModuleRegistry calls them by name with JavaScript's
 * arguments, which are checked against the declared parameter types.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
    /** Handed in by the host before [definition] is read. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionData

    // Functions with parameters are extensions here, so that a lambda without parameters takes the
    // builder's own zero-argument Function first.
    @Suppress("FunctionName")
    inline fun <reified P0, R> ModuleDefinitionBuilder.Function(name: String, crossinline body: (P0) -> R) {
        functions[name] = { args -> arity(name, args, 1); body(args[0] as P0) }
    }

    @Suppress("FunctionName")
    inline fun <reified P0, reified P1, R> ModuleDefinitionBuilder.Function(
        name: String,
        crossinline body: (P0, P1) -> R,
    ) {
        functions[name] = { args -> arity(name, args, 2); body(args[0] as P0, args[1] as P1) }
    }
}

class ModuleDefinitionData(
    val name: String,
    val functions: Map<String, (List<Any?>) -> Any?>,
    val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
)

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
    private var name: String? = null
    val functions = mutableMapOf<String, (List<Any?>) -> Any?>()
    val asyncFunctions = mutableMapOf<String, (List<Any?>, Promise) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun <R> Function(name: String, body: () -> R) {
        functions[name] = { args -> arity(name, args, 0); body() }
    }

    fun AsyncFunction(name: String, body: (Promise) -> Unit) {
        asyncFunctions[name] = { args, promise -> arity(name, args, 0); body(promise) }
    }

    fun arity(name: String, args: List<Any?>, expected: Int) {
        require(args.size == expected) { "$name takes $expected arguments, got ${args.size}" }
    }

    fun build() = ModuleDefinitionData(
        name ?: throw IllegalStateException("The module definition has no Name"),
        functions,
        asyncFunctions,
    )
}
