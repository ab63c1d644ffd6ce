// Stand-in for DataFixerUpper's Type, written from the mod's calls; the stand-in runs no data fixers.
package com.mojang.datafixers.types;

/**
 * Has no members here, unlike DataFixerUpper's Type.
 */
public abstract class Type<A> {
}
