/*
 * Builds live, self-updating values from other ReadableValues through fluent chains: numeric
 * arithmetic, boolean logic, comparisons and an if/then/else choice. Builder objects pass one
 * shared expression between them. That expression collects operands and operators in two FIFO
 * deques, and nothing is combined until a build call. Building first builds any nested
 * sub-expressions, then folds the deques by operator precedence into a tree of OperatorValue
 * nodes; each node listens to its operands and recomputes through its operator. Numeric operators
 * are held per result type and resolved only once build fixes that type, so one chain shape can
 * yield Integer, Float, Long or Double.
 */
package org.fenvalio.expression;

import java.text.MessageFormat;
import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.fenvalio.CachedReadableValue;
import org.fenvalio.GenericValue;
import org.fenvalio.ReadableValue;
import org.fenvalio.ValueEvent;

/**
 * Generic expressions and operations of different data types.
 */
public class Expressions {

    /**
     * Starts a numeric chain with a fresh shared expression; the returned object expects an
     * operator such as add() or a build call next.
     */
    public static NumericOperators number(ReadableValue<? extends Number> number) {
        return new NumericOperands().number(number);
    }

    /**
     * The negated operand enters as a nested expression, so it is built and negated before any
     * operator added later in the chain applies to it.
     */
    public static NumericOperators negate(ReadableValue<? extends Number> number) {
        return new NumericOperands().negate(number);
    }

    /**
     * min and max also enter as nested two-operand expressions, so min(a, b).add().number(c)
     * computes min(a, b) + c no matter how add ranks.
     */
    public static NumericOperators min(ReadableValue<? extends Number> value1, ReadableValue<? extends Number> value2) {
        return new NumericOperands().min(value1, value2);
    }

    /**
     * Same nesting as min, with MAX as the nested expression's only operator.
     */
    public static NumericOperators max(ReadableValue<? extends Number> value1, ReadableValue<? extends Number> value2) {
        return new NumericOperands().max(value1, value2);
    }

    /**
     * Starts a comparison chain; this value becomes the left side of the comparison chosen next on
     * the returned object.
     */
    public static <T> ComparableOperators<T> value(ReadableValue<T> value) {
        return new LogicalOperands().value(value);
    }

    /**
     * Starts a boolean chain with a plain Boolean operand; and(), or(), xor() or build() follow.
     */
    public static LogicOperators boole(ReadableValue<Boolean> value) {
        return new LogicalOperands().boole(value);
    }

    /**
     * not, isNull and notNull each wrap their operand in its own nested expression, so
     * not(a).and().boole(b) means !a && b.
     */
    public static LogicOperators not(ReadableValue<Boolean> value) {
        return new LogicalOperands().not(value);
    }

    public static LogicOperators isNull(ReadableValue<?> value) {
        return new LogicalOperands().isNull(value);
    }

    public static LogicOperators notNull(ReadableValue<?> value) {
        return new LogicalOperands().notNull(value);
    }

    /**
     * The stringer is a MessageFormat pattern wrapped in parentheses, so a stringer "max of {0}
     * and {1}" over 2 and 5 describes as "(max of 2 and 5)"; the postfix is appended after the
     * value in the node's text.
     */
    public static <O, R> Operator<O, R> operator(Operation<O, R> operation,
                                                 int arity,
                                                 String operatorStringer,
                                                 String postfix) {

        // The precedence of 0 plays no part here, because expression() turns this operator
        // straight into one OperatorValue and skips the precedence fold.
        return new AbstractOperator<O, R>(arity, 0, "(" + operatorStringer + ")", postfix) {
            @Override
            public R evaluate(ReadableValue<O>[] operands) {
                return operation.evaluate(operands);
            }
        };
    }

    @SafeVarargs
    public static <O, R> ReadableValue<R> expression(Operator<O, R> operator, ReadableValue<O>... operands) {

        // Operands fill the operator's slots in order, so a count mismatch is rejected here;
        // otherwise a binary operator would read past a short array or ignore an extra operand.
        if (operator.arity() != operands.length)
            throw new IllegalArgumentException("Wrong number of operands! Expected: " + operator.arity() + ", was: " + operands.length);

        // The node subscribes to every operand at construction, so it follows their changes from
        // then on.
        return new OperatorValue<O, R>(operator, operands);
    }

    @SafeVarargs
    public static <O, R> ReadableValue<R> expression(
    		Operation<O, R> operation, String operatorStringer, String postfix,
    		ReadableValue<O>...operands) {

        // Arity is taken from the operand count, so the check in the other overload always passes
        // for this path.
        Operator<O, R> operator =
        		operator(operation, operands.length, operatorStringer, postfix);

        return expression(operator, operands);
    }

    /**
     * Entry point of an if then clause like: <code>ifTrue(someBoolean).then(someValue).els(someOtherValue);</code>
     * @param condition a boolean which can be true or false
     */
    public static Then ifTrue(ReadableValue<Boolean> condition) {
        return new Then(condition);
    }

    /**
     * Utility for if then else chain.
     * @see Expressions#ifTrue
     */
    public static class Then {

        private final ReadableValue<Boolean> condition;

        private Then(ReadableValue<Boolean> condition) {
            this.condition = condition;
        }

        /**
         * Specifies the value to be used if the condition is true.
         * @param value returned when the condition is true
         * @return else
         */
        public <T> Else<T> then(ReadableValue<T> value) {
            // Nothing is built yet; the condition and the then-value are only held until els
            // supplies the third value.
            return new Else<>(condition, value);
        }
    }

    /**
     * Utility for if then else chain.
     * @see Expressions#ifTrue
     */
    public static class Else<T> {

        private final ReadableValue<Boolean> condition;
        private final ReadableValue<T> value;

        private Else(ReadableValue<Boolean> condition, ReadableValue<T> value) {

            this.condition = condition;
            this.value = value;
        }

