/*
 * Adds to an operation a precedence, an arity, and a way to render its operands as text.
 */
package org.fenvalio.expression;

import org.fenvalio.ReadableValue;

public interface Operator<O, R> extends Operation<O, R> {

	int precedence();

	int arity();

	String asString(ReadableValue<O>[] operands);

	String descriptionPostFix();

	@Override
	R evaluate(ReadableValue<O>[] operands);
}
