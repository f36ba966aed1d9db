/*
 * Moves value toward target as a damped spring, using semi-implicit Euler steps. Callers set
 * target and call update each frame; snap jumps there with no motion.
 */
package dev.beldavik.render;

/**
 * Second-order spring easing, integrated at a fixed 240 Hz sub-step.
 */
final class Spring {
    private static final float STEP = 1f / 240f;

    private final float stiffness;
    private final float damping;
    float value;
    float target;
    private float velocity;

    Spring(float stiffness, float damping, float initial) {
        this.stiffness = stiffness;
        this.damping = damping;
        this.value = initial;
        this.target = initial;
    }

    /** Integrates {@code dtSeconds} (clamped to 0.1 s). */
    void update(float dtSeconds) {
        // Longer frames are cut to 0.1 s, which is about 24 sub-steps.
        float remaining = Math.min(dtSeconds, 0.1f);
        while (remaining > 0f) {
            float h = Math.min(remaining, STEP);
            float accel = -stiffness * (value - target) - damping * velocity;
            velocity += accel * h;
            value += velocity * h;
            remaining -= h;
        }
        // Settles exactly on target once near rest.
        if (Math.abs(value - target) < 1e-4f && Math.abs(velocity) < 1e-3f) {
            value = target;
            velocity = 0f;
        }
    }

    void snap(float v) {
        target = v;
        value = v;
        velocity = 0f;
    }
}
