// Stand-in for the web pages the SDK shows in its dialogs (customer-service inquiry and chatbot, terms, adult
// confirmation, the sign-in page, profiles): plain HTML written from what each page is asked. The inquiry, adult-
// confirmation and terms servers all sit at the stand-in's root path, so the root tells them apart by what is posted
// (an inquiry carries vid_type, an adult confirmation a player_id). A page answers the SDK through c2s:// links.
package standin

import org.json.JSONObject

object Pages {
    fun install() {
        StandInServer.handle("/") { call ->
            val asked = call.json
            when {
                asked.has("vid_type") -> inquiry(asked)
                asked.has("player_id") -> adultConfirm(asked)
                else -> terms(asked)
            }
        }
        StandInServer.handle("/chat/cs") { call ->
            page("Chatbot", "<p>Chat for player ${esc(call.query["vid"])}</p><p>Context: ${esc(call.query["param"])}</p>")
        }
        StandInServer.handle("/view/idp") { call ->
            val did = call.json.optString("did")
            if (did !in AuthV4Server.dids) page("Sign in", "<p>Unknown device.</p>", 403)
            else page("Sign in", AuthV4Server.idps.joinToString("") { idp ->
                "<p><a href=\"c2s://signin?idp=${esc(idp)}\">Sign in with ${esc(idp)}</a></p>"
            })
        }
        StandInServer.handle("/v4/view/profile/information") { call ->
            val player = AuthV4Server.players[call.json.optLong("player_id")]
                ?: return@handle page("Profile", "<p>No such player.</p>", 404)
            val own = call.json.optString("vid") == player.id.toString()
            page("Profile", "<h2>${esc(player.nickname)}</h2><p>Player ${player.id}</p>" +
                "<p>Linked: ${esc(player.links.keys.joinToString(", "))}</p>" + (if (own) "<p>This is you.</p>" else ""))
        }
    }

    /** The inquiry form for the player, its own inquiries (anchor INQUIRIES), or for a chatbot request the chat page. */
    private fun inquiry(asked: JSONObject): StandInServer.Reply {
        val vid = asked.optString("vid")
        val who = if (vid.isBlank()) "a guest who is not signed in" else "player $vid"
        asked.optString("chatbot").takeIf { it.isNotBlank() }?.let { chatbot ->
            val param = JSONObject(chatbot).opt("param")?.toString() ?: ""
            val to = "/chat/cs?vid=${enc(vid)}&param=${enc(param)}"
            return StandInServer.Reply(302, "", "text/html", mapOf("Location" to to))
        }
        return if (asked.optString("anchor") == "INQUIRIES") page("My inquiries", "<p>Inquiries of $who.</p>")
        else page("Inquiry", "<p>Inquiry from $who (${esc(asked.optString("game_language"))}, " +
            "${esc(asked.optString("hive_theme"))} theme).</p><textarea></textarea>" +
            "<p><a href=\"c2shub://getpicture?type=gallery\">Attach a picture</a></p>")
    }

    /** The adult confirmation of the player: confirming answers code 0, declining code 1. */
    private fun adultConfirm(asked: JSONObject): StandInServer.Reply {
        val player = AuthV4Server.players[asked.optLong("player_id")]
            ?: return page("Adult confirmation", "<p><a href=\"c2s://adultconfirm?code=2&message=unknown%20player\">Close</a></p>", 404)
        return page("Adult confirmation", "<p>${esc(player.nickname)}, are you an adult?</p>" +
            "<p><a href=\"c2s://adultconfirm?code=0\">Yes</a></p>" +
            "<p><a href=\"c2s://adultconfirm?code=1&message=not%20an%20adult\">No</a></p>")
    }

    /** The game's terms in the game's language. */
    private fun terms(asked: JSONObject): StandInServer.Reply =
        page("Terms", "<p>Terms of service of app ${esc(asked.optString("appid"))} " +
            "in ${esc(asked.optString("game_language"))}.</p>")

    private fun page(title: String, body: String, status: Int = 200) = StandInServer.Reply(status,
        "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>${esc(title)}</title></head><body>" +
            "<h1>${esc(title)}</h1>$body</body></html>", "text/html; charset=utf-8")

    private fun esc(text: String?) = (text ?: "").replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    private fun enc(text: String) = java.net.URLEncoder.encode(text, "UTF-8")
}
