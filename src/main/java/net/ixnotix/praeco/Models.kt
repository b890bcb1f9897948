package net.ixnotix.praeco

/** Resolve an image URL the server sent: prefix bare paths with the site root, pass absolute URLs straight through. */
fun absoluteUrl(img: String): String = when {
    img.startsWith("http://") || img.startsWith("https://") -> img
    // Paths with a leading slash are appended directly, avoiding a double slash.
    img.startsWith("/") -> "https://app.example$img"
    else -> "https://app.example/$img"
}
