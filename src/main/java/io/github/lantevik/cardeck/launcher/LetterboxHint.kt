package io.github.lantevik.cardeck.launcher

/**
 * Extracts the top activity of [displayId] and its letterbox state from an activity dump.
 *
 * @return The activity, or null when the dump does not expose one.
 */
fun parseTopLetterboxActivity(
    displayId: Int,
    dump: String,
    fallbackW: Int,
    fallbackH: Int,
): LetterboxActivity? {
    // A dump that is empty or only whitespace yields null.
    if (dump.isBlank()) return null
    val lines = dump.lineSequence().toList()
    //The next display header bounds this one in the flat dump, so a focused activity for one
    //display can never be read into another.
    var sectionStart = -1
    var sectionEnd = lines.size
    for (i in lines.indices) {
        val match = displayRegex.find(lines[i]) ?: continue
        if (sectionStart < 0) {
            if (match.groupValues[1].toInt() == displayId) sectionStart = i
        } else {
            sectionEnd = i
            break
        }
    }
    // There is no header for displayId, so there is no section to read.
    if (sectionStart < 0) return null
    // The header line itself is excluded. If no later header follows, the section runs to the end
    // of the dump.
    val display = lines.subList(sectionStart + 1, sectionEnd)
    //Prefer the record named by topResumedActivity; without one, fall back to the first hosted record.
    var topToken: String? = null
    var topPackage: String? = null
    var topActivity: String? = null
    // Only the first topResumedActivity line in the section is used.
    for (line in display) {
        val match = topActivityRegex.find(line)
        if (match != null) {
            topToken = match.groupValues[1]
            topPackage = match.groupValues[2]
            topActivity = match.groupValues[3]
            break
        }
    }
    // When a top token is known, only the Hist record with that token counts. If none matches, the
    // result is null rather than some other record.
    val historyIndex =
        display.indexOfFirst { line ->
            val match = historyRegex.find(line) ?: return@indexOfFirst false
            topToken == null || match.groupValues[1] == topToken
        }.takeIf { it >= 0 }
            ?: if (topToken == null) display.indexOfFirst { historyRegex.containsMatchIn(it) } else -1
    if (historyIndex < 0) return null
    // The line at historyIndex matched historyRegex, so find returns non-null here.
    val history = historyRegex.find(display[historyIndex])!!
    val app = history.groupValues[2].ifBlank { topPackage } ?: return null
    val activity = history.groupValues[3].ifBlank { topActivity } ?: return null
    if (app.isBlank() || activity.isBlank()) return null
    var letterboxed = false
    var reason: String? = null
    var inner: PixelBounds? = null
    var full: PixelBounds? = null
    // The record's own lines end at the next Hist record, a Task header or the resumed-activities
    // list. For each field, the first match is kept.
    for (i in historyIndex + 1 until display.size) {
        val line = display[i]
        if (historyRegex.containsMatchIn(line) ||
            line.trimStart().startsWith("* Task") ||
            line.trimStart().startsWith("Resumed activities")
        ) {
            break
        }
        if (line.contains("isLetterboxRunning=true")) letterboxed = true
        if (reason == null) {
            reason = letterboxReasonRegex.find(line)?.groupValues?.get(1)
        }
        if (inner == null) {
            val match = boundsRegex.find(line)
            if (match != null) {
                inner =
                    PixelBounds(
                        match.groupValues[1].toInt(),
                        match.groupValues[2].toInt(),
                        match.groupValues[3].toInt(),
                        match.groupValues[4].toInt(),
                    )
            }
        }
        if (full == null) {
            val match = mMaxBoundsRegex.find(line)
            if (match != null) {
                full =
                    PixelBounds(
                        match.groupValues[1].toInt(),
                        match.groupValues[2].toInt(),
                        match.groupValues[3].toInt(),
                        match.groupValues[4].toInt(),
                    )
            }
        }
    }
    // Missing max bounds fall back to the display origin with the fallback size. Missing inner
    // bounds fall back to the full bounds.
    val fullBounds = full ?: PixelBounds(0, 0, fallbackW, fallbackH)
    val bounds = inner ?: fullBounds
    //An empty container yields no activity.
    if (fullBounds.width <= 0 || fullBounds.height <= 0) return null
    return LetterboxActivity(
        packageName = app,
        component = "$app/$activity",
        displayId = displayId,
        letterboxed = letterboxed,
        letterboxReason = reason,
        inner = bounds,
        full = fullBounds,
    )
}

