// Stand-in for Minecraft (no registry here serves it); written from this project's callers.
package net.minecraft.util;

/** Where problems met while loading data are told. */
@FunctionalInterface
public interface ProblemReporter {
    ProblemReporter DISCARDING = problem -> { };

    void report(String problem);
}
