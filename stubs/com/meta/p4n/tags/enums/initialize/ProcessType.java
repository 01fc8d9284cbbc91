// Stand-in for the engine plugin's process kinds (outside program): H main, X, M, P game, O other,
// AUTO auto-test, A any.
package com.meta.p4n.tags.enums.initialize;

public enum ProcessType { H, X, M, P, O, AUTO, A }
