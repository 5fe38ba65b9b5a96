/*
 * Turns the tab-separated text that DavClient returns into typed results for listing, downloading,
 * peeking, metadata and download status. A result string that starts with "ERR\t" is a failure,
 * and its first line after that prefix becomes the message. The async wrappers run the DavClient
 * call and its parsing on the "io" dispatcher, then deliver the parsed result on "main". If
 * scheduling throws, they run the same work synchronously on the calling thread. The rest manages
 * a staging directory: it finds or creates it, measures file and tree sizes, and deletes
 * recursively.
 */
package uts.sdk.modules.mhertzDav

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.compareTo
import io.dcloud.uts.inc
import io.dcloud.uts.indexOf
import io.dcloud.uts.numberEquals
import io.dcloud.uts.plus
import io.dcloud.uts.split
import io.dcloud.uts.substring
import io.dcloud.uts.times
import io.dcloud.uts.unaryMinus
import java.io.File

/**
 * This one name is the type argument for the external files dir and also the subdirectory name
 * under the internal cache.
 */
val CACHE_DIR_NAME = "mhertz-dav"

// ---- 小工具 ----
// 字符串转 Number：支持前导负号，跳过非数字字符
fun toNum(s: String): Number {
  var neg = false
  var i: Number = 0
  if (s.length > 0 && s.substring(0, 1) == "-") {
    neg = true
    i = 1
  }
  var n: Number = 0
  val digits = "0123456789"
  while (i < s.length) {
    val d = digits.indexOf(s.substring(i, i + 1))
    if (d >= 0) n = n * 10 + d
    i++
  }
  return if (neg) -n else n
}
// 按 \t 分列，列数不足 want 时返回空数组
fun cols(line: String, want: Number): UTSArray<String> {
  val a = line.split("\t")
  // Extra columns are kept, so callers index only the first want entries.
  if (a.length < want) return UTSArray()
  return a
}
// 来自命令串的 ERR：ERR\t消息 → 消息(只取第一行)
fun errOf(text: String, fallback: String): String {
  if (numberEquals(text.indexOf("ERR\t"), 0)) {
    // The offset 4 skips the "ERR\t" prefix, so "ERR\tbad\nmore" yields "bad".
    val msg = text.substring(4)
    val nl = msg.indexOf("\n")
    return if (nl >= 0) msg.substring(0, nl) else msg
  }
  return fallback
}
fun isErr(text: String): Boolean {
  return numberEquals(text.indexOf("ERR\t"), 0)
}

// ---- 下载状态：第 1 列为 "1" 表示进行中，后两列为数字 ----
fun davDownloadStatus(): DavDlInfo {
  // Missing columns fall back to false and 0, so an empty stat string reads as idle with zero
  // counts.
  val c = DavClient.stat().split("\t")
  return DavDlInfo(
    if (c.length > 0) c[0] == "1" else false,
    if (c.length > 1) toNum(c[1]) else 0,
    if (c.length > 2) toNum(c[2]) else 0
  )
}

// ---- 列目录行解析：每行 5 列，以 \t 分隔 ----
fun parseEntries(text: String): UTSArray<DavEntry> {
  val out: UTSArray<DavEntry> = UTSArray()
  if (text.length == 0) return out
  val lines = text.split("\n")
  var i: Number = 0
  while (i < lines.length) {
    // A trailing newline leaves an empty last line with one column, which is skipped here.
    val f = cols(lines[i], 5)
    // 跳过列数不够的行
    if (numberEquals(f.length, 0)) { i++; continue }
    // Column 0 equal to "1" sets the boolean, columns 1 and 2 are numeric, and columns 3 and 4 are
    // kept as strings.
    out.push(DavEntry(f[0] == "1", toNum(f[1]), toNum(f[2]), f[3], f[4]))
    i++
  }
  return out
}

// ---- 列目录：在 io 线程执行，结果回 main 线程；调度失败时同步执行 ----
fun davListAsync(cfgJson: String, path: String, onDone: (r: DavListResult) -> Unit) {
  try {
    UTSAndroid.getDispatcher("io").async({ _ ->
      var raw = "ERR\t\u5217\u8fd9\u4e2a\u76ee\u5f55\u5931\u8d25"
      try {
        raw = DavClient.list(cfgJson, path)
      } catch (e: Throwable) {}
      // Parsing runs on the io thread, so the main thread only runs the callback.
      val parsed = if (isErr(raw)) DavListResult(false, errOf(raw, ""), UTSArray<DavEntry>())
        else DavListResult(true, "", parseEntries(raw))
      UTSAndroid.getDispatcher("main").async({ _ ->
        onDone(parsed)
      }, null)
    }, null)
  } catch (e: Throwable) {
    // This fallback runs outside any inner try, so an exception from DavClient.list propagates to
    // the caller and onDone is not called.
    val raw = DavClient.list(cfgJson, path)
    onDone(if (isErr(raw)) DavListResult(false, errOf(raw, ""), UTSArray<DavEntry>())
      else DavListResult(true, "", parseEntries(raw)))
  }
}

