/*
 * Stand-in for the provider's panel server, which can't be had here: a small HTTP server on this
 * machine answering from panel.json, profile.yaml and the start image start.png beside this file. The init, backup init,
 * region and /v1/config answers are plain; the others that the app decodes are Base64 of RC4.
 * Login sets the uid, email, key, ip and expire_in cookies; /v1/userinfo and /v1/link answer only
 * for them. "{base}" in the data stands for the address the app reached the server at.
 */
package panel

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class PanelServer(private val dir: File = File("stubs/panel")) : AutoCloseable {
    private val data = JsonParser.parseString(File(dir, "panel.json").readText()).asJsonObject
    private val users = data.getAsJsonObject("users")
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The word the region check answers. */
    var region: String = data["region"].asString

    /** Where set, what login answers in place of its own answer. */
    var loginAnswer: String? = null

    val base: String
        get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    override fun close() = server.stop(0)

    private fun answer(exchange: HttpExchange) {
        val base = "http://" + exchange.requestHeaders.getFirst("Host")
        val user = exchange.requestHeaders.getFirst("Cookie")?.let { header ->
            val cookies = header.split(";").associate { it.trim().substringBefore("=") to it.substringAfter("=") }
            users.entrySet().map { it.value.asJsonObject }
                .find { it["uid"].asString == cookies["uid"] && it["key"].asString == cookies["key"] }
        }
        val (status, body) = when (exchange.requestURI.path) {
            "/init", "/backup-init" -> 200 to base
            "/region" -> 200 to region
            "/v1/config" -> 200 to data["config"].toString()
            "/v1/login" -> 200 to encode(loginAnswer ?: login(exchange, base))
            "/v1/userinfo" -> if (user == null) 403 to "" else 200 to encode(info(user, base).toString())
            "/v1/broadcast" -> 200 to encode(data["notice"].toString().replace("{base}", base))
            "/v1/link" -> if (user == null) 403 to "" else 200 to File(dir, "profile.yaml").readText()
            "/start.png" -> 200 to File(dir, "start.png")
            else -> 404 to ""
        }
        val bytes = if (body is File) body.readBytes() else body.toString().toByteArray()
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.write(bytes)
    }

    private fun login(exchange: HttpExchange, base: String): String {
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").associate {
            URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8")
        }
        val user = users[form["username"]]?.asJsonObject
        val answer = JsonObject()
        if (user == null || user["password"].asString != form["password"]) {
            answer.addProperty("code", 401)
            answer.addProperty("info", "用户名或密码错误")
            return answer.toString()
        }
        val cookies = mapOf(
            "uid" to user["uid"].asString, "email" to user["email"].asString, "key" to user["key"].asString,
            "ip" to "127.0.0.1", "expire_in" to (System.currentTimeMillis() / 1000 + 86400).toString()
        )
        cookies.forEach { (name, value) -> exchange.responseHeaders.add("Set-Cookie", "$name=$value; Path=/") }
        answer.addProperty("code", 200)
        answer.addProperty("info", "登录成功")
        answer.add("data", info(user, base))
        return answer.toString()
    }

    private fun info(user: JsonObject, base: String) =
        JsonParser.parseString(user["info"].toString().replace("{base}", base))

    private fun encode(text: String): String {
        val cipher = Cipher.getInstance("RC4")
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(RC4_KEY.toByteArray(), "RC4"))
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.toByteArray()))
    }

    companion object {
        /** The key HandlerResultCallback decodes with. */
        const val RC4_KEY = "RC4_KEY_PLACEHOLDER"
    }
}
