/*
 * Declares a family of empty abstract types nested in an interface: SpanVariantA is the common
 * base, and each of the other seven extends it directly and adds no members.
 */
package app.accessibility;

public interface ClickSpanVariants {
    abstract class SpanVariantA {
    }

    abstract class SpanVariantB extends SpanVariantA {
    }

    abstract class SpanVariantC extends SpanVariantA {
    }

    abstract class SpanVariantG extends SpanVariantA {
    }

    abstract class SpanVariantH extends SpanVariantA {
    }

    abstract class SpanVariantE extends SpanVariantA {
    }

    abstract class SpanVariantF extends SpanVariantA {
    }

    abstract class SpanVariantD extends SpanVariantA {
    }
}
