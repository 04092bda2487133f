package unnamed;

/** Trig under the name the world classes use. */
final class MathUtil extends Trig {
}
