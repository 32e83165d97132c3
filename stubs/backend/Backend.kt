// Stand-in for the company's REST backend, for runs and tests on this machine: only the endpoints
// that the app calls, on 127.0.0.1. Users, installations and checkpoints come from datos.json; it
// issues and checks signed access and refresh tokens, and keeps and prints the rounds it accepts.
// Settings (system properties): backend.port (8000), backend.data (stubs/backend/datos.json),
// backend.accessSeconds (300), backend.refreshSeconds (86400).
package backend

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class Backend(
    datos: File = File(System.getProperty("backend.data", "stubs/backend/datos.json")),
    private val accessSeconds: Long = System.getProperty("backend.accessSeconds", "300").toLong(),
    private val refreshSeconds: Long = System.getProperty("backend.refreshSeconds", "86400").toLong()
) {
    class Checkpoint(val id: Int, val nombre: String, val codigo_qr: String)
    class Instalacion(val id: Int, val nombre: String, val direccion: String, val checkpoints: MutableList<Checkpoint>)
    class Usuario(
        val id: Int, val username: String, val password: String, val name: String, val role: String,
        val email: String, val dni: String, val empresa: Int, val instalacion: Int
    )
    class Datos(val usuarios: List<Usuario>, val instalaciones: List<Instalacion>)

    private val gson = Gson()
    val datos: Datos = gson.fromJson(datos.readText(), Datos::class.java)
    val rondas = CopyOnWriteArrayList<JsonObject>()
    private val secreto = ByteArray(32).also { SecureRandom().nextBytes(it) }
    private var server: HttpServer? = null

    /** Starts listening; port 0 takes a free one. Returns the port. */
    fun start(port: Int): Int {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/") { atender(it) }
        s.start()
        server = s
        return s.address.port
    }

    fun stop() {
        server?.stop(0)
    }

    private class Respuesta(val codigo: Int, val cuerpo: Any)

    private fun error(codigo: Int, mensaje: String) = Respuesta(codigo, mapOf("detail" to mensaje))

    private fun atender(ex: HttpExchange) {
        val respuesta = try {
            val ruta = ex.requestURI.path
            val cuerpo = if (ex.requestMethod == "POST") ex.requestBody.readBytes().toString(Charsets.UTF_8) else ""
            when {
                ex.requestMethod == "POST" && ruta == "/api/token/" -> login(leer(cuerpo))
                ex.requestMethod == "POST" && ruta == "/api/token/refresh/" -> refrescar(leer(cuerpo))
                else -> {
                    val header = ex.requestHeaders.getFirst("Authorization") ?: ""
                    val usuario = usuarioDelToken(header.removePrefix("Bearer "), "access")
                    if (usuario == null || !header.startsWith("Bearer ")) error(401, "Token inválido o vencido")
                    else protegida(ex.requestMethod, ruta, usuario, cuerpo)
                }
            }
        } catch (e: RuntimeException) {
            // JSON mal formado o con campos de otro tipo
            error(400, "Datos inválidos")
        }
        val bytes = gson.toJson(respuesta.cuerpo).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(respuesta.codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun leer(cuerpo: String): JsonObject =
        gson.fromJson(cuerpo, JsonObject::class.java) ?: throw JsonParseException("vacío")

    private fun texto(json: JsonObject, campo: String): String? =
        json.get(campo)?.takeIf { it.isJsonPrimitive }?.asString

    private fun login(json: JsonObject): Respuesta {
        val usuario = datos.usuarios.find {
            it.username == texto(json, "username") && it.password == texto(json, "password")
        } ?: return error(401, "Credenciales inválidas")
        return Respuesta(200, mapOf("access" to token(usuario.id, "access"), "refresh" to token(usuario.id, "refresh")))
    }

    private fun refrescar(json: JsonObject): Respuesta {
        val usuario = usuarioDelToken(texto(json, "refresh") ?: "", "refresh")
            ?: return error(401, "Token de refresco inválido o vencido")
        return Respuesta(200, mapOf("access" to token(usuario.id, "access")))
    }

    private fun protegida(metodo: String, ruta: String, usuario: Usuario, cuerpo: String): Respuesta {
        val id = Regex("/api/(instalaciones|usuarios)/(\\d+)/").matchEntire(ruta)?.groupValues?.get(2)?.toInt()
        return when {
            metodo == "GET" && ruta == "/api/instalaciones/" ->
                Respuesta(200, datos.instalaciones.map { mapOf("id" to it.id, "nombre" to it.nombre) })
            metodo == "GET" && ruta == "/api/usuarios/me/" -> Respuesta(200, mapOf(
                "id" to usuario.id, "name" to usuario.name, "role" to usuario.role,
                "email" to usuario.email, "dni" to usuario.dni
            ))
            metodo == "GET" && id != null && ruta.startsWith("/api/instalaciones/") ->
                datos.instalaciones.find { it.id == id }?.let { Respuesta(200, it) }
                    ?: error(404, "Instalación no encontrada")
            metodo == "GET" && id != null ->
                datos.usuarios.find { it.id == id }?.let {
                    Respuesta(200, mapOf("id" to it.id, "user" to it.username, "empresa" to it.empresa, "instalacion" to it.instalacion))
                } ?: error(404, "Usuario no encontrado")
            metodo == "POST" && ruta == "/api/rondas/finalizar/" -> finalizarRonda(leer(cuerpo), usuario)
            else -> error(404, "No encontrado")
        }
    }

    private fun finalizarRonda(ronda: JsonObject, usuario: Usuario): Respuesta {
        val instalacion = datos.instalaciones.find { it.id == ronda.get("instalacion")?.asInt }
            ?: return error(400, "La instalación no existe")
        if (listOf("fecha", "hora_inicio", "hora_fin").any { texto(ronda, it).isNullOrBlank() }) {
            return error(400, "Faltan la fecha o las horas de la ronda")
        }
        val escaneos = ronda.getAsJsonArray("escaneos") ?: return error(400, "Faltan los escaneos")
        for (escaneo in escaneos) {
            val qr = texto(escaneo.asJsonObject, "codigo_qr")
            if (instalacion.checkpoints.none { it.codigo_qr == qr }) {
                return error(400, "El código QR $qr no pertenece a la instalación")
            }
        }
        ronda.addProperty("usuario", usuario.id)
        rondas.add(ronda)
        println(gson.toJson(ronda))
        return Respuesta(201, mapOf("id" to rondas.size))
    }

    // Token: base64url("usuario:tipo:vence") + "." + HMAC-SHA256 firma
    private fun token(usuarioId: Int, tipo: String): String {
        val segundos = if (tipo == "access") accessSeconds else refreshSeconds
        val datos = "$usuarioId:$tipo:${System.currentTimeMillis() / 1000 + segundos}".toByteArray()
        return "${b64(datos)}.${b64(firma(datos))}"
    }

    private fun usuarioDelToken(token: String, tipo: String): Usuario? {
        val partes = token.split(".")
        if (partes.size != 2) return null
        val datos = try {
            Base64.getUrlDecoder().decode(partes[0]) to Base64.getUrlDecoder().decode(partes[1])
        } catch (e: IllegalArgumentException) {
            return null
        }
        if (!MessageDigest.isEqual(firma(datos.first), datos.second)) return null
        val (id, tipoToken, vence) = String(datos.first).split(":")
        if (tipoToken != tipo || vence.toLong() <= System.currentTimeMillis() / 1000) return null
        return this.datos.usuarios.find { it.id == id.toInt() }
    }

    private fun firma(datos: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secreto, "HmacSHA256")) }.doFinal(datos)

    private fun b64(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
}

fun main() {
    val port = Backend().start(Integer.getInteger("backend.port", 8000))
    println("Backend stand-in en http://127.0.0.1:$port/")
}
