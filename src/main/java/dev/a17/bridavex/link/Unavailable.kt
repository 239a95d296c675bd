package dev.a17.bridavex.link

/** Thrown when a capability isn't available. */
class Unavailable(message: String) : Exception(message)
