/*
 * A SimpleBlockHandler that writes each message's content to a temporary file in tempDir as it
 * arrives and hands the file on. Unfinished files are deleted when their node closes; a finished
 * one belongs to contentHandler.
 */
package r3.net.tcp

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

class TCPBlockHandler(
    val tempDir: File,
    private val contentHandler: (TCPNode, header: ByteArray, content: File) -> Unit
) : SimpleBlockHandler() {

    private class TempFileStream(val file: File) : FileOutputStream(file)

    override fun newContent(): OutputStream = TempFileStream(File.createTempFile("tcp_", ".part", tempDir))

    override fun deliver(node: TCPNode, header: ByteArray, content: OutputStream) {
        content.close()
        contentHandler(node, header, (content as TempFileStream).file)
    }

    override fun discard(content: OutputStream) {
        content.close()
        (content as TempFileStream).file.delete()
    }
}
