/*
 * Cleans up a report's session id, text lines and calls into a Snapshot, and decides whether an
 * incoming report or call fits the current session. The lists are de-duplicated. When a session is
 * known and there are lines, the lines are stamped with it. Snapshot.storageValues then flattens
 * the result into prefixed storage entries.
 */
package io.github.norvivan.yandexgopatcher

object ReportSessionPolicy {
    data class Snapshot(
        val session: String?,
        val lines: List<String>,
        val calls: List<String>
    ) {
        /**
         * Joins each list with newlines and stores an empty list as null, not "". For example,
         * prefix "maps_" with no calls gives "maps_calls" -> null.
         */
        fun storageValues(prefix: String): Map<String, String?> {
            val linesText = lines.joinToString("\n")
            val callsText = calls.joinToString("\n")
            return mapOf(
                prefix + "session" to session,
                prefix + "lines" to linesText.ifEmpty { null },
                prefix + "calls" to callsText.ifEmpty { null }
            )
        }
    }

    fun snapshot(
        session: String?,
        lines: List<String>?,
        calls: List<String>?
    ): Snapshot {
        val cleanSession = session?.takeIf { it.isNotBlank() }
        val cleanLines = (lines ?: emptyList()).distinct()
        // A session is recovered from the lines only when exactly one distinct non-blank
        // "session=" value exists. Two different values give null.
        val sessions = cleanLines
            .filter { it.startsWith("session=") }
            .map { it.removePrefix("session=") }
            .distinct()
            .singleOrNull()
            ?.takeIf { it.isNotBlank() }
        // Old "session=" lines are dropped and one fresh stamp leads the list. Empty lines stay
        // empty, so no lone stamp is created.
        val stampedLines = if (cleanSession == null || cleanLines.isEmpty()) {
            cleanLines
        } else {
            listOf("session=$cleanSession") + cleanLines.filterNot { it.startsWith("session=") }
        }

        return Snapshot(
            session = cleanSession ?: sessions,
            lines = stampedLines,
            calls = (calls ?: emptyList()).distinct()
        )
    }

    fun acceptsReport(currentSession: String?, incomingSession: String?): Boolean {
        // With no current session any report passes. Otherwise the incoming session only has to be
        // non-blank, not equal.
        if (currentSession?.isNotBlank() != true) return true
        return !incomingSession.isNullOrBlank()
    }

    /**
     * Calls need a strict match: equal ids when a session is current, or a blank or null incoming
     * id when none is.
     */
    fun acceptsCalls(currentSession: String?, incomingSession: String?): Boolean {
        return if (currentSession?.isNotBlank() == true) {
            currentSession == incomingSession
        } else {
            incomingSession.isNullOrBlank()
        }
    }
}
