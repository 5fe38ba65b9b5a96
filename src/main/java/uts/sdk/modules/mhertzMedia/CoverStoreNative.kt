/*
 * Copies a cover image into a fixed subfolder of a given cache directory, under a name built from
 * an id. It can also check for or delete such a file by that name. The name saveOnlineCover
 * returns is the one deleteOnlineCover and hasOnlineCover expect, and an empty string from it
 * means nothing was saved.
 */
package uts.sdk.modules.mhertzMedia

import java.io.File

/**
 * Android：持久化/删除封面文件。
 */
object CoverStoreNative {
	private const val COVER_DIR = "mhertz-covers"

	/** 获取封面持久化目录的绝对路径（不存在时自动创建） */
	@JvmStatic
	fun coverDir(cacheDir: String): String {
		val dir = File(cacheDir, COVER_DIR)
		if (!dir.exists()) dir.mkdirs()
		return dir.absolutePath
	}

	@JvmStatic
	fun saveOnlineCover(cacheDir: String, srcPath: String, id: String): String {
		if (srcPath.isEmpty() || id.isEmpty()) return ""
		var src = srcPath
		if (src.startsWith("file://")) src = src.substring(7)
		val srcFile = File(src)
		if (!srcFile.isFile || srcFile.length() <= 0) return ""
		val dir = File(cacheDir, COVER_DIR)
		if (!dir.exists()) dir.mkdirs()
		val name = "online_${id}.jpg"
		val dst = File(dir, name)
		return try {
			srcFile.inputStream().use { ins ->
				dst.outputStream().use { outs ->
					val buf = ByteArray(65536)
					while (true) {
						val n = ins.read(buf)
						if (n <= 0) break
						outs.write(buf, 0, n)
					}
					outs.flush()
				}
			}
			if (dst.length() > 0) name else ""
		} catch (_: Throwable) {
			// On any failure the partly written destination is removed, so no empty or truncated
			// cover stays behind.
			dst.delete()
			""
		}
	}

	@JvmStatic
	fun deleteOnlineCover(cacheDir: String, name: String): Boolean {
		if (name.isEmpty()) return false
		val f = File(File(cacheDir, COVER_DIR), name)
		return f.delete()
	}

	@JvmStatic
	fun hasOnlineCover(cacheDir: String, name: String): Boolean {
		if (name.isEmpty()) return false
		return File(File(cacheDir, COVER_DIR), name).isFile
	}
}
