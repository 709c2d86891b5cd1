// Stand-in for Dropbox's servers (no host here), no part of the app: an HttpRequestor for the Dropbox SDK that keeps
// what files/upload sends to a path and returns it on files/download, with Dropbox's path/not_found error where
// nothing is there. Runs set it as DropboxManager.httpRequestor.
package dropbox.server

import com.dropbox.core.http.HttpRequestor

import org.json.JSONObject

import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

class LocalDropboxServer : HttpRequestor() {
    private val files = HashMap<String, ByteArray>()

    override fun doGet(url: String, headers: Iterable<Header>) = Response(404, "".byteInputStream(), emptyMap<String, List<String>>())

    override fun startPut(url: String, headers: Iterable<Header>) = startPost(url, headers)

    override fun startPost(url: String, headers: Iterable<Header>): Uploader = object : Uploader() {
        private val body = ByteArrayOutputStream()
        override fun getBody(): OutputStream = body
        override fun close() {}
        override fun abort() {}
        override fun finish() = answer(url, headers, body.toByteArray())
    }

    @Synchronized
    private fun answer(url: String, headers: Iterable<Header>, body: ByteArray): Response {
        // No Authorization header is checked here, whereas Dropbox answers 401 to a missing or
        // invalid token.
        val arg = JSONObject(headers.first { it.key == "Dropbox-API-Arg" }.value)
        val path = arg.getString("path")
        val key = path.lowercase(Locale.ROOT)
        return when {
            url.endsWith("/2/files/upload") -> {
                // Each upload replaces whatever the path held, whatever mode it asks for, whereas
                // Dropbox's default add mode leaves an existing file alone and either fails or
                // renames the upload.
                files[key] = body
                Response(200, metadata(path, body.size).byteInputStream(), emptyMap<String, List<String>>())
            }
            url.endsWith("/2/files/download") -> {
                val content = files[key]
                if (content == null)
                    Response(409, """{"error_summary":"path/not_found/","error":{".tag":"path","path":{".tag":"not_found"}}}""".byteInputStream(),
                        emptyMap<String, List<String>>())
                else
                    Response(200, content.inputStream(), mapOf("Dropbox-API-Result" to listOf(metadata(path, content.size))))
            }
            else -> Response(400, "unsupported: $url".byteInputStream(), emptyMap<String, List<String>>())
        }
    }

    private fun metadata(path: String, size: Int): String {
        val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT).apply { timeZone = TimeZone.getTimeZone("UTC") }
        val now = format.format(Date())
        return JSONObject()
            .put(".tag", "file")
            .put("name", path.substringAfterLast('/'))
            .put("id", "id:" + Integer.toHexString(path.lowercase(Locale.ROOT).hashCode()))
            .put("client_modified", now)
            .put("server_modified", now)
            .put("rev", String.format("%015x", System.nanoTime() and 0xfffffffffffffffL))
            .put("size", size)
            .put("path_lower", path.lowercase(Locale.ROOT))
            .put("path_display", path)
            .toString()
    }
}
