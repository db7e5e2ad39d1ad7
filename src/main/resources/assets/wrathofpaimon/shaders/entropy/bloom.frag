#version 330 core
// One step down: a four-tap average; the first step keeps only the bright part, and in the realm adds its glowing lava.
uniform sampler2D uInput;
uniform sampler2D uRealmColor;
uniform int uPrefilter;
uniform int uRealmGlow;
uniform vec2 uStep;
in vec2 vUv;
out vec4 fragColor;

void main() {
    vec2 h = uStep * 0.5;
    vec4 c = (texture(uInput, vUv + vec2(-h.x, -h.y)) + texture(uInput, vUv + vec2(h.x, -h.y))
        + texture(uInput, vUv + vec2(-h.x, h.y)) + texture(uInput, vUv + vec2(h.x, h.y))) * 0.25;
    if (uPrefilter == 1) {
        float bright = max(c.r, max(c.g, c.b));
        c *= smoothstep(0.25, 0.8, bright);
    }
    if (uRealmGlow == 1) {
        vec3 realm = texture(uRealmColor, vUv).rgb;
        c.rgb += max(realm - vec3(0.45), vec3(0.0)) * vec3(1.0, 0.4, 0.3);
    }
    fragColor = c;
}
