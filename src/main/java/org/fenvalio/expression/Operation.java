/*
 * Computes one result of type R from an array of readable operands.
 */
package org.fenvalio.expression;

import org.fenvalio.ReadableValue;

public interface Operation<O, R> {

	R evaluate(ReadableValue<O>[] operands);
}
