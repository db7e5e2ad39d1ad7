#version 330 core
// The environment pass: outside the realm the world's colour and depth pass through; inside, where the world
// shows nothing, a basalt plain at y 64 with lava in its cracks under a smouldering sky.
uniform sampler2D uScene;
uniform sampler2D uDepth;
uniform sampler2D uFlow;
uniform sampler2D uBasalt;
uniform mat4 uInvVP;
uniform mat4 uVP;
uniform vec3 uCamera; // camera relative to the realm centre, height above y 64
uniform float uTime;
uniform int uRealm;
in vec2 vUv;
out vec4 fragColor;

void main() {
    vec3 scene = texture(uScene, vUv).rgb;
    float depth = texture(uDepth, vUv).r;
    gl_FragDepth = depth;
    if (uRealm == 0 || depth < 1.0) {
        fragColor = vec4(scene, 1.0);
        return;
    }
    vec4 far = uInvVP * vec4(vUv * 2.0 - 1.0, 1.0, 1.0);
    vec3 dir = normalize(far.xyz / far.w);
    vec3 color = mix(vec3(0.09, 0.01, 0.02), vec3(0.42, 0.07, 0.03), pow(1.0 - abs(dir.y), 4.0));
    if (dir.y < -0.0005 && uCamera.y > 0.0) {
        vec3 hit = dir * (uCamera.y / -dir.y);
        vec2 ground = hit.xz + uCamera.xz;
        float lava = texture(uFlow, ground / 24.0 + vec2(uTime * 0.02, 0.0)).r;
        float cracks = smoothstep(0.93, 1.0, abs(sin(ground.x * 0.21 + 2.0 * sin(ground.y * 0.13)) * sin(ground.y * 0.17 + uTime * 0.1)));
        vec3 rock = texture(uBasalt, ground / 16.0).rgb * vec3(0.16, 0.13, 0.13);
        vec3 floorColor = rock + vec3(1.0, 0.28, 0.05) * cracks * (0.6 + 0.4 * lava);
        color = mix(floorColor, color, clamp(length(hit) / 420.0, 0.0, 1.0));
        vec4 clip = uVP * vec4(hit, 1.0);
        gl_FragDepth = clamp(clip.z / clip.w * 0.5 + 0.5, 0.0, 1.0);
    }
    fragColor = vec4(color, 1.0);
}
