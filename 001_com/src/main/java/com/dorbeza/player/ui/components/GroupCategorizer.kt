package com.dorbeza.player.ui.components

/**
 * Returns a short prefix, a keyword category, an uppercased letter code, or "Other".
 */
fun extractCategory(groupName: String): String {
    // Split once on the first of the common category separators |, : or -
    val parts = groupName.split("|", ":", "-", limit = 2)
    // A prefix under 15 characters wins even if empty, so "|MOVIES" yields "".
    if (parts.size > 1) {
        var first = parts[0].trim()
        // Typical IPTV groups look like "NL: ENTERTAINMENT" or "US| MOVIES" -> take the country prefix.
        // We'll trim and return the first part if it seems like a prefix (shorter than 15 characters)
        if (first.length < 15) return first
    }
    
    // Fallback heuristics
    val name = groupName.uppercase()
    // Checks run in order on the uppercased name, so "SPORT MOVIES" becomes "Sports".
    if (name.contains("SPORT")) return "Sports"
    if (name.contains("MOVIE") || name.contains("VOD") || name.contains("CINEMA") || name.contains("FILM")) return "Movies"
    if (name.contains("SERIES") || name.contains("TV SHOW")) return "Series"
    if (name.contains("KID") || name.contains("CHILD") || name.contains("CARTOON")) return "Kids"
    if (name.contains("NEWS")) return "News"
    if (name.contains("MUSIC")) return "Music"
    if (name.contains("DOCUM")) return "Documentary"
    
    // Pick first word as default if it looks like a code (e.g. "NL" or "USA")
    val code = parts[0].trim()
    // With no separator, parts[0] is the whole name: "usa" gives "USA", and an empty name stays
    // empty.
    if (code.length <= 4 && code.all { it.isLetter() }) return code.uppercase()
    
    return "Other"
}

fun categoryFlag(category: String): String? {
    // Matches codes and English names case-insensitively; keyword categories such as "Sports" get
    // null.
    return when (category.uppercase()) {
        "AU", "AUSTRALIA" -> "🇦🇺"
        "BG", "BULGARIA" -> "🇧🇬"
        "CA", "CANADA" -> "🇨🇦"
        "DE", "GERMANY" -> "🇩🇪"
        "DK", "DENMARK" -> "🇩🇰"
        "ES", "SPAIN" -> "🇪🇸"
        "EU", "EUROPE" -> "🇪🇺"
        "FI", "FINLAND" -> "🇫🇮"
        "FR", "FRANCE" -> "🇫🇷"
        "GB", "UK" -> "🇬🇧"
        "GR", "GREECE" -> "🇬🇷"
        "HR", "CROATIA" -> "🇭🇷"
        "HU", "HUNGARY" -> "🇭🇺"
        "IE", "IRELAND" -> "🇮🇪"
        "IT", "ITALY" -> "🇮🇹"
        "MD", "MOLDOVA" -> "🇲🇩"
        "NL", "NETHERLANDS" -> "🇳🇱"
        "NO", "NORWAY" -> "🇳🇴"
        "PL", "POLAND" -> "🇵🇱"
        "PT", "PORTUGAL" -> "🇵🇹"
        "RO", "ROMANIA" -> "🇷🇴"
        "RS", "SERBIA" -> "🇷🇸"
        "SE", "SWEDEN" -> "🇸🇪"
        "TR", "TURKEY" -> "🇹🇷"
        "US", "USA" -> "🇺🇸"
        else -> null
    }
}
