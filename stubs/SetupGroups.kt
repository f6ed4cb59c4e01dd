// Stand-in of the device's setup pages (Setup/Group, Setup/Set), for tests and the start example: the
// setup groups the Dev event offers, each a list of items with the fields the app reads (ID, Name, Type,
// RightAlign, Value, Values, Keys, Disables, Form, Forms, Volume, Ext), the values the device keeps, the
// forms it sends with their inputs, and what each item does when set: it keeps a value or a form's
// values, lists a result, runs a task, or updates the firmware and restarts the device.
package stubs

import org.json.JSONArray
import org.json.JSONObject

class SetupGroups(private val device: MusicServerStub) {
    /**
     * One setup item. type holds the app's bits: 1/2 select (Keys or labels), 4 list, 8 exec (a form),
     * 16 forms to choose from, 32 volume, 0x40 sub item, 0x80 only while stopped, 0x100 disabled,
     * 0x200 value hidden, 0x400 file, 0x800 task.
     */
    private class Item(val id: String, val name: String, val type: Int, val labels: List<String> = emptyList(),
                       val keys: List<String> = emptyList(), val disables: List<Int> = emptyList(),
                       val ext: String = "", val rightAlign: Boolean = true)

    private val groups = mapOf(
        "MUSICDB" to listOf(
            Item("MD_LOCATION", "Music DB location", 1, listOf("Internal disk", "USB disk"), listOf("HDD", "USB")),
            Item("MD_INFO", "Music DB information", 4),
            Item("MD_SCAN", "Rescan music DB", 0x800 or 0x80)),
        "CDRIPPING" to listOf(
            Item("CD_FORMAT", "Rip format", 1, listOf("FLAC", "WAV", "MP3 320 kbps", "AAC"), listOf("flac", "wav", "mp3", "aac"), listOf(3)),
            Item("CD_AUTORIP", "Auto rip", 2, listOf("Off", "On")),
            Item("CD_ENCODER", "Encoder", 0x100)),
        "AUDIO" to listOf(
            Item("AU_VOLUME", "Volume", 32),
            Item("AU_OUTPUT", "Audio output", 2 or 0x80, listOf("Analog", "Optical", "Coaxial")),
            Item("AU_TONE", "Tone control", 8),
            Item("AU_BOOTSOUND", "Startup sound", 0x400, ext = "flac")),
        "NETWORK" to listOf(
            Item("NW_INFO", "Network information", 4),
            Item("NW_IP", "IP setup", 8)),
        "SERVICE" to listOf(
            Item("SV_SAMBA", "Samba server", 8),
            Item("SV_UPNP", "UPnP server", 1, listOf("Off", "On"), listOf("0", "1"))),
        "INTERNET" to listOf(
            Item("IN_REGION", "Radio region", 2, listOf("Europe", "America", "Asia", "Oceania"), disables = listOf(3))),
        "SYSTEM" to listOf(
            Item("SY_NAME", "Device name", 8),
            Item("SY_LANG", "Language", 1, listOf("English", "Deutsch", "Français"), listOf("en", "de", "fr")),
            Item("SY_AUTOOFF", "Auto power off", 8 or 0x40),
            Item("SY_RESET", "Factory reset", 8 or 0x200)),
        "TIME" to listOf(
            Item("TM_CLOCK", "Date and time", 16),
            Item("TM_ZONE", "Time zone", 1, listOf("UTC", "Central European Time", "Eastern Time"), listOf("UTC", "CET", "EST"))),
        "FIRMWARE" to listOf(
            Item("FW_VERSION", "Firmware version", 0),
            Item("SY_FIRMWARE", "Update firmware", 8 or 0x80)),
        "BLUETOOTH" to listOf(
            Item("BT_ENABLE", "Bluetooth", 1, listOf("Off", "On"), listOf("0", "1")),
            Item("BT_PAIRED", "Paired devices", 4 or 0x40)),
        "LICENCE" to listOf(
            Item("LI_OSS", "Open source licences", 4, rightAlign = false))
    )
    private val items = groups.values.flatten().associateBy { it.id }
    /** Items whose form comes with the group (opened by the app with no request); the others' comes on Setup/Set. */
    private val localForms = setOf("AU_TONE", "SY_NAME", "SY_AUTOOFF")

    private fun defaults() = hashMapOf(
        "MD_LOCATION" to "HDD", "CD_FORMAT" to "flac", "CD_AUTORIP" to "Off", "CD_ENCODER" to "libFLAC 1.4",
        "AU_OUTPUT" to "Analog", "AU_TONE.Bass" to "0", "AU_TONE.Treble" to "0",
        "NW_IP.Mode" to "dhcp", "NW_IP.IP" to "127.0.0.1", "NW_IP.Gateway" to "127.0.0.254",
        "SV_SAMBA.Samba" to "On", "SV_SAMBA.Workgroup" to "WORKGROUP", "SV_SAMBA.Password" to "", "SV_UPNP" to "1",
        "IN_REGION" to "Europe", "SY_NAME.Name" to device.name, "SY_LANG" to "en", "SY_AUTOOFF.AutoOff" to "Off",
        "SY_AUTOOFF.OffTime" to "23:30", "TM_CLOCK.Mode" to "Internet", "TM_CLOCK.Server" to "pool.ntp.org",
        "TM_CLOCK.Date" to "2024-01-01", "TM_CLOCK.Time" to "12:00", "TM_ZONE" to "UTC", "BT_ENABLE" to "1")

