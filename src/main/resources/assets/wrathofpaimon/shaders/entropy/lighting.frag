#version 330 core
// Red point lights on what the frame shows: each adds its colour, fading to nothing at its radius.
uniform mat4 uInvVP;
uniform sampler2D uDepth;
uniform int uCount;
uniform vec4 uLights[32]; // xyz camera-relative, w radius
uniform vec4 uColors[32];
in vec2 vUv;
out vec4 fragColor;

void main() {
    float depth = texture(uDepth, vUv).r;
    if (depth >= 1.0) {
        fragColor = vec4(0.0);
        return;
    }
    vec4 world = uInvVP * vec4(vUv * 2.0 - 1.0, depth * 2.0 - 1.0, 1.0);
    vec3 point = world.xyz / world.w;
    vec3 sum = vec3(0.0);
    for (int i = 0; i < uCount; i++) {
        float fall = clamp(1.0 - length(uLights[i].xyz - point) / uLights[i].w, 0.0, 1.0);
        sum += uColors[i].rgb * fall * fall;
    }
    fragColor = vec4(sum, 1.0);
}
