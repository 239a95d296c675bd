package dev.a17.bridavex

// ---------------------------------------------------------------------------
// Model
// ---------------------------------------------------------------------------

data class Category(
    val id: String,
    val icon: String,
    val name: String,
    val tagline: String,
    val blurb: List<String>,
    val tools: List<Tool>,
    val guides: List<Example> = emptyList(),
)