    /** The kept values: an item's by its ID, a form input's by "ID.Key". */
    val values: MutableMap<String, String> = java.util.Collections.synchronizedMap(defaults())
    var firmware = "1.2.0"
        private set
    /** The firmware the device can update to. */
    var available = "1.3.0"
    val paired = arrayListOf("Headphones BT-20", "Kitchen speaker")
    private val licences = listOf("SQLite: public domain", "FLAC: BSD licence", "Jansson: MIT licence")
    private val ntpServers = listOf("pool.ntp.org", "time.example.net")

    fun answer(req: JSONObject): JSONObject {
        if (req.optString("Cmd1") == "Group") {
            val group = req.optString("ID")
            val list = groups[group]?.takeIf { group in device.setup } ?: return fail("no setup group $group")
            return ok().put("Result", JSONArray(list.map { json(it) }))
        }
        val id = req.optString("ID")
        val item = items[id] ?: return fail("no setup item $id")
        return when {
            req.optBoolean("Ok") -> submit(item, req)
            req.has("Path") -> if (req.getString("Path").endsWith(".${item.ext}")) ok().also { values[id] = req.getString("Path") }
                else fail("${item.name} takes a .${item.ext} file")
            req.has("Value") -> select(item, req.getString("Value"))
            item.type and 4 != 0 -> list(item)
            item.type and 0x800 != 0 -> ok().also { scan() }
            id == "SY_FIRMWARE" && firmware == available -> fail("The firmware is up to date ($firmware)")
            else -> form(id)?.let { ok().put("Form", it) } ?: fail("${item.name} takes no request")
        }
    }

    private fun json(item: Item): JSONObject {
        val o = JSONObject().put("ID", item.id).put("Name", item.name).put("Type", item.type).put("RightAlign", item.rightAlign)
            .put("Value", value(item))
        if (item.labels.isNotEmpty()) o.put("Values", JSONArray(item.labels))
        if (item.keys.isNotEmpty()) o.put("Keys", JSONArray(item.keys))
        if (item.disables.isNotEmpty()) o.put("Disables", JSONArray(item.disables))
        if (item.ext.isNotEmpty()) o.put("Ext", item.ext)
        if (item.type and 32 != 0) o.put("Volume", device.volume)
        if (item.id in localForms) o.put("Form", form(item.id))
        if (item.type and 16 != 0) o.put("Forms", JSONArray(clockForms()))
        return o
    }

    /** What the item's row shows. */
    private fun value(item: Item): String = when (item.id) {
        "AU_TONE" -> "Bass ${values["AU_TONE.Bass"]}, Treble ${values["AU_TONE.Treble"]}"
        "NW_IP" -> if (values["NW_IP.Mode"] == "dhcp") "DHCP" else values["NW_IP.IP"]!!
        "SV_SAMBA" -> values["SV_SAMBA.Samba"]!!
        "SY_NAME" -> values["SY_NAME.Name"]!!
        "SY_AUTOOFF" -> if (values["SY_AUTOOFF.AutoOff"] == "On") values["SY_AUTOOFF.OffTime"]!! else "Off"
        "TM_CLOCK" -> values["TM_CLOCK.Mode"]!!
        "FW_VERSION" -> firmware
        "SY_FIRMWARE" -> if (firmware == available) "" else "$available available"
        else -> values[item.id] ?: ""
    }

    private fun select(item: Item, value: String): JSONObject {
        val i = item.keys.ifEmpty { item.labels }.indexOf(value)
        if (i < 0 || i in item.disables) return fail("$value is not a choice of ${item.name}")
        values[item.id] = value
        return ok()
    }

    private fun list(item: Item): JSONObject {
        val lines = when (item.id) {
            "MD_INFO" -> listOf("Song", "Album", "Artist").map { t -> "$t: " + device.library.query("select count(*) as n from $t").getJSONObject(0).getInt("n") }
            "NW_INFO" -> listOf("IP address: " + (if (values["NW_IP.Mode"] == "dhcp") "127.0.0.1" else values["NW_IP.IP"]),
                "MAC address: ${device.macAddr}", "Name: ${values["SY_NAME.Name"]}")
            "BT_PAIRED" -> if (values["BT_ENABLE"] == "1") synchronized(paired) { ArrayList(paired) } else return fail("Bluetooth is off")
            else -> licences
        }
        return ok().put("Result", JSONArray(lines))
    }