        /**
         * Specifies the value to be used if the condition is not true.
         * @param value used when the condition is false
         * @return built
         */
        @SuppressWarnings("unchecked")
		public ReadableValue<T> els(ReadableValue<T> value) {
            // The order condition, then-value, else-value is what CONDITIONAL reads as slots 0, 1
            // and 2. With its single three-ary operator the fold makes exactly one OperatorValue,
            // which registers on all three values, including the branch not currently chosen.
            return new Expression<T>()
                    .addOperand(condition)
                    .addOperand(this.value)
                    .addOperand(value)
                    .addOperator(CONDITIONAL).build();
        }
    }

    /**
     * One half of a pair sharing one NumericExpression with its NumericOperators: operand methods
     * return the operators object and operator methods return this one. Calls must therefore
     * alternate, e.g. number(a).add().number(b).multiply().number(c).buildInt().
     */
    public static class NumericOperands {

        private final NumericExpression expression = new NumericExpression();
        /**
         * Created with this so both halves write to the same expression; the pair is made once per
         * chain and reused at every step.
         */
        private final NumericOperators operators = new NumericOperators(expression, this);

        private NumericOperands() {
        }

        public NumericOperators number(ReadableValue<? extends Number> operand) {

            // Operands are appended in call order, and that position later decides which slot of
            // each operator they fill.
            expression.addOperand(operand);
            return operators;
        }

        /**
         * Negates the following operand.
         * @param operand ready to negate
         * @return operator to apply to further operands
         */
        public NumericOperators negate(ReadableValue<? extends Number> operand) {

            // The nested expression sits in the deque as one operand. It is built with the outer
            // result type, so NEGATE resolves to the same Integer, Float, Long or Double variant
            // as the rest of the chain.
            expression.addParentheses(
                    new NumericExpression().addOperand(operand).addOperator(NEGATE));

            return operators;
        }

        /**
         * Minimum of two values.
         * @param value1 to compare with
         * @param value2 to compare
         * @return operator to apply to further operands
         */
        public NumericOperators min(ReadableValue<? extends Number> value1, ReadableValue<? extends Number> value2) {

            // value1 and value2 fill slots 0 and 1 of a nested expression whose only operator is
            // MIN.
            expression.addParentheses(
                    new NumericExpression()
                            .addOperand(value1).addOperand(value2).addOperator(MIN));

            return operators;
        }

        /**
         * Maximum of two values.
         * @param value1 to compare with
         * @param value2 to compare
         * @return operator to apply to further operands
         */
        public NumericOperators max(ReadableValue<? extends Number> value1, ReadableValue<? extends Number> value2) {

            expression.addParentheses(
                    new NumericExpression()
                            .addOperand(value1).addOperand(value2).addOperator(MAX));

            return operators;
        }
    }

    /**
     * Each operator call appends a per-type factory, and the concrete operator is chosen only at
     * build time. The fields are package-visible and point at the same expression as the paired
     * NumericOperands.
     */
    public static class NumericOperators {

        final NumericExpression expression;
        final NumericOperands operands;

        private NumericOperators(NumericExpression expression, NumericOperands operands) {

            this.operands = operands;
            this.expression = expression;
        }

        public NumericOperands add() {

            // ADD and SUBTRACT bind at precedence 11 and MULTIPLY, DIVIDE and REMINDER at 12. So a
            // + b * c folds as a + (b * c), and equal levels fold left to right, as in (a - b) -
            // c.
            expression.addOperator(ADD);
            return operands;
        }

        public NumericOperands subtract() {

            expression.addOperator(SUBTRACT);
            return operands;
        }

        public NumericOperands multiply() {

            expression.addOperator(MULTIPLY);
            return operands;
        }

        public NumericOperands divide() {

            // Integer and Long division truncate toward zero and throw ArithmeticException on a
            // zero divisor, while Float and Double give infinity or NaN, following Java
            // arithmetic.
            expression.addOperator(DIVIDE);
            return operands;
        }

        public NumericOperands reminder() {

            // Integer and Long remainders take the sign of the dividend, e.g. -7 % 3 gives -1.
            expression.addOperator(REMINDER);
            return operands;
        }

        public ReadableValue<Integer> buildInt() {

            // The result class selects the Integer variant of every factory in this chain and its
            // nested expressions. Building drains the expression's deques, so a second build on
            // the same chain, even buildFloat, finds no operands and throws IllegalStateException.
            return expression.build(Integer.class);
        }

        public ReadableValue<Float> buildFloat() {

            return expression.build(Float.class);
        }

        public ReadableValue<Long> buildLong() {

            return expression.build(Long.class);
        }

        public ReadableValue<Double> buildDouble() {

            return expression.build(Double.class);
        }
    }

    /**
     * Each method appends an operand or nested expression to the shared boolean expression. It
     * then returns a new helper around that same expression, so every helper in one chain writes
     * to one Expression.
     */
    public static class LogicalOperands {

        private final Expression<Boolean> expression;

        private LogicalOperands() {
            expression = new Expression<>();
        }

        /**
         * Used by LogicOperators to continue an existing chain instead of starting a new
         * expression.
         */
        LogicalOperands(Expression<Boolean> expression) {
            this.expression = expression;
        }

        public <T> ComparableOperators<T> value(ReadableValue<T> operand) {
            // The left value's type T then limits which right-hand values the chosen comparison
            // accepts.
            return new ComparableOperators<>(expression.addOperand(operand));
        }

        public LogicOperators boole(ReadableValue<Boolean> operand) {
            return new LogicOperators(expression.addOperand(operand));
        }

        public LogicOperators not(ReadableValue<Boolean> operand) {
            // Operator and operand go to separate deques, so adding NOT before its operand builds
            // the same as the reverse order.
            return new LogicOperators(expression.addParentheses(
                    new Expression<Boolean>().addOperator(NOT).addOperand(operand)));
        }

        public LogicOperators isNull(ReadableValue<?> value) {
            return new LogicOperators(expression.addParentheses(
                    new Expression<Boolean>().addOperator(IS_NULL).addOperand(value)));
        }