/**
 * Whether the letterbox hint should be shown for [activity].
 *
 * @return `true` only for a forced-landscape, non-dismissed FIXED_ORIENTATION letterbox.
 */
fun shouldShowLetterboxHint(
    activity: LetterboxActivity,
    forceLandscapePackages: Set<String>,
    dismissedPackages: Set<String>,
): Boolean =
    activity.letterboxed &&
        activity.letterboxReason == "FIXED_ORIENTATION" &&
        activity.packageName in forceLandscapePackages &&
        activity.packageName !in dismissedPackages

/**
 * Chooses a letterbox side wide enough for the card, preferring the left when it fits and is at
 * least as wide as the right. Returns null when neither side fits.
 */
fun chooseLetterboxSide(
    leftPx: Float,
    rightPx: Float,
    neededPx: Float,
): LetterboxSide? =
    when {
        // Ties go to the left. With left 300, right 300 and 200 needed, the result is LEFT. With
        // left 150, right 300 and 200 needed, it is RIGHT.
        leftPx >= neededPx && leftPx >= rightPx -> LetterboxSide.LEFT
        rightPx >= neededPx -> LetterboxSide.RIGHT
        leftPx >= neededPx -> LetterboxSide.LEFT
        else -> null
    }

/**
 * Decides how a touch event relates to the card. A touch held by the card stays consumed, and it
 * becomes a tap only when it ends on the card.
 */
fun resolveCardGesture(
    cardVisible: Boolean,
    holding: Boolean,
    down: Boolean,
    hit: Boolean,
    appGestureActive: Boolean = false,
): CardGesture =
    when {
        // A hold that is already running stays consumed even after the card disappears.
        !cardVisible -> if (holding) CardGesture.CONSUME else CardGesture.NOT_HANDLED
        // A new down that arrives while holding is consumed, not treated as a tap.
        holding && down -> CardGesture.CONSUME
        // While holding, any non-down event over the card is a TAP. Any other event is swallowed.
        holding -> if (hit) CardGesture.TAP else CardGesture.CONSUME
        // A down on the card starts a hold only when no app gesture is in progress.
        down && hit && !appGestureActive -> CardGesture.CONSUME
        else -> CardGesture.NOT_HANDLED
    }

/**
 * The pattern is anchored at the line start. Group 1 is the display id.
 */
private val displayRegex = Regex("""^Display #(\d+) \(activities""")
private val topActivityRegex =
    Regex("""topResumedActivity=ActivityRecord\{(\w+) u\d+ (\S+)/(\S+) t\d+}""")

/** `* Hist #N: ActivityRecord{token user package/activity task}` is the hosted record itself, unlike `* Task`. */
private val historyRegex = Regex("""^\s*\* Hist\s+#\d+: ActivityRecord\{(\w+) u\d+ (\S+)/(\S+) t\d+}""")
/**
 * The pattern needs leading whitespace, so it matches only indented record lines.
 */
private val boundsRegex =
    Regex("""^\s+bounds=Rect\((-?\d+), (-?\d+) - (-?\d+), (-?\d+)\)""")

//boundsRegex is anchored at the line start, so it cannot match inside "mMaxBounds=".
private val mMaxBoundsRegex =
    Regex("""mMaxBounds=Rect\((-?\d+), (-?\d+) - (-?\d+), (-?\d+)\)""")
private val letterboxReasonRegex = Regex("""letterboxReason=(\w+)""")
