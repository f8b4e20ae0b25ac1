/*
 * Packs the app's log files into one gzip archive in the external cache directory and returns a
 * content Uri for it from FileProvider. It returns null when there are no logs or anything throws.
 * Files are taken in the order Log.getLogFiles returns them until a size budget is reached,
 * possibly plus the tail of one more file, and are then written in reverse order.
 */
package travel.opas.client.ui.uservoice

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import java.util.LinkedList
import java.util.zip.GZIPOutputStream
import travel.opas.client.util.Log

fun Context.compressLogFiles(): Uri? {
    // A null or empty list returns null without touching the archive.
    val logFiles = Log.getLogFiles()?.takeIf { it.isNotEmpty() } ?: return null

    val compressFiles = LinkedList<Pair<File, Long>>()
    var totalSize = 0L
    for (file in logFiles) {
        val fileSize = file.length()
        if (!file.exists()) continue
        // Whole files are taken while the running total stays under 3145728 bytes. Each is stored
        // with offset -1, meaning it is read from the start.
        if (totalSize + fileSize < 3145728L) {
            compressFiles.add(file to -1L)
            totalSize += fileSize
        } else {
            // пришлось резать файл, чтобы до включить его в лог, если запаса под него хватает
            if (totalSize < 1572864L) {
                // Keeps only the file's tail. With totalSize 1000000 and a 3000000-byte file, it
                // seeks to 3000000 - (2621440 - 1000000) = 1378560, keeping 1621440 bytes. Since
                // the file failed the first limit, the offset is always positive. When totalSize
                // is 1572864 or more, the file is skipped and later files are still tried.
                compressFiles.add(file to fileSize - (2621440L - totalSize))
                break
            }
        }
    }

    return try {
        deleteFile("log.txt.gz")
        val archiveLogFile = File(externalCacheDir, "log.txt.gz")
        GZIPOutputStream(FileOutputStream(archiveLogFile)).use { outputStream ->
            val buffer = ByteArray(4 * 1024)

            // Reversal puts the truncated file, if any, first in the archive.
            compressFiles.reverse()
            compressFiles.forEach { pair ->
                RandomAccessFile(pair.first, "r").use { inputStream ->
                    if (pair.second > 0) {
                        inputStream.seek(pair.second)
                    }
                    // Copies in 4 KiB chunks until read returns -1 at the end of the file.
                    while (true) {
                        val readSize = inputStream.read(buffer)
                        if (readSize <= 0) break
                        outputStream.write(buffer, 0, readSize)
                    }
                }
            }
        }
        FileProvider.getUriForFile(this, "$packageName.fileprovider", archiveLogFile)
    } catch (thr: Throwable) {
        // Any exception or error while writing the archive or building the Uri yields null instead
        // of propagating.
        null
    }
}