        public LogicOperators notNull(ReadableValue<?> value) {
            return new LogicOperators(expression.addParentheses(
                    new Expression<Boolean>().addOperator(NOT_NULL).addOperand(value)));
        }
    }

    /**
     * Combinators append OR at precedence 3, AND at 4 or XOR at 6. So a || b && c folds as a || (b
     * && c), and comparisons at 8 and 9 bind tighter than all three.
     */
    public static class LogicOperators {

        private final Expression<Boolean> expression;

        private LogicOperators(Expression<Boolean> expression) {
            this.expression = expression;
        }

        public LogicalOperands or() {
            return new LogicalOperands(expression.addOperator(OR));
        }

        public LogicalOperands and() {
            return new LogicalOperands(expression.addOperator(AND));
        }

        public LogicalOperands xor() {
            return new LogicalOperands(expression.addOperator(XOR));
        }

        public ReadableValue<Boolean> build() {
            // A chain holding one plain Boolean operand and no operator builds to that operand
            // itself, since Expression adds no cast.
            return expression.build();
        }
    }

    /**
     * Without a comparator, equalTo and notEqualTo use Objects.equals and accept any right-hand T,
     * while the ordering tests use compareTo and need a right-hand value comparable to T. Passing
     * a Comparator derives a new operator with the same precedence and text that decides through
     * the comparator.
     */
    public static class ComparableOperators<T> {

        private final Expression<Boolean> expression;

        private ComparableOperators(Expression<Boolean> expression) {
            this.expression = expression;
        }

        public Operand<T> equalTo() {
            return new Operand<>(expression.addOperator(EQUAL_TO));
        }

        public Operand<T> equalTo(Comparator<T> comparator) {
            return new Operand<>(expression.addOperator(EQUAL_TO.newComparatorOperator(comparator)));
        }

        public Operand<T> notEqualTo() {
            return new Operand<>(expression.addOperator(NOT_EQUAL_TO));
        }

        public Operand<T> notEqualTo(Comparator<T> comparator) {
            return new Operand<>(expression.addOperator(NOT_EQUAL_TO.newComparatorOperator(comparator)));
        }

        public ComparableOperand<T> greaterThan() {
            return new ComparableOperand<>(expression.addOperator(GT));
        }

        public Operand<T> greaterThan(Comparator<T> comparator) {
            return new Operand<>(expression.addOperator(GT.newComparatorOperator(comparator)));
        }

        public ComparableOperand<T> greaterThanOrEqualTo() {
            return new ComparableOperand<>(expression.addOperator(GT_OR_EQ));
        }

        public Operand<T> greaterThanOrEqualTo(Comparator<T> comparator) {
            return new Operand<>(expression.addOperator(GT_OR_EQ.newComparatorOperator(comparator)));
        }

        public ComparableOperand<T> lessThan() {
            return new ComparableOperand<>(expression.addOperator(LT));
        }

        public Operand<T> lessThan(Comparator<T> comparator) {
            return new Operand<>(expression.addOperator(LT.newComparatorOperator(comparator)));
        }

        public ComparableOperand<T> lessThanOrEqualTo() {
            return new ComparableOperand<>(expression.addOperator(LT_OR_EQ));
        }

        public Operand<T> lessThanOrEqualTo(Comparator<T> comparator) {
            return new Operand<>(expression.addOperator(LT_OR_EQ.newComparatorOperator(comparator)));
        }
    }

    /**
     * Final step of a comparison: appends the right-hand value and returns logic operators so the
     * chain can continue or be built.
     */
    public static class Operand<T> {
        private final Expression<Boolean> expression;

        private Operand(Expression<Boolean> expression) {
            this.expression = expression;
        }

        public LogicOperators value(ReadableValue<T> value) {
            expression.addOperand(value);
            return new LogicOperators(expression);
        }
    }

    /**
     * Like Operand, but the right-hand value's type must implement Comparable<T> for the
     * compareTo-based tests.
     */
    public static class ComparableOperand<T> {

        private Expression<Boolean> expression;

        private ComparableOperand(Expression<Boolean> expression) {
            this.expression = expression;
        }

        public <V extends Comparable<T>> LogicOperators value(ReadableValue<V> value) {
            expression.addOperand(value);
            return new LogicOperators(expression);
        }
    }

    /**
     * One node of the built tree. It evaluates its operator over its operand values and registers
     * itself as a value listener on each operand.
     */
    private static class OperatorValue<O, R> extends CachedReadableValue<R, O> {

        private final Operator<O, R> operator;
        private final ReadableValue<O>[] operands;

        OperatorValue(Operator<O, R> operator, ReadableValue<O>[] operands) {
            this.operator = operator;
            this.operands = operands;

            for (ReadableValue<O> operand : this.operands)
                operand.addValueListener(this);
        }

        @Override
        protected R getOldValue(ValueEvent<O> event) {
            // The previous result given for an operand event is the inherited cache field, the
            // last computed result, not anything derived from the event.
            return cache;
        }

        @Override
        protected R computeContent() {
            // Evaluation calls get() on each operand; for nested nodes that is their own result,
            // so the whole subtree feeds this value.
            return operator.evaluate(operands);
        }

        String asString() {
        	String postfix = operator.descriptionPostFix();
        	// Renders operands and result. An Integer ADD over 2 and 3 gives "(2 + 3) -> 5", the
        	// Long variant gives "(2 + 3) -> 5L", and nested nodes show their own arrow text
        	// inside.
        	return operator.asString(operands) + " -> " + get() + (postfix == null ? "" : postfix);
        }
        
        @Override
        public String toString() {
        	return asString();
        }
    }

    /**
     * Turns already rendered operand strings into one operator's text.
     */
    private interface OperatorDescription {
    	
        String describe(String[] operands);
    }

    private static class FormattedDescription implements OperatorDescription {

        private final MessageFormat format;

        FormattedDescription(String format) {
            // The pattern is parsed once; {0}, {1} and {2} take the operand strings in slot order,
            // so "({0} + {1})" with "2" and "3" gives "(2 + 3)".
            this.format = new MessageFormat(format);
        }

