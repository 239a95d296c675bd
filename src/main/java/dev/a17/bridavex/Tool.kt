package dev.a17.bridavex

/** A tool with its description, usage examples, tips and cautions. */
data class Tool(
    val pkg: String,
    val name: String,
    val description: String,
    val level: String,
    val whatItDoes: String,
    val useWhen: List<String>,
    val examples: List<Example>,
    val tips: List<String> = emptyList(),
    val caution: List<String> = emptyList(),
)
