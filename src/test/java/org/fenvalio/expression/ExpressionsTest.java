/*
 * Tests of the jobs that Expressions offers its callers, one each, then of the rules they rest on.
 */
package org.fenvalio.expression;

import static org.fenvalio.expression.Expressions.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.fenvalio.GenericValue;
import org.fenvalio.ReadableValue;
import org.fenvalio.ValueEvent;
import org.junit.Test;

/**
 * Builds chains from GenericValue operands as a caller would and reads the results.
 */
public class ExpressionsTest {

    /**
     * Wraps a plain value in a GenericValue, so each operand in these tests is a settable,
     * listenable value.
     */
    private static <T> GenericValue<T> v(T value) {
        return new GenericValue<>(value);
    }

    @Test
    public void numericArithmeticBuildsEachType() {
        // Expects 2 + 3 * 4 = 14 rather than (2 + 3) * 4 = 20, so multiply binds tighter than add.
        assertEquals(Integer.valueOf(14), number(v(2)).add().number(v(3)).multiply().number(v(4)).buildInt().get());
        assertEquals(Integer.valueOf(1), number(v(7)).reminder().number(v(3)).buildInt().get());
        assertEquals(Double.valueOf(2.5), number(v(5)).divide().number(v(2)).buildDouble().get());
        assertEquals(Float.valueOf(1.5f), number(v(3.5)).subtract().number(v(2)).buildFloat().get());
        // A single operand built as a long expects 7.9 to become 7, dropping the fraction.
        assertEquals(Long.valueOf(7), number(v(7.9)).buildLong().get());
    }

    @Test
    public void nestedTermsBindAsOneOperand() {
        // A nested term counts as one operand: 4 - (-2) = 6.
        assertEquals(Integer.valueOf(6), number(v(4)).subtract().negate(v(2)).buildInt().get());
        assertEquals(Integer.valueOf(-8), negate(v(2)).multiply().number(v(4)).buildInt().get());
        // min(3, 7) = 3 and max(5, 1) = 5 each count as one operand, giving 3 * 5 = 15.
        assertEquals(Integer.valueOf(15), min(v(3), v(7)).multiply().max(v(5), v(1)).buildInt().get());
        assertEquals(Integer.valueOf(2), number(v(9)).subtract().max(v(3), v(7)).buildInt().get());
    }

    @Test
    public void booleanLogic() {
        GenericValue<Boolean> t = v(true);
        GenericValue<Boolean> f = v(false);
        GenericValue<Object> n = v(null);

        // Building a chain of one boolean operand is expected to return that same object, not a
        // wrapper around it.
        assertSame(t, boole(t).build());
        assertFalse(boole(t).and().boole(f).build().get());
        assertTrue(boole(f).or().boole(t).build().get());
        assertTrue(boole(t).xor().boole(f).build().get());
        // not(false) is true and the null operand makes isNull true, so the result is true.
        assertTrue(not(f).and().isNull(n).build().get());
        assertFalse(notNull(n).or().not(t).build().get());
    }

    @Test
    public void comparisonsPlainAndThroughComparator() {
        GenericValue<Integer> two = v(2);
        GenericValue<Integer> three = v(3);
        GenericValue<String> a = v("a");
        GenericValue<String> upperA = v("A");

        assertTrue(value(two).lessThan().value(three).build().get());
        assertTrue(value(two).lessThanOrEqualTo().value(two).build().get());
        assertFalse(value(two).greaterThan().value(three).build().get());
        assertTrue(value(three).greaterThanOrEqualTo().value(two).build().get());
        assertFalse(value(a).equalTo().value(upperA).build().get());
        assertTrue(value(a).notEqualTo().value(upperA).build().get());

        // With the comparator, "a" and "A" compare as equal, whereas the plain check above treats
        // them as different.
        assertTrue(value(a).equalTo(String.CASE_INSENSITIVE_ORDER).value(upperA).build().get());
        assertFalse(value(a).notEqualTo(String.CASE_INSENSITIVE_ORDER).value(upperA).build().get());
        // Because the comparator finds "A" and "a" equal, the inclusive comparisons hold and the
        // strict ones fail.
        assertTrue(value(upperA).greaterThanOrEqualTo(String.CASE_INSENSITIVE_ORDER).value(a).build().get());
        assertFalse(value(upperA).greaterThan(String.CASE_INSENSITIVE_ORDER).value(a).build().get());
        assertTrue(value(a).lessThanOrEqualTo(String.CASE_INSENSITIVE_ORDER).value(upperA).build().get());
        assertFalse(value(a).lessThan(String.CASE_INSENSITIVE_ORDER).value(upperA).build().get());
    }

