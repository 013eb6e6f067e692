package io.github.lantevik.cardeck.launcher

/**
 * De-dupe launcher candidates: keeps first-seen order and removes our own launcher package.
 */
fun dedupeLauncherPackages(candidates: List<String>, selfPackage: String): List<String> {
    val seen = HashSet<String>(candidates.size)
    val out = ArrayList<String>()
    for (pkg in candidates) {
        // The own package is skipped before the seen check, so it never appears in the output.
        if (pkg == selfPackage) continue
        if (seen.add(pkg)) out.add(pkg)
    }
    return out
}
