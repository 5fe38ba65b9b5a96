package uts.sdk.modules.mhertzMedia

import java.io.File
import java.io.IOException
import org.jaudiotagger.audio.AudioFile
import org.jaudiotagger.audio.AudioFileIO
import org.jaudiotagger.tag.FieldKey
import org.jaudiotagger.tag.Tag
import org.jaudiotagger.tag.TagOptionSingleton
import org.jaudiotagger.tag.images.Artwork

/**
 * 把歌词、封面写进音频文件的标签，让它们跟着文件走。
 *
 * 每个公开方法只返回 String —— "" 表示写成功，非空就是给用户看的提示原文。
 */
object TagWriter {

	/**
	 * Runs once, on first use of the object, so the Android option is set before any read or
	 * write.
	 */
	init {
		// 按 Android 环境配置 jaudiotagger
		TagOptionSingleton.getInstance().setAndroid(true)
	}

	/** path：本地路径或 file:// uri；text：要写入的歌词。 */
	@JvmStatic
	fun writeLyrics(path : String, text : String) : String {
		if (path.length == 0) {
			return "这一首没有本机文件路径，写不进去"
		}
		if (text.trim().isEmpty()) {
			return "歌词是空的"
		}
		// The returns inside the try leave the whole function with their message.
		return try {
			val file = File(clean(path))
			if (!file.isFile) {
				return "找不到这个文件（可能需要「所有文件访问」）"
			}
			if (!file.canWrite()) {
				return "这个文件不可写（需要「所有文件访问」）"
			}
			val audio = AudioFileIO.read(file)
			val tag = tagOf(audio)
			// 歌词写进 LYRICS 字段
			tag.setField(FieldKey.LYRICS, text)
			audio.tag = tag
			AudioFileIO.write(audio)
			""
		} catch (e : Throwable) {
			hint(e)
		}
	}

	/** 把下载好的封面图(imagePath：本地路径)内嵌进音频文件。 */
	@JvmStatic
	fun writeCover(path : String, imagePath : String) : String {
		if (path.length == 0) {
			return "这一首没有本机文件路径，写不进去"
		}
		if (imagePath.length == 0) {
			return "没有下载到图片"
		}
		return try {
			val file = File(clean(path))
			if (!file.isFile) {
				return "找不到这个文件（可能需要「所有文件访问」）"
			}
			if (!file.canWrite()) {
				return "这个文件不可写（需要「所有文件访问」）"
			}
			val imageFile = File(clean(imagePath))
			if (!imageFile.isFile || imageFile.length() <= 0) {
				return "下载下来的图片不在了"
			}
			// A null result means no mime type was detected, so the function stops before the
			// audio file is read.
			val artwork = buildArtwork(imageFile) ?: return "这张图的格式写不进文件（只认 jpeg / png / gif / bmp）"
			val audio = AudioFileIO.read(file)
			val tag = tagOf(audio)
			// 先删掉旧封面，再写入新封面
			tag.deleteArtworkField()
			tag.setField(artwork)
			audio.tag = tag
			AudioFileIO.write(audio)
			""
		} catch (e : Throwable) {
			hint(e)
		}
	}

	/** 用 CoverArtwork 从图片文件读出封面，识别不出 mime 类型就返回 null。 */
	@Throws(IOException::class)
	private fun buildArtwork(image : File) : Artwork? {
		val artwork = CoverArtwork()
		artwork.setFromFile(image)
		if (artwork.getMimeType().isNullOrEmpty()) {
			return null
		}
		return artwork
	}

	/** 取音频文件的 tag，没有就新建默认 tag。 */
	private fun tagOf(audio : AudioFile) : Tag {
		// The created tag is also stored on audio, so reassigning it at the caller is harmless.
		return audio.tag ?: audio.createDefaultTag().also { audio.tag = it }
	}

	/** 去掉 file:// 前缀。 */
	internal fun clean(p : String) : String {
		return if (p.startsWith("file://")) p.substring(7) else p
	}

	/** 把Throwable 译成给用户看的原文：权限类专门提示开「所有文件访问」，其余带出原始 message。 */
	private fun hint(e : Throwable) : String {
		// Lowercasing is only for matching; the returned text keeps the original message, or the
		// class name when the message is null.
		val detail = (e.message ?: e::class.java.simpleName).lowercase()
		if (detail.contains("permission") || detail.contains("eacces")) {
			return "没有写入权限：需要打开「所有文件访问」"
		}
		return "写入失败：" + (e.message ?: e::class.java.simpleName)
	}
}
