#version 330 core
// Red and black surfaces of the casts, premultiplied alpha; translucent ones fade where they meet the world.
uniform mat4 uInvVP;
uniform vec2 uResolution;
uniform sampler2D uDepth;
uniform sampler2D uFlow;
uniform int uSolidPass;
in vec3 vPoint;
in vec3 vNormal;
in vec2 vUv;
in vec3 vLocal;
flat in vec4 vObject;
flat in vec4 vParams;
flat in float vSolid;
out vec4 fragColor;

void main() {
    if ((vSolid > 0.5) != (uSolidPass == 1)) discard;
    int kind = int(vObject.x + 0.5);
    float age = vParams.x;
    float progress = vParams.y;
    float alpha = vParams.z;
    float cue = vParams.w;
    vec3 toEye = normalize(-vPoint);
    float facing = abs(dot(normalize(vNormal), toEye));
    float rim = pow(1.0 - facing, 2.0);
    float flow = texture(uFlow, vUv * vec2(3.0, 1.0) + vec2(age * 0.015, vObject.y * 0.001)).r;
    float veins = 0.5 + 0.5 * sin(vUv.x * 40.0 + vUv.y * 17.0 + age * 0.3 + vObject.y);
    vec3 black = vec3(0.035, 0.004, 0.01);
    vec3 crimson = vec3(0.9, 0.04, 0.09);
    vec3 hot = vec3(1.0, 0.62, 0.5);
    vec3 color = mix(black, crimson, clamp(rim * 1.4 + 0.2 * flow * veins, 0.0, 1.0));
    if (cue == 2.0 || kind == 9 || kind == 16) color = mix(color, hot, 0.6 * (1.0 - progress));
    if (kind == 28) color = mix(vec3(0.09, 0.07, 0.07), crimson, 0.6 * pow(veins, 8.0));
    if (kind == 1 || kind == 7 || kind == 6 || kind == 13) color += crimson * 0.8 * smoothstep(0.7, 1.0, veins);
    if (uSolidPass == 1) {
        fragColor = vec4(color, 1.0);
        return;
    }
    vec2 screen = gl_FragCoord.xy / uResolution;
    vec4 world = uInvVP * vec4(screen * 2.0 - 1.0, texture(uDepth, screen).r * 2.0 - 1.0, 1.0);
    float soft = clamp((length(world.xyz / world.w) - length(vPoint)) / 1.5, 0.0, 1.0);
    float a = clamp(alpha * (0.45 + 0.55 * rim) * soft, 0.0, 1.0);
    fragColor = vec4(color * a, a);
}