        @Override
        public String describe(String[] operands) {
            return format.format(operands, new StringBuffer(), null).toString();
        }
    }

    /**
     * Holds one operator per numeric result class, filled by each constant's initializer block
     * below.
     */
    private abstract static class OperatorFactory<O> {

        private final Map<Class, Operator> map = new HashMap<>();

        <R> Operator<O, R> getInstance(Class<R> type) {

            // An unregistered class fails here with IllegalArgumentException, and so does a null
            // type when no build type was set. The factories below register Integer, Float, Long
            // and Double.
            if (!map.containsKey(type))
                throw new IllegalArgumentException("missing operator for type: " + type);

            return (Operator<O, R>) map.get(type);
        }

        <R> void put(Class<R> key, Operator<O, R> operator) {
            map.put(key, operator);
        }
    }

    /**
     * Lets the fold work over plain operators or per-type factories alike, since both queues hand
     * out concrete Operators from peekFirst and removeFirst.
     */
    private interface OperatorQue<T> {

        boolean isEmpty();

        void addLast(T element);

        Operator<?, ?> peekFirst();

        Operator<?, ?> removeFirst();
    }

    /**
     * Base for all operators here, holding arity, precedence, text description and an optional
     * postfix shown after the value. A higher precedence binds tighter in the fold.
     */
    private abstract static class AbstractOperator<O, R> implements Operator<O, R> {

        final int precedence;
        final int arity;
        final OperatorDescription operatorDescription;
        private final String postfix;

        AbstractOperator(int arity, int precedence, String messageFormat) {
            this(arity, precedence, messageFormat, null);
        }

        AbstractOperator(int arity, int precedence, String messageFormat, String postfix) {
            this(arity, precedence, new FormattedDescription(messageFormat), postfix);
        }

        AbstractOperator(int arity, int precedence, OperatorDescription operatorDescription) {
            this(arity, precedence, operatorDescription, null);
        }

        AbstractOperator(int arity, int precedence, OperatorDescription operatorDescription, String postfix) {
            this.arity = arity;
            this.precedence = precedence;
            this.operatorDescription = operatorDescription;
            this.postfix = postfix;
        }

        @Override
        public int precedence() {
            return precedence;
        }

        @Override
        public int arity() {
            return arity;
        }

        @Override
        @SuppressWarnings("unchecked")
		public String asString(ReadableValue<O>[] operands) {

            // Operands that are built nodes render with their full arrow text; any other operand
            // renders by its current value, so a null value shows as "null".
            String[] stringOp = new String[operands.length];
            int i = 0;

            for (ReadableValue<O> op : operands) {
                if (op instanceof OperatorValue)
                    stringOp[i++] = ((OperatorValue<O, ?>) op).asString();

                else stringOp[i++] = String.valueOf(op.get());
            }

            return operatorDescription.describe(stringOp);
        }

        @Override
        public String toString() {
            // Three placeholders cover the constants here, whose arity is at most three. The name
            // is taken from the superclass because the operators are anonymous classes, so GT
            // prints as "ComparableOperator{(? > ?)}".
            String[] ops = {"?", "?", "?"};
            return getClass().getSuperclass().getSimpleName() + "{" + operatorDescription.describe(ops) + "}";
        }

		@Override
		public String descriptionPostFix() {
			return postfix;
		}
    }

    /**
     * Arity one: evaluation reads slot 0 and passes the plain value to the typed evaluate.
     */
    private abstract static class UnaryOperator<O, R> extends AbstractOperator<O, R> {

        UnaryOperator(int precedence, String operatorString) {
            this(precedence, operatorString, null);
        }
        
        UnaryOperator(int precedence, String operatorString, String postFix) {
            super(1, precedence, operatorString, postFix);
        }

        @Override
        public R evaluate(ReadableValue<O>[] operands) {
            return evaluate(operands[0].get());
        }

        abstract R evaluate(O operand);
    }

    /**
     * Arity two: slot 0 is the left operand and slot 1 the right, which matters for subtract,
     * divide, remainder and the ordering tests.
     */
    private abstract static class BinaryOperator<O, R> extends AbstractOperator<O, R> {

        BinaryOperator(int precedence, String operatorString) {
            super(2, precedence, operatorString);
        }
        
        BinaryOperator(int precedence, String operatorString, String postFix) {
            super(2, precedence, operatorString, postFix);
        }

        BinaryOperator(int precedence, OperatorDescription operatorDescription) {
            super(2, precedence, operatorDescription);
        }

        @Override
        public R evaluate(ReadableValue<O>[] operands) {
            return evaluate(operands[0].get(), operands[1].get());
        }

        abstract R evaluate(O operand1, O operand2);
    }

    /**
     * A test whose result follows from a compare outcome: subclasses map a negative, zero or
     * positive int to a Boolean, so a comparator-based copy can reuse that mapping.
     */
    private abstract static class OrderOperator<O> extends BinaryOperator<O, Boolean> {

        OrderOperator(int precedence, OperatorDescription operatorDescription) {
            super(precedence, operatorDescription);
        }

        OrderOperator(int precedence, String operatorString) {
            super(precedence, operatorString);
        }

        @SuppressWarnings("unchecked")
		<T> OrderOperator<T> newComparatorOperator(final Comparator<T> comparator) {

            final OrderOperator<O> operator = this;

            // The copy keeps precedence and description, compares with the given comparator, and
            // passes the int to the original's mapping. So LT with a comparator returning -1
            // yields true.
            return new OrderOperator<T>(precedence, operatorDescription) {
                @Override
                Boolean evaluate(int comparableResult) {
                    return operator.evaluate(comparableResult);
                }

                @Override
                Boolean evaluate(T operand1, T operand2) {
                    return evaluate(comparator.compare(operand1, operand2));
                }
            };
        }

        abstract Boolean evaluate(int comparableResult);
    }

