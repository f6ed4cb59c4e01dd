// Stand-in of the device's SMB client, for tests and the start example: the network it sees (a few
// workgroups, their servers with documentation-range addresses, and each server's shares; one
// server takes only its own account) and the shares the user added, each a folder in the
// storage's Network root. It answers the Smb commands from this state.
package stubs

import org.json.JSONArray
import org.json.JSONObject
import java.io.File

class NetworkShares(private val folder: File) {
    private class Server(val name: String, val ip: String, val shares: List<String>, val account: Pair<String, String>? = null)

    private val network = mapOf(
        "WORKGROUP" to listOf(Server("NAS", "192.0.2.10", listOf("music", "backup")),
            Server("STUDIO-PC", "192.0.2.11", listOf("mixes"), "mira" to "harbour")),
        "HOME" to listOf(Server("MEDIA", "192.0.2.20", listOf("library"))))
    /** The shares added, by nickname: the fields Smb/Set sent. */
    val added = LinkedHashMap<String, JSONObject>()

    private fun server(req: JSONObject) =
        network[req.optString("Workgroup")]?.firstOrNull { it.name == req.optString("Server") || it.ip == req.optString("IpAddr") }

    fun answer(cmd: String, req: JSONObject): JSONObject? = when (cmd) {
        "Smb/Workgroup" -> ok().put("Result", JSONArray(network.keys))
        "Smb/Server" -> network[req.optString("Workgroup")]?.let { list ->
            ok().put("Result", JSONArray(list.map { JSONObject().put("Server", it.name).put("IP", it.ip) }))
        } ?: fail("No workgroup " + req.optString("Workgroup"))
        "Smb/Share" -> server(req).let { s ->
            when {
                s == null -> fail("No server " + req.optString("Server"))
                s.account != null && s.account != req.optString("User") to req.optString("Password") -> fail("Access denied")
                else -> ok().put("Result", JSONArray(s.shares))
            }
        }
        "Smb/Set" -> {
            val old = req.optString("Name")
            val nick = req.optString("Nickname")
            val s = server(req)
            when {
                s == null || req.optString("Share") !in s.shares -> fail("No share " + req.optString("Path"))
                nick != old && nick in added -> fail("$nick already exists")
                else -> {
                    val info = JSONObject()
                    for (k in listOf("Workgroup", "Server", "IpAddr", "Share", "User", "Password", "Nickname", "Path")) info.put(k, req.optString(k))
                    if (old in added) { added.remove(old); File(folder, old).renameTo(File(folder, nick)) }
                    added[nick] = info
                    File(folder, nick).mkdirs()
                    ok()
                }
            }
        }
        "Smb/Info" -> added[req.optString("Name")]?.let { JSONObject(it.toString()).put("success", true) } ?: fail("No share " + req.optString("Name"))
        "Smb/Del" -> added.remove(req.optString("Name"))?.let { File(folder, req.optString("Name")).deleteRecursively(); ok() }
            ?: fail("No share " + req.optString("Name"))
        else -> null
    }
}
