// Stand-in server's device-management and SMS endpoints (the sign-in server's /device/* and /sms/*): it keeps, per
// player signed in through AuthV4Server, the device-management user (phone number, devices), issues the signatures
// the changing calls need and the SMS codes (kept in an inbox instead of sent), answering each call from what it
// was sent.
package standin

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object DeviceManagement {
    class Device(val key: String, val os: String, val model: String, var name: String, val addDate: String)

    /** A player's device-management user: the phone number it gave (may be none) and its devices in the order added. */
    class User(var phoneCode: String?, var phoneNumber: String?) {
        val devices: MutableMap<String, Device> = linkedMapOf()
    }

    /** A code sent by SMS, waiting to be verified. */
    private class Sms(val playerId: Long, val code: String)

    /** Answer codes of these endpoints (besides 0). */
    const val NO_USER = 301
    const val NO_DEVICE = 302
    const val DEVICE_LIMIT = 303
    const val WRONG_CODE = 304
    const val INVALID_SIGNATURE = 305
    const val INVALID_PARAM = 306
    const val USER_EXISTS = 307

    val users: MutableMap<Long, User> = java.util.concurrent.ConcurrentHashMap()
    /** The codes sent, by phone ("<code> <number>"): what the phone would receive. */
    val inbox: MutableMap<String, String> = java.util.concurrent.ConcurrentHashMap()
    /** How many devices one user may register (server configuration; a test may change it). */
    var maxDeviceCount = 5
    /** Signatures issued (by device/get and sms/verify) to each player. */
    private val signatures: MutableMap<String, Long> = java.util.concurrent.ConcurrentHashMap()
    private val sentCodes: MutableMap<String, Sms> = java.util.concurrent.ConcurrentHashMap()
    private val random = java.security.SecureRandom()

    /** Registers a user for [playerId] with the given devices (key to name), as another device of the player did. */
    fun addUser(playerId: Long, vararg devices: Pair<String, String>): User = User(null, null).also { user ->
        devices.forEach { (key, name) -> user.devices[key] = Device(key, "android", "test-model", name, now()) }
        users[playerId] = user
    }

    fun install() {
        users.clear()
        inbox.clear()
        signatures.clear()
        sentCodes.clear()
        maxDeviceCount = 5

        handle("/device/get") { player, _ ->
            val user = users[player.id]
            val data = JSONObject().put("has_user", user != null).put("max_device_count", maxDeviceCount)
                .put("signature", issue(player.id))
            if (user != null) {
                data.put("phone_number", masked(user.phoneNumber))
                data.put("device_list", JSONArray(user.devices.values.map { device ->
                    JSONObject().put("device_key", device.key).put("os", device.os).put("device_model", device.model)
                        .put("device_name", device.name).put("add_date", device.addDate)
                }))
            }
            StandInServer.ok(JSONObject().put("data", data))
        }
        handle("/device/set-user") { player, json ->
            val key = json.text("device_key")
            when {
                !signed(player, json) -> StandInServer.fail(INVALID_SIGNATURE, "invalid signature")
                users.containsKey(player.id) -> StandInServer.fail(USER_EXISTS, "the player already has a user")
                key == null -> StandInServer.fail(INVALID_PARAM, "device_key is missing")
                else -> {
                    val user = User(json.text("phone_code"), json.text("phone_number"))
                    user.devices[key] = deviceOf(key, json)
                    users[player.id] = user
                    StandInServer.ok()
                }
            }
        }
        handle("/device/modify-user") { player, json ->
            val user = users[player.id]
            val key = json.text("device_key")
            when {
                !signed(player, json) -> StandInServer.fail(INVALID_SIGNATURE, "invalid signature")
                user == null -> StandInServer.fail(NO_USER, "the player has no user")
                key != null && !user.devices.containsKey(key) -> StandInServer.fail(NO_DEVICE, "no such device")
                else -> {
                    json.text("phone_number")?.let { user.phoneCode = json.text("phone_code"); user.phoneNumber = it }
                    if (key != null) json.text("device_name")?.let { user.devices.getValue(key).name = it }
                    StandInServer.ok()
                }
            }
        }
        handle("/device/delete-user") { player, json ->
            when {
                !signed(player, json) -> StandInServer.fail(INVALID_SIGNATURE, "invalid signature")
                users.remove(player.id) == null -> StandInServer.fail(NO_USER, "the player has no user")
                else -> StandInServer.ok()
            }
        }
        handle("/device/add") { player, json ->
            val user = users[player.id]
            val key = json.text("device_key")
            when {
                !signed(player, json) -> StandInServer.fail(INVALID_SIGNATURE, "invalid signature")
                user == null -> StandInServer.fail(NO_USER, "the player has no user")
                key == null -> StandInServer.fail(INVALID_PARAM, "device_key is missing")
                !user.devices.containsKey(key) && user.devices.size >= maxDeviceCount ->
                    StandInServer.fail(DEVICE_LIMIT, "$maxDeviceCount devices are registered")
                else -> {
                    user.devices[key] = deviceOf(key, json)
                    StandInServer.ok()
                }
            }
        }
        handle("/device/delete") { player, json ->
            val user = users[player.id]
            when {
                user == null -> StandInServer.fail(NO_USER, "the player has no user")
                user.devices.remove(json.text("device_key")) == null -> StandInServer.fail(NO_DEVICE, "no such device")
                else -> StandInServer.ok()
            }
        }
        handle("/sms/send") { player, json ->
            val phoneCode = json.text("phone_code")
            val phoneNumber = json.text("phone_number")
            if (phoneCode == null || phoneNumber == null) return@handle StandInServer.fail(INVALID_PARAM, "phone number is missing")
            val code = String.format(Locale.US, "%06d", random.nextInt(1_000_000))
            val signature = "sms-${UUID.randomUUID()}"
            sentCodes[signature] = Sms(player.id, code)
            inbox["$phoneCode $phoneNumber"] = code
            StandInServer.ok(JSONObject().put("data", JSONObject().put("signature", signature)))
        }
        handle("/sms/verify") { player, json ->
            val sent = sentCodes[json.optString("signature")]
            when {
                sent == null || sent.playerId != player.id -> StandInServer.fail(INVALID_SIGNATURE, "no such code was sent")
                sent.code != json.optString("code") -> StandInServer.fail(WRONG_CODE, "wrong code")
                else -> {
                    sentCodes.remove(json.optString("signature"))
                    StandInServer.ok(JSONObject().put("data", JSONObject().put("signature", issue(player.id))))
                }
            }
        }
    }

    /** Answers [path] for the player whose token the call carries (with the app id), else refuses the session. */
    private fun handle(path: String, answer: (AuthV4Server.Player, JSONObject) -> StandInServer.Reply) {
        StandInServer.handle(path) { call ->
            val player = AuthV4Server.players[call.json.optLong("player_id")]
            when {
                call.json.optString("appid").isEmpty() -> StandInServer.fail(-2, "appid is missing")
                player == null || call.headers["authorization"] != player.token ->
                    StandInServer.fail(AuthV4Server.INVALID_SESSION, "invalid session")
                else -> answer(player, call.json)
            }
        }
    }

    /** A field's text, or null when it was not sent, was null or is blank. */
    private fun JSONObject.text(key: String): String? = if (isNull(key)) null else optString(key).takeIf { it.isNotBlank() }

    private fun issue(playerId: Long): String = "sig-${UUID.randomUUID()}".also { signatures[it] = playerId }

    private fun signed(player: AuthV4Server.Player, json: JSONObject) = signatures[json.optString("signature")] == player.id

    private fun deviceOf(key: String, json: JSONObject) =
        Device(key, json.optString("os"), json.optString("device_model"), json.text("device_name") ?: json.optString("device_model"), now())

    private fun masked(number: String?): String = number?.let { "*".repeat(maxOf(0, it.length - 4)) + it.takeLast(4) }.orEmpty()

    private fun now(): String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
}
