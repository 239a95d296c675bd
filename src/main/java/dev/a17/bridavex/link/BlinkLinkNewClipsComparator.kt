package dev.a17.bridavex.link
