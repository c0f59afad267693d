// Stand-in for Tika's ExternalParser, written from its caller here: the served tika-core keeps this
// work private. The parser says which metadata each line of the external tool's output holds.
package org.apache.tika.parser.external

import org.apache.tika.metadata.Metadata
import java.io.InputStream

class ExternalParser(private val metadataPatterns: Map<Regex, String>) {
    companion object {
        /**
         * Reads [stream] to its end; each line that one of [parser]'s patterns finds adds, under that
         * pattern's name, its first group (or the whole match) to [metadata].
         */
        @JvmStatic
        fun c(parser: ExternalParser?, stream: InputStream?, metadata: Metadata?) {
            stream!!.bufferedReader().forEachLine { line ->
                for ((pattern, name) in parser!!.metadataPatterns) {
                    val match = pattern.find(line) ?: continue
                    metadata!!.add(name, match.groupValues.getOrElse(1) { match.value })
                }
            }
        }
    }
}
