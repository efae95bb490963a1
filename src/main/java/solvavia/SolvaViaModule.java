/*
 * Exposes the inherited class under the solvavia package, adding no members of its own.
 */
package solvavia;

/**
 * The fully qualified superclass name is needed because both classes share the simple name
 * SolvaViaModule.
 */
public class SolvaViaModule extends unnamed.SolvaViaModule {}
