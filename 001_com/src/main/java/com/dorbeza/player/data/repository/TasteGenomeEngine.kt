/*
 * Infers a seven-part genome for a title from its metadata with ordered keyword rules, caches it
 * in the database, and uses it to build and query a per-dimension taste profile. extractGenome
 * returns the cached genome for a key or infers and stores one. updateProfile decays the profile,
 * then adds weight for a genome's dimensions, and calculateAffinity sums that weight.
 * getTopRecommendations ranks only rows that already have a cached genome, so extractGenome must
 * run for a title before it can be recommended. All database work runs on Dispatchers.IO.
 */
package com.dorbeza.player.data.repository

import com.dorbeza.player.data.database.DorbeZaDatabase
import com.dorbeza.player.data.metadata.VodMetadata
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object TasteGenomeEngine {

    suspend fun extractGenome(titleKey: String, metadata: VodMetadata, db: DorbeZaDatabase): MovieGenome = withContext(Dispatchers.IO) {
        // On a cache hit the stored values are returned as they are, with nulls turned into empty
        // strings, and nothing is inferred or written.
        val cache = db.dorbeZaDatabaseQueries.getMovieGenome(titleKey).executeAsOneOrNull()
        if (cache != null) {
            return@withContext MovieGenome(
                archetype = cache.archetype ?: "",
                emotion = cache.emotion ?: "",
                setting = cache.setting ?: "",
                tone = cache.tone ?: "",
                genreAffinity = cache.genreAffinity ?: "",
                era = cache.era ?: "",
                maturity = cache.maturity ?: ""
            )
        }

        // Rule-based inference of the 7-dimensional genome
        val text = (metadata.overview ?: "").lowercase(Locale.UK)
        // Lowercasing with a fixed locale makes the keyword checks case-insensitive on any device
        // locale.
        val genre = (metadata.genre ?: "").lowercase(Locale.UK)
        val cert = (metadata.certification ?: "").lowercase(Locale.UK)
        val year = metadata.year ?: ""

        // The branches are tested in order and the first match wins, so an overview containing
        // both "hero" and "revenge" becomes "Hero's Journey".
        val archetype = when {
            text.contains("save") || text.contains("hero") -> "Hero's Journey"
            text.contains("revenge") || text.contains("avenge") -> "Revenge"
            text.contains("survive") || text.contains("trapped") -> "Survival"
            text.contains("love") || text.contains("romance") -> "Romance"
            text.contains("steal") || text.contains("rob") || text.contains("heist") -> "Heist"
            else -> "Mystery"
        }

        val emotion = when {
            genre.contains("comedy") || text.contains("hilarious") -> "Funny"
            genre.contains("horror") || text.contains("terrifying") -> "Scary"
            genre.contains("drama") || text.contains("tragedy") -> "Thought-Provoking"
            genre.contains("action") || text.contains("explosive") -> "Exciting"
            else -> "Tense"
        }

        val setting = when {
            text.contains("space") || text.contains("alien") -> "Space"
            // The year check finds any four-digit number in the overview that is later than the
            // release year. With year "1995" and an overview mentioning "2049", 2049 > 1995 gives
            // "Future". A non-numeric year makes toIntOrNull null, so the comparison is never
            // true.
            text.contains("future") || Regex("\\b\\d{4}\\b").findAll(text).any { m -> year.take(4).toIntOrNull()?.let { m.value.toInt() > it } == true } -> "Future"
            genre.contains("fantasy") || text.contains("magic") -> "Fantasy"
            text.contains("city") || text.contains("new york") -> "Urban"
            else -> "Modern"
        }

        val tone = when {
            genre.contains("thriller") || text.contains("dark") -> "Dark"
            genre.contains("epic") || text.contains("war") -> "Epic"
            genre.contains("family") || text.contains("kids") -> "Lighthearted"
            else -> "Grounded"
        }

        // Only the year prefix is checked, so "1975", an empty year or any non-numeric text falls
        // through to "Classic".
        val era = when {
            year.startsWith("198") -> "80s"
            year.startsWith("199") -> "90s"
            year.startsWith("200") -> "00s"
            year.startsWith("201") -> "10s"
            year.startsWith("202") -> "20s"
            else -> "Classic"
        }

        val maturity = when {
            // The word-boundary regex matches a standalone "r", as in "rated r". "tv-ma" matches
            // through "ma", while "pg-13" matches none of these and is rated "Teen".
            Regex("\\br\\b").containsMatchIn(cert) || cert.contains("18") || cert.contains("ma") -> "Adult"
            cert.contains("pg") || cert.contains("12") -> "Teen"
            else -> "General"
        }

        // genreAffinity keeps the metadata genre in its original case, or "Unknown" when it is
        // null.
        val genome = MovieGenome(
            archetype = archetype,
            emotion = emotion,
            setting = setting,
            tone = tone,
            genreAffinity = metadata.genre ?: "Unknown",
            era = era,
            maturity = maturity
        )

        // Storing the genome makes the next call for the same key return through the cache branch.
        db.dorbeZaDatabaseQueries.insertMovieGenome(
            titleKey,
            genome.archetype,
            genome.emotion,
            genome.setting,
            genome.tone,
            genome.genreAffinity,
            genome.era,
            genome.maturity
        )

        genome
    }

    suspend fun updateProfile(genome: MovieGenome, db: DorbeZaDatabase) = withContext(Dispatchers.IO) {
        // Profile keys take the form "dimension:value", for example "tone:Dark". They are built
        // the same way as in calculateAffinity so that the lookups match.
        val dimensions = listOf(
            "archetype:${genome.archetype}",
            "emotion:${genome.emotion}",
            "setting:${genome.setting}",
            "tone:${genome.tone}",
            "genre:${genome.genreAffinity}",
            "era:${genome.era}",
            "maturity:${genome.maturity}"
        )

        // Apply decay before adding new weight
        db.dorbeZaDatabaseQueries.decayTasteProfile()

        // Values that are empty or "Unknown" are skipped, so a genome with a null genre adds no
        // weight for "genre:Unknown".
        dimensions.filter { !it.substringAfter(":").equals("Unknown") && !it.substringAfter(":").isEmpty() }
            .forEach { dim ->
                val current = db.dorbeZaDatabaseQueries.getTasteProfileDimension(dim).executeAsOneOrNull()?.affinityScore ?: 0.0
                // A dimension not yet in the profile starts at 0.0, so its first update stores
                // 1.0.
                db.dorbeZaDatabaseQueries.updateTasteProfile(dim, current + 1.0)
            }
    }

    suspend fun calculateAffinity(genome: MovieGenome, db: DorbeZaDatabase): Double = withContext(Dispatchers.IO) {
        val dimensions = listOf(
            "archetype:${genome.archetype}",
            "emotion:${genome.emotion}",
            "setting:${genome.setting}",
            "tone:${genome.tone}",
            "genre:${genome.genreAffinity}",
            "era:${genome.era}",
            "maturity:${genome.maturity}"
        )

        // Up to seven stored scores are summed, and dimensions missing from the profile add 0.0.
        var score = 0.0
        dimensions.forEach { dim ->
            score += db.dorbeZaDatabaseQueries.getTasteProfileDimension(dim).executeAsOneOrNull()?.affinityScore ?: 0.0
        }
        score
    }

    suspend fun getTopRecommendations(channels: List<ChannelFavouriteRow>, db: DorbeZaDatabase): List<ChannelFavouriteRow> = withContext(Dispatchers.IO) {
        val scored = channels.mapNotNull { row ->
            val titleKey = "${row.contentType.name}|${row.name.lowercase(Locale.UK)}"
            val cache = db.dorbeZaDatabaseQueries.getMovieGenome(titleKey).executeAsOneOrNull()
            if (cache != null) {
                val genome = MovieGenome(
                    archetype = cache.archetype ?: "",
                    emotion = cache.emotion ?: "",
                    setting = cache.setting ?: "",
                    tone = cache.tone ?: "",
                    genreAffinity = cache.genreAffinity ?: "",
                    era = cache.era ?: "",
                    maturity = cache.maturity ?: ""
                )
                val affinity = calculateAffinity(genome, db)
                // The test is strict, so a genome whose only profile match scores exactly 1.0 is
                // not recommended.
                if (affinity > 1.0) { // Minimum threshold to recommend
                    row to affinity
                } else null
            } else null
        }

        // sortedByDescending is stable, so rows with equal scores keep their input order before
        // the list is cut to 15.
        scored.sortedByDescending { it.second }.take(15).map { it.first }
    }
}
