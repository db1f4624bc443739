package app.relay.storage

import java.io.File
import net.zetetic.database.sqlcipher.SQLiteDatabase

/**
 * Opens an account database the way AppGraph does: the secure_delete check, then AppGraph's own
 * schema statements and column additions, replayed in order from AppGraph.kt, for the tests that
 * need the account schema without a whole graph (its keys, clients and feature tools).
 */
object AppGraphSchema {
    private val STEP = Regex("""(db\.execSQL|secure\.addColumnIfMissing)\((.*)\)\s*$""")
    private val STRING = Regex(""""((?:[^"\\]|\\.)*)"""")

    fun open(file: File): SecureDatabase {
        file.parentFile?.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, ByteArray(32), null, null, null)
        val secure = SecureDatabase(db)
        db.rawQuery("PRAGMA secure_delete = ON", null).use { it.moveToFirst() }
        check(db.rawQuery("PRAGMA secure_delete", null).use { it.moveToFirst() && it.getInt(0) == 1 })
        val source = File("src/main/java/app/spirit/messenger/data/AppGraph.kt").readText()
        val block = source.substringAfter("val database: SecureDatabase = run {").substringBefore("\n        secure\n")
        for (line in block.lines()) {
            val step = STEP.find(line.trim()) ?: continue
            val args = STRING.findAll(step.groupValues[2]).map { it.groupValues[1].replace("\\n", "\n").replace("\\\"", "\"") }.toList()
            if (args.any { '$' in it }) continue
            if (step.groupValues[1] == "db.execSQL") db.execSQL(args.single()) else secure.addColumnIfMissing(args[0], args[1], args[2])
        }
        return secure
    }
}