    @Test
    public void ifThenElseFollowsTheCondition() {
        GenericValue<Boolean> condition = v(true);
        ReadableValue<String> choice = ifTrue(condition).then(v("yes")).els(v("no"));

        assertEquals("yes", choice.get());
        // The choice is read again after the set, so it must follow the condition's change.
        condition.set(false);
        assertEquals("no", choice.get());
    }

    @Test
    public void callerDefinedOperators() {
        // The arguments are the function over the operand array, an operand count of 2, a text
        // pattern with numbered slots, and a suffix that the expected text shows after the result.
        Operator<Integer, Integer> times = operator(ops -> ops[0].get() * ops[1].get(), 2, "{0} times {1}", "!");
        ReadableValue<Integer> product = expression(times, v(2), v(3));
        ReadableValue<Integer> sum = expression(ops -> ops[0].get() + ops[1].get() + ops[2].get(),
                "sum of {0}, {1}, {2}", null, v(1), v(2), v(3));

        assertEquals(Integer.valueOf(6), product.get());
        assertEquals("(2 times 3) -> 6!", product.toString());
        // A null suffix is expected to add nothing after the result.
        assertEquals("(sum of 1, 2, 3) -> 6", sum.toString());
    }

    @Test
    public void builtValueFollowsItsOperandsAndTellsListeners() {
        GenericValue<Integer> a = v(2);
        GenericValue<Integer> b = v(3);
        ReadableValue<Integer> result = number(a).multiply().number(b).add().number(v(1)).buildInt();
        List<ValueEvent<Integer>> events = new ArrayList<>();
        // The method reference serves as the listener because ValueListener has a single method.
        result.addValueListener(events::add);

        assertEquals(Integer.valueOf(7), result.get());
        a.set(10);

        assertEquals(Integer.valueOf(31), result.get());
        // One set of a is expected to reach the result as exactly one event, carrying 7 as the old
        // value and 31 = 10 * 3 + 1 as the new one.
        assertEquals(1, events.size());
        assertEquals(Integer.valueOf(7), events.get(0).getOldValue());
        assertEquals(Integer.valueOf(31), events.get(0).getNewValue());
    }

    @Test
    public void textShowsTheComputation() {
        assertEquals("(2 + 3) -> 5", number(v(2)).add().number(v(3)).buildInt().toString());
        // The long build is expected to mark its result with L.
        assertEquals("(2 + 3) -> 5L", number(v(2)).add().number(v(3)).buildLong().toString());
        assertEquals("((1 < 2) -> true && true) -> true",
                value(v(1)).lessThan().value(v(2)).and().boole(v(true)).build().toString());
    }

    @Test
    public void numericPrecedenceAndLeftToRightOrder() {
        // Equal operators go left to right: (10 - 4) - 3 = 3, not 10 - (4 - 3) = 9.
        assertEquals(Integer.valueOf(3), number(v(10)).subtract().number(v(4)).subtract().number(v(3)).buildInt().get());
        assertEquals(Integer.valueOf(22), number(v(10)).add().number(v(4)).multiply().number(v(3)).buildInt().get());
        assertEquals(Integer.valueOf(43), number(v(10)).multiply().number(v(4)).add().number(v(3)).buildInt().get());
    }

    @Test
    public void integerBuildTruncatesEachOperand() {
        // Each operand is truncated before adding, so 7 + 2 = 9; adding first would give 10.1,
        // which truncates to 10.
        assertEquals(Integer.valueOf(9), number(v(7.5)).add().number(v(2.6)).buildInt().get());
    }

    @Test
    public void booleanPrecedenceAcrossThreeLevels() {
        GenericValue<Boolean> t = v(true);
        GenericValue<Boolean> f = v(false);
        GenericValue<Integer> x = v(10);
        GenericValue<Integer> y = v(3);

        // Expects true || (10 < 3 && false) = true, so and binds tighter than or; grouping left to
        // right would give false.
        assertTrue(boole(t).or().value(x).lessThan().value(y).and().boole(f).build().get());
        // With and above xor above or, the chain is true || (true ^ (false && false)) = true; read
        // left to right it would be false.
        assertTrue(boole(t).or().boole(t).xor().boole(f).and().boole(f).build().get());
        assertTrue(value(x).greaterThan().value(y).or().boole(f).xor().value(x).equalTo().value(y)
                .and().value(x).lessThan().value(y).build().get());
    }

    @Test
    public void refusals() {
        NumericOperators chain = number(v(1)).add().number(v(2));
        // After one build, the test expects the same chain to refuse a second build with
        // IllegalStateException.
        chain.buildInt();
        assertThrows(IllegalStateException.class, chain::buildFloat);

        Operator<Integer, Integer> twice = operator(ops -> 2 * ops[0].get(), 1, "twice {0}", null);
        // An operator declared with one operand is expected to refuse two with
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> expression(twice, v(1), v(2)));
    }
}
