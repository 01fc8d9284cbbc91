package plugin

import org.json.JSONObject
import java.net.HttpURLConnection

/** Reads the JSON body of a GET made by httpGet. */
internal class JsonHttpReader(private val connection: HttpURLConnection) {
    fun read(): JSONObject = connection.inputStream.use { JSONObject(it.readText(false)) }
}
