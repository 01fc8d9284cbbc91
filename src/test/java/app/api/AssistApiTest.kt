package app.api

import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.net.InetSocketAddress

/** The TTai config and game token calls against a loopback server. */
class AssistApiTest {
    private val seen = ArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = ex.requestBody.readBytes().decodeToString()
            seen += "${ex.requestMethod} ${ex.requestURI.path} ${ex.requestURI.query} $body"
            val answer = when (ex.requestURI.path) {
                "/ttai/v1/get" -> """{"code":200,"message":"ok","data":[{"id":111,"dataType":1,"value":"[]"},{"id":313,"dataType":1,"value":"http://x/list"}]}"""
                "/auth/v1/combine/token/request" -> """{"code":200,"data":"token-42"}"""
                else -> """{"code":404,"message":"none"}"""
            }.toByteArray()
            ex.sendResponseHeaders(200, answer.size.toLong())
            ex.responseBody.use { it.write(answer) }
        }
        start()
    }
    private val api = Retrofit.Builder()
        .baseUrl("http://127.0.0.1:${server.address.port}/")
        .addConverterFactory(GsonConverterFactory.create())
        .build().create(AssistApi::class.java)

    @After
    fun stop() = server.stop(0)

    @Test
    fun ttaiConfigsAndGameToken() = runBlocking {
        val configs = api.getTtaiConfig("111,313")
        assertEquals(listOf(111, 313), configs.data!!.map { it.id })
        assertEquals("http://x/list", configs.data!![1].value)
        val token = api.getCombineToken(mapOf("gameId" to 42L))
        assertEquals("token-42", token.data)
        assertEquals("GET /ttai/v1/get ids=111,313 ", seen[0])
        assertEquals("POST /auth/v1/combine/token/request null {\"gameId\":42}", seen[1])
    }
}
