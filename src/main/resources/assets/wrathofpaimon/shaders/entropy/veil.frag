#version 330 core
// The passage between worlds: slow crimson folds over black, brighter toward the centre.
uniform float uTime;
uniform vec2 uResolution;
out vec4 fragColor;

void main() {
    vec2 p = (gl_FragCoord.xy - 0.5 * uResolution) / uResolution.y;
    float r = length(p);
    float a = atan(p.y, p.x);
    float folds = 0.5 + 0.5 * sin(a * 7.0 + uTime * 0.8 - r * 12.0) * sin(r * 9.0 - uTime * 1.3);
    vec3 color = mix(vec3(0.02, 0.0, 0.01), vec3(0.55, 0.03, 0.07), folds * smoothstep(1.1, 0.0, r));
    fragColor = vec4(color, 1.0);
}
