/*
 * Swapping a and b in compareValues gives descending order, so 1920×1080 sorts before 640×480.
 */
package dev.a17.bridavex.link

/** Sorts profiles by pixel area, largest first. */
internal class OnvifAreaComparator : Comparator<Onvif.Profile> {
    override fun compare(a: Onvif.Profile, b: Onvif.Profile): Int =
        compareValues(b.width * b.height, a.width * a.height)
}