    /**
     * Compares through the left operand's compareTo, so the left value must be non-null whenever
     * the node evaluates.
     */
    private abstract static class ComparableOperator extends OrderOperator<Comparable> {

        ComparableOperator(int precedence, String operatorString) {
            super(precedence, operatorString);
        }

        @Override
        Boolean evaluate(Comparable operand1, Comparable operand2) {
            return evaluate(operand1.compareTo(operand2));
        }

        abstract Boolean evaluate(int comparableResult);
    }

    /**
     * Queue of ready operators used by boolean expressions; peekFirst on an empty queue gives
     * null, so callers check isEmpty first.
     */
    private static class OpQue<R> implements OperatorQue<Operator<?, R>> {

        final Deque<Operator<?, R>> operators = new ArrayDeque<>();

        @Override
        public boolean isEmpty() {
            return operators.isEmpty();
        }

        @Override
        public void addLast(Operator<?, R> operator) {
            operators.addLast(operator);
        }

        @Override
        public Operator<?, R> peekFirst() {
            return operators.peekFirst();
        }

        @Override
        public Operator<?, R> removeFirst() {
            return operators.removeFirst();
        }
    }

    /**
     * Operands and operators live in two separate FIFO deques, so only the order within each deque
     * matters. OQE is what the operator deque stores, and EC is the concrete subclass returned by
     * the fluent methods.
     */
    private abstract static class AbstractExpression<OQE, EC> {

        final Deque<ReadableValue<?>> operands;
        final OperatorQue<OQE> operators;
        final EC self;

        AbstractExpression(OperatorQue<OQE> operators) {

            this.operands = new ArrayDeque<>();
            this.operators = operators;

            // Unchecked cast of this to the subclass type, so addOperand and the others can return
            // the concrete expression for chaining.
            self = (EC) this;
        }

        EC addOperand(ReadableValue<?> value) {

            operands.addLast(value);
            return self;
        }

        EC addParentheses(EC expression) {

            // An expression cannot be nested in itself, or build would meet itself as its own
            // nested operand.
            if (expression == this)
                throw new IllegalArgumentException();

            // The nested expression is stored as an ordinary operand; build spots it because its
            // get() returns an object of this same expression class.
            addOperand(new GenericValue(expression));
            return self;
        }

        EC addOperator(OQE operator) {

            operators.addLast(operator);
            return self;
        }

        /**
         * Hook for a cast when the expression is one bare operand; only NumericExpression
         * overrides it.
         */
        void addCastOperator() {
        }

        <R> ReadableValue<R> build() {

            // Every build needs an operand; a finished build has drained the deque, so a repeated
            // build also stops here.
            if (operands.isEmpty())
                throw new IllegalStateException("there are no values to build an expression from");

            boolean castEnabled = true;
            // The loop runs for the original count, taking each operand from the front and
            // re-adding it at the back. That keeps operand order while nested expressions are
            // swapped for their built values.
            int size = operands.size();

            // operands holding a nested expression are built into values first
            for (int i = 0; i < size; i++) {

                ReadableValue<?> operand = operands.removeFirst();
                // get() is called once on every operand here, at build time.
                Object o = operand.get();

                //noinspection unchecked
                if (o != null && o.getClass() == self.getClass()) {
                    // the nested expression does its own casting
                    operand = buildExpression((EC) o);
                    // For example, negate(x).buildInt() already yields Integer from the nested
                    // NEGATE, so no outer cast is needed.
                    castEnabled = false;
                }

                operands.addLast(operand);
            }

            // do the casting at the last minute
            if (castEnabled && operands.size() == 1 && operators.isEmpty())
                addCastOperator();

            // Each fold pass may stop early at a drop in precedence, so it repeats until every
            // operator is used, leaving one folded value at the front.
            while (!operators.isEmpty())
                build(operands, operators);

            return (ReadableValue<R>) operands.removeFirst();
        }

        abstract ReadableValue<?> buildExpression(EC expression);

        /**
         * For a + b * c the deques are operands [a, b, c] and operators [ADD 11, MULTIPLY 12]. ADD
         * is taken; MULTIPLY binds tighter, so a is set aside while the recursion folds b * c.
         * Then a goes back in front and ADD takes a and (b * c). For a * b + c, MULTIPLY folds a
         * and b at once; the lower ADD then breaks out, and the caller's loop applies it. For
         * a || x < y && b, OR waits while x < y folds; AND breaks out of that recursion but still
         * binds tighter than OR, so the recursion runs again for (x < y) && b before OR applies.
         */
        private void build(Deque<ReadableValue<?>> operands, OperatorQue<OQE> operators) {

            // applies operators in order, recursing first when the next operator binds tighter
            while (!operators.isEmpty()) {

                // Unary operators always act on the front operand.
                if (operators.peekFirst().arity() == 1)
                    buildUnary(operands, operators);

                else {
                    Operator<?, ?> operator = operators.removeFirst();

                    // Only a strictly higher next precedence recurses; an equal one takes the else
                    // branch, so a - b - c folds as (a - b) - c.
                    if (!operators.isEmpty() && operator.precedence() < operators.peekFirst().precedence()) {

                        ReadableValue<?> first = operands.removeFirst();
                        // Each recursion uses operators until a drop below its own level and leaves
                        // its result at the front of the deque; it runs again while the next
                        // operator still binds tighter than the pending one.
                        do {
                            build(operands, operators);
                        } while (!operators.isEmpty() && operator.precedence() < operators.peekFirst().precedence());

                        // Put back first, so the pending operator takes first as its left operand
                        // and the recursive result as its right.
                        operands.addFirst(first);

                        operands.addFirst(newOperatorValue(operands, operator));

                    } else
                        operands.addFirst(newOperatorValue(operands, operator));

                    // A lower-precedence operator ends this level and returns to the caller, which
                    // either has a pending operator to finish or is the outer loop in build().
                    if (!operators.isEmpty() && operators.peekFirst().precedence() < operator.precedence())
                        break;
                }
            }
        }

