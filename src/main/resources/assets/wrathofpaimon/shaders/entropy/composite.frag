#version 330 core
// The frame: the world lit by the casts' lights, the casts over it, their bloom, and the veil closing in.
uniform sampler2D uScene;
uniform sampler2D uEffects;
uniform sampler2D uNearBloom;
uniform sampler2D uFarBloom;
uniform sampler2D uLighting;
uniform float uVeil;
uniform float uClock;
uniform vec2 uResolution;
uniform vec2 uInvResolution;
in vec2 vUv;
out vec4 fragColor;

void main() {
    vec3 scene = texture(uScene, vUv).rgb;
    vec4 effects = texture(uEffects, vUv);
    vec3 light = texture(uLighting, vUv).rgb;
    vec3 bloom = texture(uNearBloom, vUv).rgb * 0.6 + texture(uFarBloom, vUv).rgb * 0.9;
    vec3 color = scene * (1.0 + 2.0 * light) + 0.1 * light;
    color = color * (1.0 - effects.a) + effects.rgb + bloom;
    if (uVeil > 0.0) {
        vec2 p = (vUv - 0.5) * vec2(uResolution.x * uInvResolution.y, 1.0);
        float edge = smoothstep(1.0 - uVeil, 1.2 - uVeil, length(p) * 1.4 + 0.08 * sin(uClock * 2.0 + p.x * 9.0));
        color = mix(color, vec3(0.06, 0.0, 0.02), max(edge, uVeil * uVeil));
    }
    fragColor = vec4(color, 1.0);
}
