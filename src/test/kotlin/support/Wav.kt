package support

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Writes a plain PCM WAV file (16-bit mono, 8 kHz, a 44-byte header and silence). */
fun wav(file: File, seconds: Int = 1): File {
    val data = 8000 * 2 * seconds
    val b = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN)
    b.put("RIFF".toByteArray()).putInt(36 + data).put("WAVEfmt ".toByteArray()).putInt(16)
    b.putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
    b.put("data".toByteArray()).putInt(data)
    file.parentFile.mkdirs()
    file.writeBytes(b.array())
    return file
}
