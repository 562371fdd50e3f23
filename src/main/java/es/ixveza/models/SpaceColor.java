/*
 * Names the two colour spaces, RGB and GRAY, as a nested enum.
 */
package es.ixveza.models;

public class SpaceColor {

    public enum Color{
        RGB, GRAY
    }
}
