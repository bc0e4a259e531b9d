/*
 * Console entry point that converts every .pack file in the directory given as the first argument,
 * or in a fixed default directory, without keeping backups.
 */
@file:JvmName("BinaryPackConverterKt")

package r3.pack

import java.io.File

/**
 * 包格式转换器控制台程序入口
 * 使用方法：对目录下所有的 .pack 进行新格式转换，过滤已是新格式的。
 */
fun main(args: Array<String>) {
    val targetDirPath = args.getOrNull(0) ?: "E:\\Downloads\\"
    val targetDir = File(targetDirPath)
    
    println("Starting conversion of pack files in: ${targetDir.absolutePath}")
    BinaryPackConverter.convertDirectory(targetDir)
    println("All conversions complete!")
}
