/*
 * Stand-in for the Expo / React Native host (stubs/): not Expo's code. It loads the modules that an
 * expo-module.config.json names, as an Expo app's autolinking does, hands each one its AppContext,
 * and calls their functions by name with JavaScript's arguments.
 */
package expo.modules.kotlin

import android.content.Context
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import org.json.JSONObject
import java.io.File

/** What a module sees of the running app. */
class AppContext(val reactContext: Context?)

class ModuleRegistry(private val appContext: AppContext) {
    private val modules = mutableMapOf<String, ModuleDefinitionData>()

    /** Registers every Android module that the config file lists. */
    fun registerFrom(config: File) {
        val names = JSONObject(config.readText()).getJSONObject("android").getJSONArray("modules")
        for (i in 0 until names.length()) {
            register(Class.forName(names.getString(i)).getDeclaredConstructor().newInstance() as Module)
        }
    }

    fun register(module: Module) {
        module.appContext = appContext
        val definition = module.definition()
        modules[definition.name] = definition
    }

    /** Calls a Function and returns its value, as a synchronous JavaScript call does (Unit, undefined, as null). */
    fun call(module: String, function: String, vararg args: Any?): Any? {
        val body = definition(module).functions[function]
            ?: throw NoSuchMethodException("$module.$function is not a Function")
        return body(args.toList()).takeUnless { it == Unit }
    }

    /** Calls an AsyncFunction; the returned promise settles when the module resolves it. */
    fun callAsync(module: String, function: String, vararg args: Any?): HostPromise {
        val body = definition(module).asyncFunctions[function]
            ?: throw NoSuchMethodException("$module.$function is not an AsyncFunction")
        return HostPromise().also { body(args.toList(), it) }
    }

    private fun definition(module: String) =
        modules[module] ?: throw IllegalArgumentException("No native module named $module")
}