        /**
         * A run of unary operators applies the last-added one first: for operators [U1, U2] and
         * operand a, the result is U1(U2(a)).
         */
        private void buildUnary(Deque<ReadableValue<?>> operands, OperatorQue<?> operators) {

            Operator<?, ?> operator = operators.removeFirst();

            if (!operators.isEmpty() && operators.peekFirst().arity() == 1)
                buildUnary(operands, operators);

            operands.addFirst(newOperatorValue(operands, operator));
        }

        ReadableValue<?> newOperatorValue(Deque<ReadableValue<?>> operands, Operator<?, ?> operator) {
            // Operands are taken from the front of the deque in slot order.
            return new OperatorValue(operator, getOperands(operands, operator.arity()));
        }

        /**
         * Removes exactly count operands; if the deque holds fewer, removeFirst throws
         * NoSuchElementException.
         */
        ReadableValue<?>[] getOperands(Deque<ReadableValue<?>> operands, int count) {

            ReadableValue<?>[] values = new ReadableValue[count];

            for (int i = 0; i < count; i++)
                values[i] = operands.removeFirst();

            return values;
        }
    }

    /**
     * Used for boolean and conditional chains: operators are stored ready-made, and nested
     * expressions are built as they are.
     */
    private static class Expression<R> extends AbstractExpression<Operator<?, R>, Expression<R>> {

        Expression() {
            super(new OpQue<R>());
        }

        @Override
        ReadableValue<?> buildExpression(Expression<R> expression) {
            //noinspection unchecked
            return expression.build();
        }
    }

    /**
     * Stores operator factories; the concrete operators come from its OpFacQue once build(Class)
     * has set the result type.
     */
    private static class NumericExpression extends AbstractExpression<OperatorFactory<?>, NumericExpression> {

        /**
         * Same object as the inherited operator queue, kept with its concrete type so setType can
         * be reached.
         */
        private OpFacQue operators;
        /**
         * Result type remembered from build(Class) and passed to nested expressions when they are
         * built.
         */
        private Class<?> nClass;

        NumericExpression() {
            this(new OpFacQue());
        }

        NumericExpression(OpFacQue operators) {
            super(operators);
            this.operators = operators;
        }

        @Override
        void addCastOperator() {
            addOperator(NUMBER_CAST);
        }

        @Override
        ReadableValue<?> buildExpression(NumericExpression expression) {

            // The nested expression takes the outer type before building, so its operators and any
            // cast resolve to the same class.
            expression.operators.setType(nClass);
            return expression.build();
        }

        <N extends Number> ReadableValue<N> build(Class<N> nClass) {

            // nClass must be set before build() runs, because build() reaches buildExpression for
            // nested operands, which reads it.
            this.nClass = nClass;
            operators.setType(nClass);

            return build();
        }
    }

    /**
     * Resolves each stored factory to its variant for type on every peek or removal, so type must
     * be set before the fold starts.
     */
    private static class OpFacQue implements OperatorQue<OperatorFactory<?>> {

        Class<?> type;
        final Deque<OperatorFactory<?>> operators = new ArrayDeque<>();

        @Override
        public boolean isEmpty() {
            return operators.isEmpty();
        }

        @Override
        public void addLast(OperatorFactory<?> numberOperatorFactory) {
            operators.addLast(numberOperatorFactory);
        }

        @Override
        public Operator<?, ?> peekFirst() {
            return operators.peekFirst().getInstance(type);
        }

        @Override
        public Operator<?, ?> removeFirst() {
            return operators.removeFirst().getInstance(type);
        }

        void setType(Class<?> type) {

            this.type = type;
        }
    }

    /**
     * NOT and NEGATE rank highest of the chainable operators at 13. The full order is OR 3, AND 4,
     * XOR 6, equality 8, ordering 9, add and subtract 11, and multiply, divide and remainder 12.
     */
    private static final Operator<Boolean, Boolean> NOT = new UnaryOperator<Boolean, Boolean>(13, "!({0})") {
        @Override
        Boolean evaluate(Boolean operand) {
            // Unboxing means a null Boolean operand throws NullPointerException.
            return !operand;
        }
    };

    private static final Operator<Boolean, Boolean> OR = new BinaryOperator<Boolean, Boolean>(3, "({0} || {1})") {
        @Override
        Boolean evaluate(Boolean operand1, Boolean operand2) {
            // Java's || and && short-circuit, but BinaryOperator.evaluate has already read both
            // operands before this runs.
            return operand1 || operand2;
        }
    };

    private static final Operator<Boolean, Boolean> AND = new BinaryOperator<Boolean, Boolean>(4, "({0} && {1})") {
        @Override
        Boolean evaluate(Boolean operand1, Boolean operand2) {
            return operand1 && operand2;
        }
    };

    private static final Operator<Boolean, Boolean> XOR = new BinaryOperator<Boolean, Boolean>(6, "({0} ^ {1})") {
        @Override
        Boolean evaluate(Boolean operand1, Boolean operand2) {
            return operand1 ^ operand2;
        }
    };

    private static final OrderOperator<?> EQUAL_TO = new OrderOperator<Object>(8, "({0} == {1})") {
        @Override
        Boolean evaluate(int comparableResult) {
            // Used only by comparator-derived copies, where a compare result of 0 means equal.
            return comparableResult == 0;
        }

        @Override
        Boolean evaluate(Object operand1, Object operand2) {
            // Without a comparator, equality is Objects.equals, so two nulls are equal and a
            // single null equals nothing.
            return Objects.equals(operand1, operand2);
        }
    };

    private static final OrderOperator<?> NOT_EQUAL_TO = new OrderOperator<Object>(8, "({0} != {1})") {
        @Override
        Boolean evaluate(int comparableResult) {
            return comparableResult != 0;
        }

        @Override
        Boolean evaluate(Object operand1, Object operand2) {
            return !Objects.equals(operand1, operand2);
        }
    };

    private static final ComparableOperator GT = new ComparableOperator(9, "({0} > {1})") {
        @Override
        Boolean evaluate(int comparableResult) {
            return comparableResult > 0;
        }
    };

