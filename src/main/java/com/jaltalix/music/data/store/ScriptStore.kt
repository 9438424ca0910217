package com.jaltalix.music.data.store

import android.content.Context
import com.jaltalix.music.data.model.UserScript
import com.jaltalix.music.source.SourceManager
import java.io.File
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The installed lx custom source scripts: an index (scripts/index.json) and one file per script
 * (scripts/<id>.js) in the app's files dir. Enabled scripts run in [manager]; a script that fails
 * to load stays listed with its [UserScript.loadError]. Built-ins ship as assets under
 * script/builtin/ and are installed disabled on the first start.
 */
class ScriptStore(private val context: Context, private val manager: SourceManager) {

    /** What [import] installed and the line the web helper logs. */
    data class Imported(val script: UserScript, val message: String)

    private val dir = File(context.filesDir, "scripts")
    private val index = File(dir, "index.json")
    private val mutex = Mutex()
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private val _scripts = MutableStateFlow<List<UserScript>>(emptyList())
    val scripts: StateFlow<List<UserScript>> = _scripts.asStateFlow()

    /** Reads the index (installing the built-ins when there is none yet) and runs the enabled scripts. */
    suspend fun loadAll() = edit {
        val saved = if (index.exists()) json.decodeFromString(ListSerializer(UserScript.serializer()), index.readText())
        else builtIns().map { (script, code) -> script.also { codeFile(it.id).writeText(code) } }
        saved.map { start(it) }
    }

    /**
     * Installs the script text [raw], enabled, replacing an installed one with the same @name, and
     * runs it; a load failure is kept as its loadError and told in the message.
     */
    suspend fun import(raw: String): Result<Imported> = runCatching {
        val meta = metadata(raw)
        val name = meta["name"].orEmpty()
        val id = "user-" + md5(name.ifBlank { raw }).take(12)
        val script = UserScript(id, name.ifBlank { "未命名音源" }, meta["description"].orEmpty(), meta["version"].orEmpty(), meta["author"].orEmpty())
        edit { list ->
            codeFile(id).writeText(raw)
            list.filterNot { it.id == id } + start(script)
        }
        val installed = _scripts.value.first { it.id == id }
        val message = installed.loadError?.let { "已导入脚本「${installed.name}」，但加载失败：$it" }
            ?: "已导入脚本「${installed.name}」v${installed.version.ifBlank { "-" }}"
        Imported(installed, message)
    }

    suspend fun setEnabled(id: String, enabled: Boolean) = edit { list ->
        list.map { if (it.id == id) start(it.copy(enabled = enabled)) else it }
    }

    suspend fun remove(id: String) = edit { list ->
        manager.unload(id)
        codeFile(id).delete()
        list.filterNot { it.id == id }
    }

    /** Puts the shipped built-ins back as shipped, keeping whether an installed one is enabled. */
    suspend fun restoreBuiltIns() = edit { list ->
        val restored = builtIns().map { (script, code) ->
            codeFile(script.id).writeText(code)
            start(script.copy(enabled = list.firstOrNull { it.id == script.id }?.enabled ?: script.enabled))
        }
        list.filterNot { s -> restored.any { it.id == s.id } } + restored
    }

    /** Applies [change] to the list under the lock, off the main thread, then saves and publishes it. */
    private suspend fun edit(change: suspend (List<UserScript>) -> List<UserScript>) = withContext(Dispatchers.IO) {
        mutex.withLock {
            dir.mkdirs()
            val list = change(_scripts.value)
            index.writeText(json.encodeToString(ListSerializer(UserScript.serializer()), list))
            _scripts.value = list
        }
    }

    /** Starts [script] when enabled (stops it otherwise) and records why a load failed. */
    private suspend fun start(script: UserScript): UserScript {
        if (!script.enabled) return script.copy(loadError = null).also { manager.unload(it.id) }
        val error = runCatching { manager.load(script, codeFile(script.id).readText()) }.exceptionOrNull()
        return script.copy(loadError = error?.let { it.message ?: it.toString() })
    }

    private fun codeFile(id: String) = File(dir, "$id.js")

    /** The scripts under assets script/builtin/, disabled, with their code. */
    private fun builtIns(): List<Pair<UserScript, String>> =
        context.assets.list(BUILTIN_DIR).orEmpty().sorted().map { file ->
            val code = context.assets.open("$BUILTIN_DIR/$file").bufferedReader().use { it.readText() }
            val meta = metadata(code)
            UserScript(
                "builtin-" + file.removeSuffix(".js"), meta["name"] ?: file, meta["description"].orEmpty(),
                meta["version"].orEmpty(), meta["author"].orEmpty(), builtin = true, enabled = false,
            ) to code
        }

    /** The @tags of the leading comment block. */
    private fun metadata(code: String): Map<String, String> {
        val block = Regex("""^\s*/\*[\s\S]*?\*/""").find(code)?.value.orEmpty()
        return Regex("""@(\w+)[ \t]+([^\r\n]*)""").findAll(block).associate { it.groupValues[1] to it.groupValues[2].removeSuffix("*/").trim() }
    }

    private fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val BUILTIN_DIR = "script/builtin"
    }
}