// ---- 下载：在 io 线程执行，结果回 main 线程；调度失败时同步执行 ----
fun davDownloadAsync(cfgJson: String, path: String, destPath: String, onDone: (r: DavGetResult) -> Unit) {
  try {
    UTSAndroid.getDispatcher("io").async({ _ ->
      var raw = "ERR\t\u4e0b\u8f7d\u5931\u8d25"
      try {
        raw = DavClient.get(cfgJson, path, destPath)
      } catch (e: Throwable) {}
      val r = parseGet(raw, destPath)
      UTSAndroid.getDispatcher("main").async({ _ ->
        onDone(r)
      }, null)
    }, null)
  } catch (e: Throwable) {
    val raw = DavClient.get(cfgJson, path, destPath)
    onDone(parseGet(raw, destPath))
  }
}
// 解析下载/读取结果串：ERR 前缀为失败，否则至少 3 列
fun parseGet(raw: String, destPath: String): DavGetResult {
  if (isErr(raw)) return DavGetResult(false, errOf(raw, "\u4e0b\u8f7d\u5931\u8d25"), 0, "")
  // On success column 0 is ignored; column 1 becomes the number and column 2 the string.
  val c = cols(raw, 3)
  if (numberEquals(c.length, 0)) return DavGetResult(false, "\u4e0b\u8f7d\u7ed3\u679c\u8bfb\u4e0d\u51fa\u6765", 0, "")
  return DavGetResult(true, "", toNum(c[1]), c[2])
}

// 取消当前下载
fun davCancelDownload() {
  DavClient.cancel()
}

// ---- peek：流程同下载，调 DavClient.peek ----
fun davPeekAsync(cfgJson: String, path: String, destPath: String, onDone: (r: DavGetResult) -> Unit) {
  try {
    UTSAndroid.getDispatcher("io").async({ _ ->
      var raw = "ERR\t\u8bfb\u8fd9\u9996\u7684\u5c01\u9762\u6ca1\u6210\u529f"
      try {
        raw = DavClient.peek(cfgJson, path, destPath)
      } catch (e: Throwable) {}
      val r = parseGet(raw, destPath)
      UTSAndroid.getDispatcher("main").async({ _ ->
        onDone(r)
      }, null)
    }, null)
  } catch (e: Throwable) {
    val raw = DavClient.peek(cfgJson, path, destPath)
    onDone(parseGet(raw, destPath))
  }
}

// ---- 本地文件元信息：在 io 线程读取，结果回 main 线程 ----
fun davMetaAsync(path: String, onDone: (m: DavMeta) -> Unit) {
  try {
    UTSAndroid.getDispatcher("io").async({ _ ->
      val m = metaOf(path)
      UTSAndroid.getDispatcher("main").async({ _ ->
        onDone(m)
      }, null)
    }, null)
  } catch (e: Throwable) {
    onDone(metaOf(path))
  }
}
fun metaOf(path: String): DavMeta {
  val c = cols(DavClient.metaOf(path), 5)
  // Fewer than five columns gives the all-empty, all-zero meta described on DavMeta.
  if (c.length < 5) return DavMeta("", "", "", 0, 0)
  return DavMeta(c[0], c[1], c[2], toNum(c[3]), toNum(c[4]))
}

// ---- 暂存区管理 ----
// 暂存目录绝对路径(外部优先)；取不到时用内部缓存目录
fun davCacheDir(): String {
  val ctx = UTSAndroid.getAppContext()
  // With no app context it returns an empty string, and the callers below treat that as zero bytes
  // or nothing to clear.
  if (ctx == null) return ""
  var d: File? = null
  try {
    d = ctx.getExternalFilesDir(CACHE_DIR_NAME)
  } catch (e: Throwable) {}
  // getExternalFilesDir can return null when external storage is unavailable, so it falls back to
  // the internal cache.
  if (d == null) d = File(ctx.getCacheDir(), CACHE_DIR_NAME)
  if (!d.exists()) {
    try {
      // A failed mkdirs is ignored, so the returned path may not exist yet.
      d.mkdirs()
    } catch (e: Throwable) {}
  }
  return d.getAbsolutePath()
}
// 单个文件字节数；不存在或是目录时为 0
fun davFileSize(path: String): Number {
  if (path.length == 0) return 0
  try {
    val f = File(path)
    if (!f.exists() || f.isDirectory()) return 0
    return f.length()
  } catch (e: Throwable) {
    return 0
  }
}
// 删单个文件，成功或本不存在返回 true
fun davDeleteFile(path: String): Boolean {
  if (path.length == 0) return false
  try {
    val f = File(path)
    if (!f.exists()) return true
    // File.delete removes only empty directories, so this returns false for a non-empty one.
    if (f.isDirectory()) return f.delete()
    return f.delete()
  } catch (e: Throwable) {
    return false
  }
}
// 暂存区总字节：递归累加
fun davCacheBytes(): Number {
  val dir = davCacheDir()
  if (dir.length == 0) return 0
  return dirBytes(File(dir))
}
fun dirBytes(dir: File): Number {
  var total: Number = 0
  val kids = dir.listFiles()
  // listFiles returns null for a non-directory or on an I/O error, and that counts as 0.
  if (kids == null) return 0
  var i = 0
  while (i < kids.size) {
    val f = kids[i]
    if (f.isDirectory()) total += dirBytes(f)
    else total += f.length()
    i++
  }
  return total
}
// 清暂存区：递归删除目录内容，返回清理前的字节数
fun davClearCache(): Number {
  val dir = davCacheDir()
  if (dir.length == 0) return 0
  // The size is measured before deletion, so the returned value can be larger than what was freed
  // if some deletes fail.
  val freed = davCacheBytes()
  val kids = File(dir).listFiles()
  if (kids != null) {
    var i = 0
    while (i < kids.size) {
      // Only the contents are removed, and the staging directory itself stays.
      deleteRec(kids[i])
      i++
    }
  }
  return freed
}
/**
 * Children are deleted first because File.delete cannot remove a non-empty directory. Each failure
 * is swallowed, so the rest of the tree is still attempted.
 */
fun deleteRec(f: File) {
  try {
    if (f.isDirectory()) {
      val kids = f.listFiles()
      if (kids != null) {
        var i = 0
        while (i < kids.size) {
          deleteRec(kids[i])
          i++
        }
      }
    }
    f.delete()
  } catch (e: Throwable) {}
}