    private static final ComparableOperator GT_OR_EQ = new ComparableOperator(9, "({0} >= {1})") {
        @Override
        Boolean evaluate(int comparableResult) {
            return comparableResult >= 0;
        }
    };

    private static final ComparableOperator LT = new ComparableOperator(9, "({0} < {1})") {
        @Override
        Boolean evaluate(int comparableResult) {
            return comparableResult < 0;
        }
    };

    private static final ComparableOperator LT_OR_EQ = new ComparableOperator(9, "({0} <= {1})") {
        @Override
        Boolean evaluate(int comparableResult) {
            return comparableResult <= 0;
        }
    };

    /**
     * Precedence 99 never competes, since isNull and notNull are always the only operator of their
     * nested expression.
     */
    private static final Operator<?, Boolean> IS_NULL = new UnaryOperator<Object, Boolean>(99, "isNull({0})") {
        @Override
        Boolean evaluate(Object operand) {
            return operand == null;
        }
    };

    private static final Operator<?, Boolean> NOT_NULL = new UnaryOperator<Object, Boolean>(99, "notNull({0})") {
        @Override
        Boolean evaluate(Object operand) {
            return operand != null;
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
	private static final OperatorFactory<Number> NUMBER_CAST = new OperatorFactory<Number>() {
        {

            // Precedence 0 ranks below every other numeric operator; the cast is only added to an
            // expression with no other operator anyway.
            final int precedence = 0;
            final String description = "cast({0})";

            put(Integer.class, new UnaryOperator<Number, Integer>(precedence, description) {
                @Override
                Integer evaluate(Number operand) {
                    // intValue truncates, so 3.9 becomes 3. The Integer variant has no postfix,
                    // while the Float, Long and Double text ends in F, L or D.
                    return operand.intValue();
                }
            });

            put(Float.class, new UnaryOperator<Number, Float>(precedence, description, "F") {
                @Override
                Float evaluate(Number operand) {
                    return operand.floatValue();
                }
            });

            put(Long.class, new UnaryOperator<Number, Long>(precedence, description, "L") {
                @Override
                Long evaluate(Number operand) {
                    return operand.longValue();
                }
            });

            put(Double.class, new UnaryOperator<Number, Double>(precedence, description, "D") {
                @Override
                Double evaluate(Number operand) {
                    return operand.doubleValue();
                }
            });
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
	private static final OperatorFactory<Number> ADD = new OperatorFactory<Number>() {
        {

            final int precedence = 11;
            final String description = "({0} + {1})";

            put(Integer.class, new BinaryOperator<Number, Integer>(precedence, description) {
                @Override
                Integer evaluate(Number operand1, Number operand2) {
                    // Both operands are converted to the result type first, so 7.5 + 2.6 built as
                    // Integer gives 7 + 2 = 9; int overflow wraps around.
                    return operand1.intValue() + operand2.intValue();
                }
            });

            put(Float.class, new BinaryOperator<Number, Float>(precedence, description, "F") {
                @Override
                Float evaluate(Number operand1, Number operand2) {
                    return operand1.floatValue() + operand2.floatValue();
                }
            });

            put(Long.class, new BinaryOperator<Number, Long>(precedence, description, "L") {
                @Override
                Long evaluate(Number operand1, Number operand2) {
                    // Long sums also wrap on overflow, e.g. Long.MAX_VALUE + 1 gives
                    // Long.MIN_VALUE.
                    return operand1.longValue() + operand2.longValue();
                }
            });

            put(Double.class, new BinaryOperator<Number, Double>(precedence, description, "D") {
                @Override
                Double evaluate(Number operand1, Number operand2) {
                    return operand1.doubleValue() + operand2.doubleValue();
                }
            });
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
	private static final OperatorFactory<Number> SUBTRACT = new OperatorFactory<Number>() {
        {

            final int precedence = 11;
            final String description = "({0} - {1})";

            put(Integer.class, new BinaryOperator<Number, Integer>(precedence, description) {
                @Override
                Integer evaluate(Number operand1, Number operand2) {
                    return operand1.intValue() - operand2.intValue();
                }
            });

            put(Float.class, new BinaryOperator<Number, Float>(precedence, description, "F") {
                @Override
                Float evaluate(Number operand1, Number operand2) {
                    return operand1.floatValue() - operand2.floatValue();
                }
            });

            put(Long.class, new BinaryOperator<Number, Long>(precedence, description, "L") {
                @Override
                Long evaluate(Number operand1, Number operand2) {
                    return operand1.longValue() - operand2.longValue();
                }
            });

            put(Double.class, new BinaryOperator<Number, Double>(precedence, description, "D") {
                @Override
                Double evaluate(Number operand1, Number operand2) {
                    return operand1.doubleValue() - operand2.doubleValue();
                }
            });
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
	private static final OperatorFactory<Number> MULTIPLY = new OperatorFactory<Number>() {
        {

            final int precedence = 12;
            final String description = "({0} * {1})";

            put(Integer.class, new BinaryOperator<Number, Integer>(precedence, description) {
                @Override
                Integer evaluate(Number operand1, Number operand2) {
                    // Operands truncate before multiplying, so 2.5 * 2.5 built as Integer gives 2
                    // * 2 = 4.
                    return operand1.intValue() * operand2.intValue();
                }
            });

            put(Float.class, new BinaryOperator<Number, Float>(precedence, description, "F") {
                @Override
                Float evaluate(Number operand1, Number operand2) {
                    return operand1.floatValue() * operand2.floatValue();
                }
            });

            put(Long.class, new BinaryOperator<Number, Long>(precedence, description, "L") {
                @Override
                Long evaluate(Number operand1, Number operand2) {
                    return operand1.longValue() * operand2.longValue();
                }
            });

            put(Double.class, new BinaryOperator<Number, Double>(precedence, description, "D") {
                @Override
                Double evaluate(Number operand1, Number operand2) {
                    return operand1.doubleValue() * operand2.doubleValue();
                }
            });
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
	private static final OperatorFactory<Number> DIVIDE = new OperatorFactory<Number>() {
        {

            final int precedence = 12;
            final String description = "({0} / {1})";

            put(Integer.class, new BinaryOperator<Number, Integer>(precedence, description) {
                @Override
                Integer evaluate(Number operand1, Number operand2) {
                    return operand1.intValue() / operand2.intValue();
                }
            });

            put(Float.class, new BinaryOperator<Number, Float>(precedence, description, "F") {
                @Override
                Float evaluate(Number operand1, Number operand2) {
                    return operand1.floatValue() / operand2.floatValue();
                }
            });

            put(Long.class, new BinaryOperator<Number, Long>(precedence, description, "L") {
                @Override
                Long evaluate(Number operand1, Number operand2) {
                    return operand1.longValue() / operand2.longValue();
                }
            });

            put(Double.class, new BinaryOperator<Number, Double>(precedence, description, "D") {
                @Override
                Double evaluate(Number operand1, Number operand2) {
                    return operand1.doubleValue() / operand2.doubleValue();
                }
            });
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
	private static final OperatorFactory<Number> REMINDER = new OperatorFactory<Number>() {
        {

            final int precedence = 12;
            final String description = "({0} % {1})";

            put(Integer.class, new BinaryOperator<Number, Integer>(precedence, description) {
                @Override
                Integer evaluate(Number operand1, Number operand2) {
                    return operand1.intValue() % operand2.intValue();
                }
            });

            put(Float.class, new BinaryOperator<Number, Float>(precedence, description, "F") {
                @Override
                Float evaluate(Number operand1, Number operand2) {
                    return operand1.floatValue() % operand2.floatValue();
                }
            });

            put(Long.class, new BinaryOperator<Number, Long>(precedence, description, "L") {
                @Override
                Long evaluate(Number operand1, Number operand2) {
                    return operand1.longValue() % operand2.longValue();
                }
            });

            put(Double.class, new BinaryOperator<Number, Double>(precedence, description, "D") {
                @Override
                Double evaluate(Number operand1, Number operand2) {
                    return operand1.doubleValue() % operand2.doubleValue();
                }
            });
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
	private static final OperatorFactory<Number> MIN = new OperatorFactory<Number>() {
        {

            // Precedence 99 never competes, since min and max always form their own nested
            // expression.
            final int precedence = 99;
            final String description = "min({0}, {1})";

            put(Integer.class, new BinaryOperator<Number, Integer>(precedence, description) {
                @Override
                Integer evaluate(Number operand1, Number operand2) {
                    return Math.min(operand1.intValue(), operand2.intValue());
                }
            });

            put(Float.class, new BinaryOperator<Number, Float>(precedence, description, "F") {
                @Override
                Float evaluate(Number operand1, Number operand2) {
                    // Math.min on float or double returns NaN if either operand is NaN.
                    return Math.min(operand1.floatValue(), operand2.floatValue());
                }
            });

            put(Long.class, new BinaryOperator<Number, Long>(precedence, description, "L") {
                @Override
                Long evaluate(Number operand1, Number operand2) {
                    return Math.min(operand1.longValue(), operand2.longValue());
                }
            });

            put(Double.class, new BinaryOperator<Number, Double>(precedence, description, "D") {
                @Override
                Double evaluate(Number operand1, Number operand2) {
                    return Math.min(operand1.doubleValue(), operand2.doubleValue());
                }
            });
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
	private static final OperatorFactory<Number> MAX = new OperatorFactory<Number>() {
        {

            final int precedence = 99;
            final String description = "max({0}, {1})";

            put(Integer.class, new BinaryOperator<Number, Integer>(precedence, description) {
                @Override
                Integer evaluate(Number operand1, Number operand2) {
                    return Math.max(operand1.intValue(), operand2.intValue());
                }
            });

            put(Float.class, new BinaryOperator<Number, Float>(precedence, description, "F") {
                @Override
                Float evaluate(Number operand1, Number operand2) {
                    return Math.max(operand1.floatValue(), operand2.floatValue());
                }
            });

            put(Long.class, new BinaryOperator<Number, Long>(precedence, description, "L") {
                @Override
                Long evaluate(Number operand1, Number operand2) {
                    return Math.max(operand1.longValue(), operand2.longValue());
                }
            });

            put(Double.class, new BinaryOperator<Number, Double>(precedence, description, "D") {
                @Override
                Double evaluate(Number operand1, Number operand2) {
                    return Math.max(operand1.doubleValue(), operand2.doubleValue());
                }
            });
        }
    };

    @SuppressWarnings({"unchecked", "rawtypes"})
	private static final OperatorFactory<Number> NEGATE = new OperatorFactory<Number>() {
        {

            final int precedence = 13;
            final String description = "-({0})";

            put(Integer.class, new UnaryOperator<Number, Integer>(precedence, description) {
                @Override
                Integer evaluate(Number operand) {
                    // Negating Integer.MIN_VALUE wraps back to Integer.MIN_VALUE.
                    return -operand.intValue();
                }
            });

            put(Float.class, new UnaryOperator<Number, Float>(precedence, description, "F") {
                @Override
                Float evaluate(Number operand) {
                    return -operand.floatValue();
                }
            });

            put(Long.class, new UnaryOperator<Number, Long>(precedence, description, "L") {
                @Override
                Long evaluate(Number operand) {
                    return -operand.longValue();
                }
            });

            put(Double.class, new UnaryOperator<Number, Double>(precedence, description, "D") {
                @Override
                Double evaluate(Number operand) {
                    return -operand.doubleValue();
                }
            });
        }
    };

    @SuppressWarnings("rawtypes")
	private static final Operator CONDITIONAL = new AbstractOperator<Object, Object>(3, 0, "if({0}).then({1}).else({2})") {

        @Override
        public Object evaluate(ReadableValue[] operands) {
            return (boolean) operands[0].get() ? operands[1].get() : operands[2].get();
        }
    };
}
