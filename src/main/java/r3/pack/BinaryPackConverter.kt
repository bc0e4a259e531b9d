/*
 * Converts legacy sequential .pack files into the BinaryPack format, either one file or every pack
 * file in a directory. convertDirectory lists and sorts the files, skips those that isNewFormat
 * recognises, and hands the rest to convertFile. convertFile reads the old file through
 * LegacyBinaryPack, writes a temporary file with BinaryPack.create, compares entry counts, and
 * then moves the temporary file over the original. Progress values travel from BinaryPack.create
 * through convertFile's callback to convertDirectory, which passes on only new multiples of ten.
 */
package r3.pack

import r3.source.FileSink
import r3.source.FileSource
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * 二进制包转换器 (Binary Pack Format Converter)
 * 用于将旧版格式的 .pack 转换为新版二进制 BinaryPack 格式。
 */
object BinaryPackConverter {

    /**
     * 检查指定 .pack 文件是否已经是新版二进制 BinaryPack 格式
     */
    fun isNewFormat(file: File): Boolean {
        // A missing file or one shorter than four bytes counts as not new-format without being
        // opened, so BinaryPack.isNewFormat only ever sees files of at least four bytes.
        if (!file.exists() || file.length() < 4) return false
        val src = FileSource(file)
        return BinaryPack.isNewFormat(src)
    }

    /**
     * 将单个旧版 .pack 转换为新版 BinaryPack
     * @param file 待转换文件
     * @param keepBackup 是否备份原文件（重命名后缀为 .old）
     * @param progress 进度回调
     * @return 是否执行了转换（如果已是新格式则返回 false）
     */
    fun convertFile(file: File, keepBackup: Boolean = false, progress: (Int) -> Unit = {}): Boolean {
        if (isNewFormat(file)) return false

        val oldPack = LegacyBinaryPack(FileSource(file))
        // The temporary file is created in the same directory as the original, and the millisecond
        // suffix keeps it distinct from leftovers of earlier runs.
        val tmpFile = File(file.parentFile, "${file.name}.tmp_${System.currentTimeMillis()}")

        try {
            // 将旧包所有数据写入新的 BinaryPack 临时文件中
            BinaryPack.create(oldPack, FileSink(tmpFile), progress)

            // 验证新生成的 BinaryPack 的条目数是否一致
            val newPack = BinaryPack(FileSource(tmpFile))
            // Only the number of entries is compared; entry contents and lengths are not re-read
            // here.
            if (newPack.count() != oldPack.count()) {
                throw IOException("Verification failed: entry count mismatch (old: ${oldPack.count()}, new: ${newPack.count()})")
            }

            // 验证完成，执行文件替换/备份
            if (keepBackup) {
                // The original is moved to name.old first, replacing any earlier backup, and only
                // then does the temporary file take the original name.
                val oldFile = File(file.parentFile, "${file.name}.old")
                Files.move(file.toPath(), oldFile.toPath(), StandardCopyOption.REPLACE_EXISTING)
                Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            } else {
                Files.move(tmpFile.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            return true
        } catch (e: Exception) {
            // On any failure the temporary file is deleted and the exception is rethrown to the
            // caller, so one failing file also stops convertDirectory.
            if (tmpFile.exists()) {
                tmpFile.delete()
            }
            throw e
        }
    }

    /**
     * 批量转换目录下的所有 .pack 文件，过滤并跳过已经是新格式的文件。
     */
    fun convertDirectory(dir: File, keepBackup: Boolean = false, onProgress: (File, Int, Int, Int) -> Unit = { _, _, _, _ -> }) {
        if (!dir.isDirectory) {
            throw IllegalArgumentException("Target path is not a directory: ${dir.absolutePath}")
        }

        // 寻找目录下（不含子目录）的所有 .pack 文件
        val files = dir.listFiles { f -> f.isFile && f.name.endsWith(".pack", true) }
            ?.sortedBy { it.length() }
            ?: return

        println("Found ${files.size} pack files in ${dir.absolutePath}")

        // Files are processed smallest first, from the length sort; a null listFiles result makes
        // the method return without output.
        files.forEachIndexed { index, file ->
            if (isNewFormat(file)) {
                println("[${index + 1}/${files.size}] Already new format: ${file.name}")
                // Files that are already converted are reported at 100 percent straight away, so
                // callers still see one final report for every file.
                onProgress(file, index + 1, files.size, 100)
                return@forEachIndexed
            }

            println("[${index + 1}/${files.size}] Converting: ${file.name} (${file.length() / 1024 / 1024} MB)...")
            // Each file gets a fresh filter, so a callback sequence of 0, 3, 10, 10, 20 reaches
            // onProgress and the console only as 0, 10, 20.
            var lastReportedProgress = -1
            val success = convertFile(file, keepBackup) { p ->
                if (p != lastReportedProgress && p % 10 == 0) {
                    lastReportedProgress = p
                    onProgress(file, index + 1, files.size, p)
                    print("\r  Progress: $p%")
                }
            }
            // This ends the carriage-return progress line before the result message is printed.
            println()
            if (success) {
                println("  -> Successfully converted: ${file.name}")
            }
        }
    }
}
