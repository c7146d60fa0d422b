/*
 * Computes the Moon's phase for a moment given in ms with a fresh Renderer, and keeps that one
 * fraction in both phase and phaseValue.
 */
package ru.ps.astro;

import ru.ps.calc.Renderer;

/**
 * The Moon's phase at a moment: the Moon's elongation from the Sun as a fraction of the circle,
 * 0 new moon, 0.5 full moon (Renderer.fractionAt).
 */
public class MoonInfo {

    public double phase;
    public double phaseValue;

    public MoonInfo(long ms) {
        phase = new Renderer(true).fractionAt(ms);
        phaseValue = phase;
    }
}
