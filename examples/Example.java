/*
 * Shows three built values following a change of their inputs; run after the build with
 * java -cp target/classes examples/Example.java
 */
import static org.fenvalio.expression.Expressions.*;

import org.fenvalio.GenericValue;
import org.fenvalio.ReadableValue;

/**
 * Builds a numeric chain, a boolean chain with a comparison and an if/then/else choice.
 */
public class Example {

    public static void main(String[] args) {
        GenericValue<Integer> price = new GenericValue<>(4);
        GenericValue<Integer> count = new GenericValue<>(3);
        GenericValue<Boolean> member = new GenericValue<>(false);

        ReadableValue<Integer> total = number(price).multiply().number(count).add().number(new GenericValue<>(2)).buildInt();
        ReadableValue<Boolean> discount = value(total).greaterThan().value(new GenericValue<>(20)).or().boole(member).build();
        ReadableValue<String> label = ifTrue(discount).then(new GenericValue<>("discount")).els(new GenericValue<>("full price"));

        print(total, discount, label);
        System.out.println("set price to 7");
        price.set(7);
        print(total, discount, label);
    }

    private static void print(ReadableValue<?>... values) {
        for (ReadableValue<?> value : values)
            System.out.println("  " + value);
    }
}
