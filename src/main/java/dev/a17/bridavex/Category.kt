package dev.a17.bridavex

// ---------------------------------------------------------------------------
// Model
// ---------------------------------------------------------------------------

data class Category(
    val id: String,
    val emoji: String,
    val title: String,
    val subtitle: String,
    val intro: List<String>,
    val tools: List<Tool>,
    val beforeYouStart: List<Example> = emptyList(),
)
