package unnamed;

/** Trig under the name GameCanvas2 uses. */
final class Util extends Trig {
}
