// Stand-in for Brigadier (no registry here serves it); written from this project's callers.
package com.mojang.brigadier.suggestion;

import java.util.List;

/** The completions offered for the word being typed. */
public record Suggestions(List<String> list) {
}
