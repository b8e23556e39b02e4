/*
 * Units a pressure can be shown in, named by their usual abbreviations.
 */
package model;

public enum PressureUnit {
    hPa,
    mBar,
    inHG,
    mmHG
}