    /** Rescans the library as a device task: one step a song, then keeps the count as the item's value. */
    private fun scan() {
        val songs = device.library.query("select Name from Song order by rowid")
        // This rescan reads nothing from storage. It only steps through the song names already in
        // the Song table, one step per song, and stores their count. A rescan on a device reads
        // its disk for music files.
        device.runTask("Scan", "Rescan music DB", songs.length(), back = true, skip = false) { i ->
            if (i == songs.length() - 1) values["MD_SCAN"] = "${songs.length()} songs"
            songs.getJSONObject(i).getString("Name")
        }
    }

    private fun input(type: Int, key: String, value: Any? = null) = JSONObject().put("Type", type).put("Key", key).put("Value", value)

    private fun form(title: String, ok: String, action: Int, vararg inputs: JSONObject) = JSONObject().put("Title", title)
        .put("Ok", JSONObject().put("Name", ok).put("Action", action)).put("Cancel", JSONObject().put("Name", "Cancel"))
        .put("Inputs", JSONArray(inputs.toList()))

    private fun slider(key: String) = input(4, key, values["AU_TONE.$key"]!!.toInt()).put("Min", -10).put("Max", 10).put("ShowLabel", true)

    private fun list(key: String, labels: List<String>, keys: List<String>, current: String) =
        input(5, key, keys.indexOf(current).coerceAtLeast(0)).put("Values", JSONArray(labels)).put("Keys", JSONArray(keys))

    private fun clockForms() = listOf(
        form("Manual", "Ok", 1, input(3, "Mode", "Manual"), input(11, "Date", values["TM_CLOCK.Date"]), input(12, "Time", values["TM_CLOCK.Time"])),
        form("Internet", "Ok", 1, input(3, "Mode", "Internet"), list("Server", ntpServers, ntpServers, values["TM_CLOCK.Server"]!!)))

    /** The item's form, built from the kept values. */
    private fun form(id: String): JSONObject? = when (id) {
        "AU_TONE" -> form("Tone control", "Ok", 1, slider("Bass"), slider("Treble"))
        "SY_NAME" -> form("Device name", "Ok", 1, input(8, "Name", values["SY_NAME.Name"]))
        "SY_AUTOOFF" -> form("Auto power off", "Ok", 1, input(10, "AutoOff", values["SY_AUTOOFF.AutoOff"]), input(9, "OffTime", values["SY_AUTOOFF.OffTime"]))
        "NW_IP" -> form("IP setup", "Ok", 1, list("Mode", listOf("DHCP", "Static"), listOf("dhcp", "static"), values["NW_IP.Mode"]!!),
            input(6, "IP", values["NW_IP.IP"]), input(6, "Gateway", values["NW_IP.Gateway"]), input(1, "", "MAC address: ${device.macAddr}"))
        "SV_SAMBA" -> form("Samba server", "Ok", 1, input(10, "Samba", values["SV_SAMBA.Samba"]),
            input(8, "Workgroup", values["SV_SAMBA.Workgroup"]), input(7, "Password", values["SV_SAMBA.Password"]))
        "SY_RESET" -> form("Factory reset", "Reset", 2, input(1, "", "Every setting returns to its default."))
        "SY_FIRMWARE" -> form("Update firmware", "Update", 1, input(1, "", "The device restarts after the update."),
            input(2, "Installed", firmware), input(2, "Available", available))
        "TM_CLOCK" -> clockForms()[1]
        else -> null
    }

    /** A form's OK: checks every input the form holds, then keeps them all (or none). */
    private fun submit(item: Item, req: JSONObject): JSONObject {
        val form = if (item.id == "TM_CLOCK") clockForms().firstOrNull { it.getString("Title") == req.optString("Mode") } else form(item.id)
        val inputs = form?.getJSONArray("Inputs") ?: return fail("${item.name} has no form")
        val kept = HashMap<String, String>()
        for (i in 0 until inputs.length()) {
            val input = inputs.getJSONObject(i)
            val key = input.getString("Key")
            if (input.getInt("Type") < 3 || key.isEmpty()) continue
            val sent = req.opt(key) ?: return fail("$key is missing")
            val value = (sent as? JSONObject)?.getString("Value") ?: sent.toString()
            when (input.getInt("Type")) {
                8 -> if (value.isBlank()) return fail("$key is required")
                6 -> if (value.split(".").let { p -> p.size != 4 || p.any { (it.toIntOrNull() ?: -1) !in 0..255 } })
                    return fail("$key is not an IP address: $value")
            }
            kept["${item.id}.$key"] = value
        }
        values.putAll(kept)
        // A firmware update in this stub installs nothing. After the restart delay, only the
        // firmware string is set to the available version.
        when (item.id) {
            "SY_FIRMWARE" -> available.let { to -> device.restart(1000) { firmware = to } }
            "SY_RESET" -> device.runTask("Reset", "Factory reset", 3) { i ->
                if (i == 2) synchronized(values) { values.clear(); values.putAll(defaults()) }
                listOf("Audio", "Network", "System")[i]
            }
        }
        return ok()
    }
}
