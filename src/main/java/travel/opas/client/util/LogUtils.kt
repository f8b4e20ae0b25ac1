package travel.opas.client.util

import android.text.format.DateFormat
import java.io.File
import java.util.Calendar

/**
 * Deletes every file in [dir] that is not named after one of the last 7 days (yyyy-MM-dd).
 */
fun removeOldLogFiles(dir: File) {

    val fileNamesToPreserve = generateSequence(0) { it + 1 }
            .map {
                val c = Calendar.getInstance()
                // Offsets 0 to 6 give today and the six days before it.
                c.add(Calendar.DAY_OF_YEAR, 0 - it)
                c
            }
            .take(7)
            .map {
                File(dir, DateFormat.format("yyyy-MM-dd", it.time).toString())
            }
            .toList()

    // listFiles() returns null when dir is missing or unreadable; then nothing is deleted.
    dir.listFiles()?.forEach {
        // Files compare by path, so only the exact dir/yyyy-MM-dd names survive.
        if (!fileNamesToPreserve.contains(it)) {
            it.delete()
        }
    }
}
