/*
 * A two-valued switch between fighting and searching.
 */
package dev.mivebex.agent;

/** What a member does with its target: fight a known one, or search for a lost one. */
public enum SwarmBehaviorMode {
    ENGAGE,
    SEARCH
}
