// The device stand-in's cover-art search (Etc/CoverArt/Search): the device searches the sites the
// app offers for it; here each site holds the same small set of album images of the stand-in's own,
// served by its image port under the site's name. A search matches the keyword against the
// album's title and the artist against its artist (word by word, either way round; a keyword that
// names no album of the artist finds all of the artist's albums), and answers a page at a time,
// with the NextUrl that asks for the next page.
package stubs

import org.json.JSONArray
import org.json.JSONObject

class CoverArtSearch(private val device: MusicServerStub) {
    /** An album's images: its title, its artist and how many images of it the sites hold. */
    class Album(val title: String, val artist: String, val images: Int)

    val albums = listOf(
        Album("Harbour Lights", "The Quiet Harbour", 6),
        Album("Low Tide", "The Quiet Harbour", 2),
        Album("Glass Orchard", "Mira Vale", 2),
        Album("Winter Roads", "Northbound Trio", 1),
        Album("Sketches", "Elin Sarto", 1))
    val sites = listOf("Google", "Bing", "Amazon", "Gracenote")
    val pageSize = 4

    private fun words(text: String) = text.lowercase().split(Regex("[^\\p{L}\\p{N}]+")).filter { it.isNotEmpty() }.toSet()

    /** A name matches what was asked when one holds all the other's words (blank asks for anything). */
    private fun matches(name: String, asked: String) = words(asked).let { it.isEmpty() || words(name).containsAll(it) || it.containsAll(words(name)) }

    /** The images a site finds for this keyword and artist: each one's image and thumbnail URL. */
    fun find(site: String, keyword: String, artist: String): List<Pair<String, String>> =
        albums.filter { matches(it.artist, artist) }.let { byArtist ->
            // no title matching the keyword: the artist's albums
            byArtist.filter { matches(it.title, keyword) }.ifEmpty { if (artist.isBlank()) emptyList() else byArtist }
        }.flatMap { a ->
            val base = "http://127.0.0.1:${device.imagePort}/CoverArt/$site/${a.title.replace(' ', '_')}"
            (1..a.images).map { "$base/$it.jpg" to "$base/$it/Thum.jpg" }
        }

    fun answer(req: JSONObject): JSONObject {
        val site = req.optString("Site")
        if (site !in sites) return fail("Unknown site $site")
        val keyword = req.optString("Search1")
        val artist = req.optString("Search2")
        if (keyword.isBlank() && artist.isBlank()) return fail("Enter a keyword or an artist")
        val found = find(site, keyword, artist)
        val start = Regex("start=(\\d+)").find(req.optString("NextUrl"))?.groupValues?.get(1)?.toInt() ?: 0
        val page = found.drop(start).take(pageSize)
        val next = if (start + pageSize < found.size) "http://127.0.0.1:${device.httpPort}/CoverArt/$site?start=${start + pageSize}" else ""
        return JSONObject().put("success", true).put("NextUrl", next)
            .put("Urls", JSONArray(page.map { JSONObject().put("Image", it.first).put("Thum", it.second) }))
    }
}
