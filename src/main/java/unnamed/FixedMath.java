package unnamed;

/** Trig under the name Projector and Marker2 use. */
final class FixedMath extends Trig {
}
